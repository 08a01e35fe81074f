package com.garmedor.product.application.internal;

import com.garmedor.ui.UiUtil;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * Definition of the layout for the GarmeDor perspective.
 *
 */
public class DWPerspective implements IPerspectiveFactory {
    private static final float DEF_COMPARE_VIEW_RATIO   = 0.50f;
    private static final float DEF_CONSOLE_VIEW_RATIO   = 0.80f;

    @Override
    public void createInitialLayout(IPageLayout pageLayout) {
        IPlaceholderFolderLayout compareViewPlaceholder = pageLayout.createPlaceholderFolder(
                UiUtil.COMPARE_VIEW_ID, IPageLayout.LEFT, DEF_COMPARE_VIEW_RATIO, IPageLayout.ID_EDITOR_AREA);
        // place-holder for any potential 'diff view' (placed to the left of the editor area)
        compareViewPlaceholder.addPlaceholder(UiUtil.COMPARE_VIEW_ID + ":*");

        IPlaceholderFolderLayout consolePlaceholder = pageLayout.createPlaceholderFolder(
                IConsoleConstants.ID_CONSOLE_VIEW, IPageLayout.BOTTOM, DEF_CONSOLE_VIEW_RATIO, IPageLayout.ID_EDITOR_AREA);
        // placeholder for default console, to be placed below the editor area
        consolePlaceholder.addPlaceholder(IConsoleConstants.ID_CONSOLE_VIEW);
    }
}
