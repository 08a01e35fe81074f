package com.garmedor.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/** An editor input that is not a workspace resource and is not kept by the workbench. */
public interface PlainEditorInput extends IEditorInput {

	@Override
	default boolean exists() {
		return false;
	}

	@Override
	default ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	default IPersistableElement getPersistable() {
		return null;
	}

	@Override
	default <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
