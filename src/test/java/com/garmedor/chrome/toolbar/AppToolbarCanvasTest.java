/*
 * Tests the toolbar strip that OwnedChromeToolbarRow builds from an AppToolbarModel with left,
 * center and right groups, inside a shell laid out by a GridLayout. Each test takes the
 * AppToolbarCanvas that is the strip's first child and sends synthetic mouse and paint events
 * straight to it. It then checks item bounds, pixel colours and the strip height. Actions record
 * their names in ran when they run, and the segmented dropdown's presenter records the bounds it
 * receives in shown. After each test the shell is disposed and the labels preference is reset, so
 * one test's state does not reach the next.
 */
package com.garmedor.chrome.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.norvabex.dw.ui.chrome.AppToolbarModel;
import com.norvabex.dw.ui.chrome.AppWindowToolbar;
import com.norvabex.dw.ui.chrome.OwnedChromeToolbarRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The owned strip through OwnedChromeToolbarRow on a real shell (Xvfb). */
class AppToolbarCanvasTest {

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test gets its
     * own shell, which dispose() releases.
     */
    private final Shell shell = new Shell(Display.getDefault());
    /**
     * Names of the actions whose run() was called, in call order; a disabled action must never
     * appear here.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * Bounds handed to the segmented dropdown's presenter, one entry for each caret click.
     */
    private final List<Rectangle> shown = new ArrayList<>();

    @AfterEach
    void dispose() {
        shell.dispose();
        // labelsGrowTheStrip sets this preference to true; without the reset, strips made in later
        // tests would start with labels and be taller than STRIP_PX.
        PrefUtil.getGlobalPrefs().setToDefault(PrefKey.C_SHOW_TOOLBAR_LABELS.toString());
    }

    private Action action(String name, boolean enabled) {
        // The override of run() only records the name, so a test can tell which clicks reached an
        // action.
        Action a = new Action(name) {
            @Override
            public void run() {
                ran.add(name);
            }
        };
        // Used for B: the click on item 1 must not add "B" to ran.
        a.setEnabled(enabled);
        return a;
    }

    /** Items: 0 A, 1 B (disabled), 2 S [icon|caret], 3 flex, 4 N, 5 flex, 6 R. */
    private AppToolbarCanvas strip(int width) {
        shell.setLayout(new GridLayout());
        AppToolbarModel model = AppToolbarModel.builder()
                .left(AppToolbarModel.action(action("A", true)), AppToolbarModel.action(action("B", false)),
                        AppToolbarModel.segmentedDropdown(action("S", true), (anchor, b) -> shown.add(b)))
                .center(AppToolbarModel.action(action("N", true)))
                .right(AppToolbarModel.action(action("R", true)))
                .build();
        // The strip's root composite gets the GridData; the canvas itself is the root's first
        // child (see the return).
        Composite root = OwnedChromeToolbarRow.createShellChildStrip(shell, model);
        root.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // The width decides how much room the springs get;
        // springsCentreTheMiddleGroupAndKeepTheirMinimum uses 1000 and then 120.
        shell.setSize(width, 200);
        // A deep, forced layout runs synchronously, so itemBounds are final before the canvas is
        // returned.
        shell.layout(true, true);
        return (AppToolbarCanvas) root.getChildren()[0];
    }

