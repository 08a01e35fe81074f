package com.garmedor.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/** The input of the Welcome editor (one page, never saved). */
public final class WelcomeEditorInput implements IEditorInput {

	public static final WelcomeEditorInput INSTANCE = new WelcomeEditorInput();

	private WelcomeEditorInput() {
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return UIMsg.WelcomeEditor_title;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return ""; // the window title is then the product name alone
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
