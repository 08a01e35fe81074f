/*
 * Builds the workbench's top toolbar strip as a plain Composite that holds one AppToolbarCanvas,
 * filled with items converted from the model's left, center and right groups. An
 * OwnedToolbarHandles record is stored on the root under a data key, and the theme-refresh and
 * dispose paths read it back to reach the canvas, created images and derived hover/pressed colors.
 * Listeners on each action's enabled property and on the show-labels preference re-run canvas work
 * through asyncExec. The root's dispose listeners detach those listeners and free the owned
 * resources. A private layout insets the canvas horizontally and centers it vertically.
 */
package com.norvabex.dw.ui.chrome;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.chrome.toolbar.AppToolbarCanvas;
import com.garmedor.chrome.toolbar.ToolbarButtonItem;
import com.garmedor.chrome.toolbar.ToolbarCaptions;
import com.garmedor.chrome.toolbar.ToolbarDividerItem;
import com.garmedor.chrome.toolbar.ToolbarDropdownButtonItem;
import com.garmedor.chrome.toolbar.ToolbarItem;
import com.garmedor.chrome.toolbar.ToolbarSegmentedDropdownButtonItem;
import com.garmedor.chrome.toolbar.ToolbarSpacerItem;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.actions.ToolbarPopupDropdownAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Workbench top strip implemented with {@link com.garmedor.chrome.toolbar.AppToolbarCanvas}
 * (buttons, dropdown buttons, dividers, flex spacers and fixed gaps) for the shell-child path.
 */
public final class OwnedChromeToolbarRow {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private OwnedChromeToolbarRow() {
    }

    /**
     * Builds the strip as a child {@link Composite} of {@code shellChildParent} and attaches
     * {@link com.garmedor.chrome.toolbar.AppToolbarCanvas} with the model's items.
     *
     * @param shellChildParent parent of the new strip
     * @param model            left / center / right toolbar groups
     */
    public static Composite createShellChildStrip(Composite shellChildParent, AppToolbarModel model) {
        // The check runs before any widget exists, so a null model leaves no half-built strip
        // under the parent.
        if (model == null) {
            throw new IllegalArgumentException("model");
        }
        Display display = shellChildParent.getDisplay();
        // The theme supplies this color and it is not put in the handles, so the dispose path
        // never frees it; only the two derived fills are owned here.
        Color stripBg = ThemeBoss.INSTANCE.getColorProvider(display).getColor(IColorProvider.ColorId.ChromeToolbarStrip);

        Composite root = new Composite(shellChildParent, SWT.NONE);
        root.setBackground(stripBg);
        // INHERIT_FORCE makes the canvas and any other child paint over the strip background
        // instead of their own.
        root.setBackgroundMode(SWT.INHERIT_FORCE);

        List<Image> imagesToDispose = new ArrayList<>();
        List<ToolbarItem> items = new ArrayList<>();
        List<IAction> trackedActions = new ArrayList<>();
        // Items run left group, flex spacer, center group, flex spacer, right group; the two flex
        // spacers absorb the leftover width so the center group sits between the outer groups.
        appendGroup(items, imagesToDispose, trackedActions, display, model.left());
        items.add(ToolbarSpacerItem.flex());
        appendGroup(items, imagesToDispose, trackedActions, display, model.center());
        items.add(ToolbarSpacerItem.flex());
        appendGroup(items, imagesToDispose, trackedActions, display, model.right());

        List<ActionContributionItem> actionContributions = new ArrayList<>();

        root.setLayout(new OwnedStripCenteredLayout());
        AppToolbarCanvas canvas = new AppToolbarCanvas(root, SWT.NONE);
        canvas.setChromeBackground(stripBg);
        canvas.setSpringMinimumWidthPx(AppWindowToolbar.SPRING_MIN_PX);
        // These two Colors are created here and owned by the strip. For a base of (50,60,70),
        // hover at 1.18 becomes (59,71,83) and pressed at 0.82 becomes (41,49,57).
        Color hover = deriveFill(display, stripBg, 1.18f);
        Color pressed = deriveFill(display, stripBg, 0.82f);
        canvas.setInteractionFills(hover, pressed);
        Color chevronFg = ThemeBoss.INSTANCE.getColorProvider(display).getColor(IColorProvider.ColorId.DefaultForeground);
        canvas.setChevronForeground(chevronFg);
        canvas.setToolbarItems(items);
        Color labelFg = ThemeBoss.INSTANCE.getColorProvider(display).getColor(IColorProvider.ColorId.DefaultForeground);
        // The canvas calls this back when transient labels change the strip height. The disposal
        // guard covers callbacks that arrive after teardown; the nested layout and shell reflow
        // let the new height reach the window.
        canvas.installTransientLabels(() -> {
            if (root.isDisposed()) {
                return;
            }
            /* Strip height changes with the transient labels; lay out now and reflow the shell. */
            root.layout(true, true);
            Shell sh = root.getShell();
            if (sh != null && !sh.isDisposed()) {
                AppToolbarStrip.requestShellReflow(sh, "transient-labels");
            }
        }, labelFg);
        // Sets the initial label visibility from the global preference; later changes arrive
        // through the preference listener installed below.
        canvas.setShowToolbarLabels(PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_SHOW_TOOLBAR_LABELS.toString()));