    private static void click(AppToolbarCanvas canvas, int x) {
        // A click is a MouseDown followed by a MouseUp at the same point, both with button 1. They
        // are delivered through notifyListeners, so no real pointer or event queue is involved.
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event e = new Event();
            e.button = 1;
            e.x = x;
            e.y = 20;
            canvas.notifyListeners(type, e);
        }
    }

    private static int center(AppToolbarCanvas c, int i) {
        Rectangle r = c.itemBounds(i);
        // Horizontal centre of an item; for example, bounds with x 40 and width 24 give 40 + 12 =
        // 52.
        return r.x + r.width / 2;
    }

    @Test
    void clicksRunEnabledActionsAndCaretsCallThePresenter() {
        AppToolbarCanvas c = strip(800);
        click(c, center(c, 0));
        click(c, center(c, 1));
        // Ten pixels into item 2 falls in its icon part, so S's action runs and the presenter is
        // not called.
        click(c, c.itemBounds(2).x + 10);
        assertEquals(List.of("A", "S"), ran);
        assertTrue(shown.isEmpty());
        // BUTTON_PX + 5 falls past the icon part, in the caret. This must call the presenter
        // without running S a second time, so ran stays unchanged.
        click(c, c.itemBounds(2).x + AppToolbarCanvas.BUTTON_PX + 5);
        assertEquals(List.of("A", "S"), ran);
        // The presenter receives item 2's bounds converted from canvas coordinates to display
        // coordinates.
        assertEquals(c.getDisplay().map(c, null, c.itemBounds(2)), shown.get(0));
    }

    @Test
    void noFillWhileNothingIsHovered() {
        shell.setLayout(new GridLayout());
        Composite root = OwnedChromeToolbarRow.createShellChildStrip(shell, AppToolbarModel.builder()
                .left(AppToolbarModel.segmentedDropdown(action("S", true), (anchor, b) -> { })).build());
        shell.setSize(300, 200);
        shell.layout(true, true);
        // An offscreen image, 100 wide and one strip high, serves as the paint target. The Paint
        // event carries a GC on it, so the canvas draws into the image instead of the screen.
        Image img = new Image(shell.getDisplay(), 100, AppToolbarCanvas.STRIP_PX);
        Event e = new Event();
        e.gc = new GC(img);
        root.getChildren()[0].notifyListeners(SWT.Paint, e);
        e.gc.dispose();
        ImageData d = img.getImageData();
        img.dispose();
        /* Beside the first caret's triangle: no fill. */
        int x = AppToolbarCanvas.BUTTON_PX + 2;
        // The pixel near the top edge and the pixel at mid-height in that column must match; a
        // hover fill would colour one of them differently.
        assertEquals(d.getPixel(x, 2), d.getPixel(x, AppToolbarCanvas.STRIP_PX / 2));
    }

    @Test
    void springsCentreTheMiddleGroupAndKeepTheirMinimum() {
        AppToolbarCanvas c = strip(1000);
        int w = c.getClientArea().width;
        assertEquals(0, c.itemBounds(0).x);
        // Allows one pixel of difference from integer division of the widths.
        assertTrue(Math.abs(center(c, 4) - w / 2) <= 1);
        // The right group ends exactly at the client area's right edge.
        assertEquals(w, c.itemBounds(6).x + c.itemBounds(6).width);

        // At 120 pixels wide, both gaps are expected to shrink to exactly SPRING_MIN_PX and no
        // further.
        shell.setSize(120, 200);
        shell.layout(true, true);
        assertEquals(c.itemBounds(2).x + c.itemBounds(2).width + AppWindowToolbar.SPRING_MIN_PX, c.itemBounds(4).x);
        assertEquals(c.itemBounds(4).x + c.itemBounds(4).width + AppWindowToolbar.SPRING_MIN_PX, c.itemBounds(6).x);
    }

    @Test
    void labelsGrowTheStrip() {
        AppToolbarCanvas c = strip(800);
        Composite root = c.getParent();
        assertEquals(AppToolbarCanvas.STRIP_PX, root.getSize().y);
        // Turns labels on while the pointer is in the strip; the height change reaches the parent
        // only through queued events.
        c.transientLabelsPointerEnter();
        while (c.getDisplay().readAndDispatch()) {
            // the height change reflows the shell asynchronously
        }
        assertTrue(c.transientStripHeightPx() > AppToolbarCanvas.STRIP_PX);
        assertEquals(c.transientStripHeightPx(), root.getSize().y);
        // Moves the pointer far outside the strip before the exit call, so the pointer is not over
        // the strip when the exit is handled.
        c.getDisplay().setCursorLocation(5000, 5000);
        c.transientLabelsPointerExit();
        assertEquals(AppToolbarCanvas.STRIP_PX, c.transientStripHeightPx());

        /* The stored preference applies when a strip is created. */
        PrefUtil.getGlobalPrefs().setValue(PrefKey.C_SHOW_TOOLBAR_LABELS.toString(), true);
        // A fresh strip reads the stored preference when created, so it starts taller without any
        // pointer enter.
        assertTrue(strip(800).transientStripHeightPx() > AppToolbarCanvas.STRIP_PX);
    }
}
