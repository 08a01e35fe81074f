package com.garmedor.product.application.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activate and deactivate the GarmeDor product plugin.
 *
 */
public class ApplicationProductPlugin extends AbstractUIPlugin {

    private static ApplicationProductPlugin plugin;

    /**
     * Return the one and only {@linkplain ApplicationProductPlugin} instance.
     * 
     * @return  the plugin instance or null if not active
     */
    public static ApplicationProductPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path.
     * 
     * @param path
     *            the path
     * 
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(getPluginId(), path);
    }

    /**
     * Return the plugin's ID (can be used to access resources of the plugin).
     * 
     * @return  the ID of this plugin
     */
    public static String getPluginId() {
        return getDefault().getId();
    }

    /**
     * Constructor.
     */
    public ApplicationProductPlugin() {
        super();
        plugin = this;
    }

    /** Return the ID of this plugin. */
    public String getId() {
        return getBundle().getSymbolicName();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }
}