        // The key string must match the one handles() reads, or refresh and disposal will find
        // nothing.
        root.setData(
                "tb.AppWindowToolbar.handles",
                new OwnedToolbarHandles(canvas, actionContributions, imagesToDispose, hover, pressed));

        installShowLabelsContextMenu(root, canvas);
        installShowLabelsPrefListener(root, canvas);

        // Pointer enter and exit on the strip root are forwarded so the canvas can show or hide
        // its transient labels.
        root.addMouseTrackListener(
                new org.eclipse.swt.events.MouseTrackAdapter() {
                    @Override
                    public void mouseEnter(org.eclipse.swt.events.MouseEvent e) {
                        canvas.transientLabelsPointerEnter();
                    }

                    @Override
                    public void mouseExit(org.eclipse.swt.events.MouseEvent e) {
                        canvas.transientLabelsPointerExit();
                    }
                });

        // Reacts only to enablement changes. The spring layout is posted with asyncExec so it runs
        // on the UI thread after the property event finishes, and the canvas is checked again
        // because it can be disposed before the runnable executes.
        IPropertyChangeListener enablementListener =
                event -> {
                    if (!IAction.ENABLED.equals(event.getProperty())) {
                        return;
                    }
                    if (canvas.isDisposed()) {
                        return;
                    }
                    canvas.getDisplay()
                            .asyncExec(
                                    () -> {
                                        if (!canvas.isDisposed()) {
                                            canvas.performSpringLayout();
                                        }
                                    });
                };
        for (IAction a : trackedActions) {
            a.addPropertyChangeListener(enablementListener);
        }
        // The actions are not disposed with the strip, so the listener is removed here to stop
        // them from holding the canvas. Owned images, contributions and fills are then freed
        // through the stored handles.
        root.addDisposeListener(
                evt -> {
                    for (IAction a : trackedActions) {
                        a.removePropertyChangeListener(enablementListener);
                    }
                    disposeOwned(handles(root));
                });
        return root;
    }

    /**
     * The same checkbox menu is set on both root and canvas, so a right-click on either shows it.
     * The menu never touches the canvas directly: it only writes the preference, and the
     * preference listener applies the change.
     */
    private static void installShowLabelsContextMenu(Composite root, AppToolbarCanvas canvas) {
        Menu menu = new Menu(root);
        MenuItem item = new MenuItem(menu, SWT.CHECK);
        item.setText("Show Toolbar Labels");
        menu.addMenuListener(
                new org.eclipse.swt.events.MenuAdapter() {
                    @Override
                    public void menuShown(org.eclipse.swt.events.MenuEvent e) {
                        // Re-reading the preference each time the menu opens keeps the check mark
                        // right when the setting changed elsewhere.
                        item.setSelection(PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_SHOW_TOOLBAR_LABELS.toString()));
                    }
                });
        item.addSelectionListener(
                new org.eclipse.swt.events.SelectionAdapter() {
                    @Override
                    public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                        PrefUtil.getGlobalPrefs().setValue(PrefKey.C_SHOW_TOOLBAR_LABELS.toString(), item.getSelection());
                    }
                });
        root.setMenu(menu);
        canvas.setMenu(menu);
    }

    /**
     * Filters on the show-labels key, then re-reads the preference on the UI thread instead of
     * using the event's value. The listener is removed when the root is disposed, because the
     * global preference store outlives the strip.
     */
    private static void installShowLabelsPrefListener(Composite root, AppToolbarCanvas canvas) {
        IPropertyChangeListener prefListener =
                event -> {
                    if (!PrefKey.C_SHOW_TOOLBAR_LABELS.toString().equals(event.getProperty())) {
                        return;
                    }
                    if (canvas.isDisposed()) {
                        return;
                    }
                    canvas.getDisplay().asyncExec(
                            () -> {
                                if (canvas.isDisposed()) {
                                    return;
                                }
                                canvas.setShowToolbarLabels(PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_SHOW_TOOLBAR_LABELS.toString()));
                            });
                };
        PrefUtil.getGlobalPrefs().addPropertyChangeListener(prefListener);
        root.addDisposeListener(
                evt -> PrefUtil.getGlobalPrefs().removePropertyChangeListener(prefListener));
    }

    /**
     * Returns null when the key was never set or holds another type; both callers handle that
     * case.
     */
    private static OwnedToolbarHandles handles(Composite stripRoot) {
        Object o = stripRoot.getData("tb.AppWindowToolbar.handles");
        return o instanceof OwnedToolbarHandles h ? h : null;
    }

    /**
     * Re-applies strip chrome colors from the current theme.
     */
    public static void refreshThemeStripColors(Composite stripRoot) {
        // Does nothing when no handles are stored or the canvas is already gone.
        OwnedToolbarHandles h = handles(stripRoot);
        if (h == null || h.canvas().isDisposed()) {
            return;
        }
        Display d = stripRoot.getDisplay();
        Color bg = ThemeBoss.INSTANCE.getColorProvider(d).getColor(IColorProvider.ColorId.ChromeToolbarStrip);
        stripRoot.setBackground(bg);
        h.canvas().setChromeBackground(bg);
        // The old fills are disposed before new ones are derived. The record is rebuilt with the
        // new fills and stored before the canvas gets them, so the dispose path always frees the
        // current pair.
        disposeOwnedFillsOnly(h);
        Color hover = deriveFill(d, bg, 1.18f);
        Color pressed = deriveFill(d, bg, 0.82f);
        stripRoot.setData(
                "tb.AppWindowToolbar.handles",
                new OwnedToolbarHandles(h.canvas(), h.actionContributions(), h.imagesToDispose(), hover, pressed));
        h.canvas().setInteractionFills(hover, pressed);
        Color chevronFg = ThemeBoss.INSTANCE.getColorProvider(d).getColor(IColorProvider.ColorId.DefaultForeground);
        h.canvas().setChevronForeground(chevronFg);
        // Re-runs the spring layout so the canvas takes up the refreshed colors.
        h.canvas().performSpringLayout();
    }

    /**
     * Skips null or already disposed fills, so repeated calls with the same handles do nothing
     * more.
     */
    private static void disposeOwnedFillsOnly(OwnedToolbarHandles h) {
        if (h.hoverFill() != null && !h.hoverFill().isDisposed()) {
            h.hoverFill().dispose();
        }
        if (h.pressedFill() != null && !h.pressedFill().isDisposed()) {
            h.pressedFill().dispose();
        }
    }

    /**
     * A null argument means no handles were ever stored on the root, so there is nothing to free.
     */
    private static void disposeOwned(OwnedToolbarHandles h) {
        if (h == null) {
            return;
        }
        for (Image im : h.imagesToDispose()) {
            if (im != null && !im.isDisposed()) {
                im.dispose();
            }
        }
        for (ActionContributionItem aci : h.actionContributions()) {
            if (aci != null) {
                aci.dispose();
            }
        }
        disposeOwnedFillsOnly(h);
    }

    /**
     * A null or disposed base falls back to a fixed color. Each channel is scaled and rounded,
     * then clamped: for example 230 at 1.18 gives 271, which clamps to 255. The caller owns and
     * must dispose the returned Color.
     */
    private static Color deriveFill(Display d, Color base, float brightnessFactor) {
        if (base == null || base.isDisposed()) {
            return new Color(d, 60, 64, 68);
        }
        RGB rgb = base.getRGB();
        int r = clamp255(Math.round(rgb.red * brightnessFactor));
        int g = clamp255(Math.round(rgb.green * brightnessFactor));
        int b = clamp255(Math.round(rgb.blue * brightnessFactor));
        return new Color(d, r, g, b);
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * A null or blank text falls back to the tooltip, and a null tooltip becomes an empty string
     * before ToolbarCaptions.prepare.
     */
    private static String actionCaption(IAction action) {
        String t = action.getText();
        if (t == null || t.isBlank()) {
            t = action.getToolTipText();
        }
        return ToolbarCaptions.prepare(t != null ? t : "");
    }

    /**
     * Gaps and dividers are always emitted. Hidden action nodes are skipped whole, with no image
     * created and no enablement tracking. An image is created only when the action has a
     * descriptor, and it goes into the images list for later disposal. Node types not matched here
     * are dropped.
     */
    private static void appendGroup(
            List<ToolbarItem> sink,
            List<Image> images,
            List<IAction> actionSink,
            Display d,
            List<AppToolbarNode> nodes) {
        for (AppToolbarNode node : nodes) {
            if (node instanceof AppToolbarGap g) {
                sink.add(ToolbarSpacerItem.gap(g.widthPx()));

            } else if (node instanceof AppToolbarDivider) {
                sink.add(new ToolbarDividerItem());

            } else if (node instanceof AppToolbarActionItem a) {
                if (!a.visible()) {
                    continue;
                }
                IAction action = a.action();
                Image im = null;
                if (action.getImageDescriptor() != null) {
                    im = action.getImageDescriptor().createImage(d);
                    images.add(im);
                }
                // Effectively final copy for the lambda. The supplier returns null once the image
                // is disposed, so the canvas is never handed a disposed image.
                Image ref = im;
                // The caption is fixed when the strip is built, while tooltip and enabled state
                // are read live through method references, so later action text changes do not
                // reach the label.
                String caption = actionCaption(action);
                // Tracked so the enablement listener is attached to this action.
                actionSink.add(action);
                sink.add(
                        new ToolbarButtonItem(
                                () -> ref != null && !ref.isDisposed() ? ref : null,
                                action::getToolTipText,
                                action::isEnabled,
                                () -> action.runWithEvent(new Event()),
                                () -> caption));

            } else if (node instanceof AppToolbarSegmentedDropdown s) {
                if (!s.visible()) {
                    continue;
                }
                IAction action = s.primary();
                Image im = null;
                if (action.getImageDescriptor() != null) {
                    im = action.getImageDescriptor().createImage(d);
                    images.add(im);
                }
                Image ref = im;
                // Popup dropdown actions run their own toolbar primary behavior; any other action
                // runs with a fresh empty Event.
                Runnable primary =
                        action instanceof ToolbarPopupDropdownAction popup
                                ? popup::runToolbarPrimary
                                : () -> action.runWithEvent(new Event());
                String caption = actionCaption(action);
                actionSink.add(action);
                sink.add(
                        new ToolbarSegmentedDropdownButtonItem(
                                () -> ref != null && !ref.isDisposed() ? ref : null,
                                action::getToolTipText,
                                action::isEnabled,
                                primary,
                                s.menu(),
                                () -> caption));

            } else if (node instanceof AppToolbarUnifiedDropdown u) {
                if (!u.visible()) {
                    continue;
                }
                IAction action = u.action();
                Image im = null;
                if (action.getImageDescriptor() != null) {
                    im = action.getImageDescriptor().createImage(d);
                    images.add(im);
                }
                Image ref = im;
                String caption = actionCaption(action);
                actionSink.add(action);
                sink.add(
                        new ToolbarDropdownButtonItem(
                                () -> ref != null && !ref.isDisposed() ? ref : null,
                                action::getToolTipText,
                                action::isEnabled,
                                u.menu(),
                                () -> caption));
            }
        }
    }

    /**
     * Places the single canvas child inside leading and trailing insets, centers it vertically,
     * and reports a preferred size large enough for the transient labels.
     */
    private static final class OwnedStripCenteredLayout extends Layout {

        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            AppToolbarCanvas cv = canvasChild(composite);
            if (cv == null || cv.isDisposed()) {
                // With no live canvas, width falls back to the hint or 0 and height to the hint or
                // the strip height constant.
                int w = wHint != SWT.DEFAULT ? Math.max(0, wHint) : 0;
                int h = hHint != SWT.DEFAULT ? Math.max(0, hHint) : AppToolbarStrip.TOOLBAR_STRIP_HEIGHT_PX;
                return new Point(w, h);
            }
            final int lead = AppWindowToolbar.STRIP_LEADING_OPTICAL_INSET_PX;
            final int trail = AppWindowToolbar.STRIP_TRAILING_OPTICAL_INSET_PX;
            int outerWidth;
            // A positive width hint is used as given. Otherwise the canvas's natural width is
            // widened by both insets, so barW below comes back to that natural width, for example
            // 400.
            if (wHint != SWT.DEFAULT && wHint > 0) {
                outerWidth = wHint;
            } else {
                int natW = cv.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
                outerWidth = natW + lead + trail;
            }
            int barW = Math.max(1, outerWidth - lead - trail);
            Point cvSize = cv.computeSize(barW, SWT.DEFAULT);
            // Taking the larger of the canvas height and the transient strip height keeps room for
            // labels while they are shown.
            int stripH = cv.transientStripHeightPx();
            int height;
            if (hHint != SWT.DEFAULT) {
                height = hHint;
            } else {
                height = Math.max(cvSize.y, stripH);
            }
            return new Point(outerWidth, height);
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            AppToolbarCanvas cv = canvasChild(composite);
            if (cv == null || cv.isDisposed()) {
                return;
            }
            Rectangle ca = composite.getClientArea();
            // An empty client area gets no layout at all, so the canvas keeps its previous bounds.
            if (ca.width <= 0 || ca.height <= 0) {
                return;
            }
            int lead = AppWindowToolbar.STRIP_LEADING_OPTICAL_INSET_PX;
            int trail = AppWindowToolbar.STRIP_TRAILING_OPTICAL_INSET_PX;
            // The insets shrink so at least 1px is left for the bar. With both insets at 8 and a
            // width of 5, lead becomes 4, trail becomes 0, and barW becomes 1.
            lead = Math.min(lead, Math.max(0, ca.width - 1));
            int maxTrail = Math.max(0, ca.width - lead - 1);
            trail = Math.min(trail, maxTrail);
            int barW = Math.max(1, ca.width - lead - trail);
            Point sz = cv.computeSize(barW, SWT.DEFAULT);
            int toolbarH = Math.max(1, sz.y);
            // Centers vertically: a height of 40 and a toolbar of 30 give y 5. A toolbar taller
            // than the area is pinned at y 0.
            int y = Math.max(0, (ca.height - toolbarH) / 2);
            cv.setBounds(lead, y, barW, toolbarH);
            /* Re-run the spring layout even when the bounds did not change. */
            cv.performSpringLayout();
        }

        /**
         * Returns the first AppToolbarCanvas child, or null when there is none.
         */
        private static AppToolbarCanvas canvasChild(Composite composite) {
            for (Control c : composite.getChildren()) {
                if (c instanceof AppToolbarCanvas bar) {
                    return bar;
                }
            }
            return null;
        }
    }

    /**
     * Resources the strip owns, stored on the root. Theme refresh replaces only the two fills and
     * carries the canvas and both lists over; disposal frees the images, contributions and fills.
     */
    public record OwnedToolbarHandles(
            AppToolbarCanvas canvas,
            List<ActionContributionItem> actionContributions,
            List<Image> imagesToDispose,
            Color hoverFill,
            Color pressedFill) {
    }
}
