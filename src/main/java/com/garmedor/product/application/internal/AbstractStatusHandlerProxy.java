/*
 * Forwards id, parameter and handling calls to a wrapped status handler, so this wrapper can be
 * registered wherever an AbstractStatusHandler is expected while the wrapped handler does the
 * work.
 */
package com.garmedor.product.application.internal;

import java.util.Map;

import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;

/**
 * A proxy for {@linkplain AbstractStatusHandler}. 
 *
 */
public class AbstractStatusHandlerProxy extends AbstractStatusHandler {
    /**
     * State lives only here: setId and setParams change the delegate, not the proxy's inherited
     * fields, so reads through the proxy match the delegate.
     */
    private final AbstractStatusHandler delegate;

    /**
     * Create a proxy that delegates to {@code delegate}.
     * 
     * @param delegate  the delegate
     */
    public AbstractStatusHandlerProxy(AbstractStatusHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public Object getParam(Object key) {
        return delegate.getParam(key);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map getParams() {
        return delegate.getParams();
    }

    @Override
    public void handle(StatusAdapter statusAdapter, int style) {
        // Style flags pass through unchanged, so the delegate alone decides how the status is
        // shown or logged.
        delegate.handle(statusAdapter, style);
    }

    @Override
    public void setId(String id) {
        delegate.setId(id);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setParams(Map params) {
        delegate.setParams(params);
    }
}
