package com.garmedor.interfaces;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.norvabex.io.ContentType;

import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.ui.IWorkbenchPart;

/** Opens documents in compare views and editors and tracks the active one. */
public interface IViewBoss {

	/**
	 * Makes a document from the sides and opens it in a CompareView of the active window.
	 * windows and windowsDocsFile are unused (always null).
	 */
	IDeltaDoc createDocView(Map<Role, UriInfo> uriInfos, Object windows, Object windowsDocsFile,
			boolean makeVisible, UriInfo merged, boolean startDiffEnabled, boolean useActiveWindow);

	void viewDoc(IDeltaDoc doc, boolean activate);

	/** Opens the document; onLoaded gets its DeltaView once loaded (or null when it could not open). */
	void viewDoc(IDeltaDoc doc, boolean activate, Consumer<DeltaView> onLoaded);

	void openCompareEditor(ContentType type);

	void setActiveWorkbenchPart(IWorkbenchPart part);

	void partClosed(IWorkbenchPart part);

	/** The DeltaView of the last active compare part, or null. */
	DeltaView activeDeltaView();
}
