/*
 * Lays out, paints and handles the mouse for a row of toolbar items drawn in one canvas.
 * setToolbarItems and every width or caption change run performSpringLayout, which fills xs and ws
 * (x offset and width per item); paint, slotAt and itemBounds all read those arrays, so they match
 * items only after that method runs. Mouse events map an x position to a slot, track hover and
 * press, and release either runs the button's action or opens its menu. Captions shown permanently
 * or while the pointer is inside change the strip's height, reported through onHeightChange.
 */
package com.garmedor.chrome.toolbar;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * The owned toolbar row: left group | flex | center group | flex | right group, painted and
 * hit-tested here. Hover and press are tracked as slots: {@code 2 * index} for a button's icon part,
 * {@code 2 * index + 1} for the caret of a segmented button.
 */
public class AppToolbarCanvas extends Canvas {

    static final int STRIP_PX = 54;
    static final int BUTTON_PX = 40;
    private static final int ICON_PX = 32;
    /**
     * (54 - 40) / 2 = 7 px of strip above and below the button row.
     */
    private static final int TOP_PX = (STRIP_PX - BUTTON_PX) / 2;

    private List<ToolbarItem> items = List.of();
    /**
     * Per item x offset and width from the last layout; indexes match items.
     */
    private int[] xs = new int[0];
    private int[] ws = new int[0];
    private int springMinPx;
    private Color hoverFill;
    private Color pressedFill;
    private Color chevronFg;
    private Color labelFg;
    private Runnable onHeightChange;
    /**
     * Stays 0 until installTransientLabels measures the font, and labelsShown requires it above 0,
     * so captions never show before that call.
     */
    private int labelPx;
    private boolean pointerInside;
    private boolean showLabels;
    /**
     * Slots as in the class comment; -1 means none.
     */
    private int hover = -1;
    private int pressed = -1;

    public AppToolbarCanvas(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addListener(SWT.Paint, e -> paint(e.gc));
        addListener(SWT.Resize, e -> performSpringLayout());
        addListener(SWT.MouseMove, e -> setHover(slotAt(e.x)));
        addListener(SWT.MouseEnter, e -> transientLabelsPointerEnter());
        addListener(SWT.MouseExit, e -> {
            setHover(-1);
            transientLabelsPointerExit();
        });
        addListener(SWT.MouseDown, e -> {
            int slot = slotAt(e.x);
            // Only a left-button press on an enabled button arms a press; slotAt gives -1 off
            // every button.
            if (e.button == 1 && slot >= 0 && button(slot).enabled.getAsBoolean()) {
                pressed = slot;
                redraw();
            }
        });
        addListener(SWT.MouseUp, this::release);
    }

    public void setChromeBackground(Color bg) {
        setBackground(bg);
    }

    public void setSpringMinimumWidthPx(int px) {
        springMinPx = px;
        performSpringLayout();
    }

    public void setInteractionFills(Color hover, Color pressed) {
        hoverFill = hover;
        pressedFill = pressed;
        redraw();
    }

    /** Also the labels' colour, so that a theme change reaches them. */
    public void setChevronForeground(Color fg) {
        chevronFg = fg;
        labelFg = fg;
        redraw();
    }

    public void setToolbarItems(List<ToolbarItem> toolbarItems) {
        // Old slots may point at other items or past the new list, so hover and press are cleared.
        items = List.copyOf(toolbarItems);
        hover = -1;
        pressed = -1;
        performSpringLayout();
    }

    /** Shows captions while the pointer is over the strip; {@code onHeightChange} runs when the height changes. */
    public void installTransientLabels(Runnable onHeightChange, Color labelFg) {
        this.onHeightChange = onHeightChange;
        this.labelFg = labelFg;
        GC gc = new GC(this);
        // Caption row height: the font's line height plus a 4 px gap.
        labelPx = gc.getFontMetrics().getHeight() + 4;
        gc.dispose();
    }

    public void transientLabelsPointerEnter() {
        changeLabels(() -> pointerInside = true);
    }

    public void transientLabelsPointerExit() {
        /* The strip root and this canvas both report exits; only leaving the strip counts. */
        Rectangle strip = getDisplay().map(getParent(), null, getParent().getClientArea());
        boolean inside = strip.contains(getDisplay().getCursorLocation());
        changeLabels(() -> pointerInside = inside);
    }

    public void setShowToolbarLabels(boolean show) {
        changeLabels(() -> showLabels = show);
    }

    public int transientStripHeightPx() {
        // With captions the height is 54 plus labelPx; without, exactly 54.
        return STRIP_PX + (labelsShown() ? labelPx : 0);
    }

    /** Recomputes item positions for the current width: springs centre the middle group, never below the minimum. */
    public void performSpringLayout() {
        // The first pass sums the fixed widths, the width of the group before the first spring
        // (left) and of the group between the first two springs (center); f0 is the first spring
        // and f1 the last one seen.
        int[] w = naturalWidths();
        int fixed = 0;
        int left = 0;
        int center = 0;
        int flexes = 0;
        int f0 = -1;
        int f1 = -1;
        for (int i = 0; i < w.length; i++) {
            if (!isFlex(i)) {
                fixed += w[i];
                left += flexes == 0 ? w[i] : 0;
                center += flexes == 1 ? w[i] : 0;
            } else if (flexes++ == 0) {
                f0 = i;
            } else {
                f1 = i;
            }
        }
        int width = getClientArea().width;
        int free = width - fixed;
        for (int i = 0; i < w.length; i++) {
            // free / flexes is only evaluated for a spring, so flexes is at least 1 there; a row
            // without springs keeps its natural widths.
            w[i] = isFlex(i) ? Math.max(springMinPx, free / flexes) : w[i];
        }
        if (flexes == 2) {
            /* Centre the middle group; where a side group needs the room, shift it but keep both springs. */
            w[f1] = Math.max(springMinPx, free - Math.max(springMinPx, (width - center) / 2 - left));
            // The two springs share free exactly when there is room; past that both keep the
            // minimum and the row overflows.
            w[f0] = Math.max(springMinPx, free - w[f1]);
        }
        int[] x = new int[w.length];
        // x[0] is 0; each item starts where the one before it ends.
        for (int i = 1; i < w.length; i++) {
            x[i] = x[i - 1] + w[i - 1];
        }
        xs = x;
        ws = w;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        int w = 0;
        int[] nat = naturalWidths();
        for (int i = 0; i < nat.length; i++) {
            // The preferred width counts each spring at its minimum.
            w += isFlex(i) ? springMinPx : nat[i];
        }
        return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? transientStripHeightPx() : hHint);
    }

    /** The item's slot in canvas coordinates (buttons: the painted button row). */
    Rectangle itemBounds(int index) {
        // y and height are those of the button row, whether or not a caption row is shown below
        // it.
        return new Rectangle(xs[index], TOP_PX, ws[index], BUTTON_PX);
    }

    private boolean labelsShown() {
        // Captions need a measured font and either the permanent setting or the pointer inside the
        // strip.
        return labelPx > 0 && (showLabels || pointerInside);
    }

    private void changeLabels(Runnable change) {
        // Heights before and after are compared so layout and the callback run only on a real
        // change; entering while captions are already permanent does nothing.
        int before = transientStripHeightPx();
        change.run();
        if (transientStripHeightPx() != before) {
            performSpringLayout();
            if (onHeightChange != null) {
                onHeightChange.run();
            }
        }
    }

    private boolean isFlex(int i) {
        return items.get(i) instanceof ToolbarSpacerItem s && s.isFlex();
    }

    private int[] naturalWidths() {
        int[] w = new int[items.size()];
        // A GC is needed only to measure captions, so none is made while they are hidden.
        GC gc = labelsShown() ? new GC(this) : null;
        for (int i = 0; i < w.length; i++) {
            w[i] = items.get(i).widthPx();
            if (gc != null && items.get(i) instanceof ToolbarButtonItem b) {
                // A button widens to its caption's width plus 8 px so the centred text fits.
                w[i] = Math.max(w[i], gc.textExtent(b.caption.get()).x + 8);
            }
        }
        if (gc != null) {
            gc.dispose();
        }
        return w;
    }

    private ToolbarButtonItem button(int slot) {
        // slot / 2 is the item index; the slot must belong to a button or the cast throws
        // ClassCastException.
        return (ToolbarButtonItem) items.get(slot / 2);
    }

    /** Left edge of the icon (and caret) inside a slot that captions may have widened. */
    private int contentX(int i) {
        // Centres the natural-width content in a widened slot: width 60 and natural width 40 give
        // an offset of 10.
        return xs[i] + (ws[i] - items.get(i).widthPx()) / 2;
    }

    private int slotAt(int x) {
        for (int i = 0; i < xs.length; i++) {
            if (items.get(i) instanceof ToolbarButtonItem b && x >= xs[i] && x < xs[i] + ws[i]) {
                // On a split button, x at or past contentX + 40 is the caret: with contentX 100, x
                // 145 gives slot 2i + 1.
                return 2 * i + (b.split() && x >= contentX(i) + BUTTON_PX ? 1 : 0);
            }
        }
        return -1;
    }

    private void setHover(int slot) {
        if (slot != hover) {
            hover = slot;
            setToolTipText(slot >= 0 ? button(slot).tooltip.get() : null);
            redraw();
        }
    }

    private void release(Event e) {
        int slot = pressed;
        // Cleared before the checks, so every release ends the pressed look.
        pressed = -1;
        redraw();
        // The release must be over the same slot as the press; dragging off cancels the click.
        if (e.button != 1 || slot < 0 || slot != slotAt(e.x)) {
            return;
        }
        ToolbarButtonItem b = button(slot);
        if (!b.enabled.getAsBoolean()) {
            return;
        }
        // The caret slot, or a button without an action, opens the menu at the button's bounds
        // mapped to display coordinates.
        if (slot % 2 == 1 || b.run == null) {
            b.menu.show(this, getDisplay().map(this, null, itemBounds(slot / 2)));
        } else {
            b.run.run();
        }
    }

    private void paint(GC gc) {
        gc.setAntialias(SWT.ON);
        boolean labels = labelsShown();
        for (int i = 0; i < xs.length; i++) {
            if (items.get(i) instanceof ToolbarDividerItem) {
                gc.setForeground(chevronFg);
                gc.setAlpha(90);
                // A divider is a vertical line at the item's left edge, inset 6 px top and bottom
                // at alpha 90.
                gc.drawLine(xs[i], TOP_PX + 6, xs[i], TOP_PX + BUTTON_PX - 6);
            } else if (items.get(i) instanceof ToolbarButtonItem b) {
                paintButton(gc, i, b, labels);
            }
        }
    }

    private void paintButton(GC gc, int i, ToolbarButtonItem b, boolean labels) {
        boolean on = b.enabled.getAsBoolean();
        int x = contentX(i);
        // A split button's icon part is BUTTON_PX wide; any other button highlights its whole
        // natural width.
        int mainW = b.split() ? BUTTON_PX : b.widthPx();
        // Highlights only an enabled button under the pointer; the pressed fill needs the pressed
        // slot to equal the hovered one.
        if (on && hover >= 0 && hover / 2 == i) {
            gc.setAlpha(255);
            gc.setBackground(pressed == hover ? pressedFill : hoverFill);
            if (hover % 2 == 0) {
                gc.fillRoundRectangle(x, TOP_PX, mainW, BUTTON_PX, 6, 6);
            } else {
                // The caret part's fill starts right after the icon part.
                gc.fillRoundRectangle(x + BUTTON_PX, TOP_PX, b.caretPx, BUTTON_PX, 6, 6);
            }
        }
        // Disabled buttons draw their icon and caret at alpha 90 of 255.
        gc.setAlpha(on ? 255 : 90);
        Image img = b.icon.get();
        if (img != null) {
            Rectangle ib = img.getBounds();
            // (40 - 32) / 2 = 4 px inset; the image is scaled to 32 x 32 whatever its size.
            int off = (BUTTON_PX - ICON_PX) / 2;
            gc.drawImage(img, 0, 0, ib.width, ib.height, x + off, TOP_PX + off, ICON_PX, ICON_PX);
        }
        if (b.menu != null) {
            // The caret is centred in its area: a downward triangle 8 px wide and 5 px tall.
            int cx = x + BUTTON_PX + b.caretPx / 2;
            int cy = TOP_PX + BUTTON_PX / 2;
            gc.setBackground(chevronFg);
            gc.fillPolygon(new int[] { cx - 4, cy - 2, cx + 4, cy - 2, cx, cy + 3 });
        }
        if (labels) {
            String t = b.caption.get();
            gc.setForeground(labelFg);
            // The caption is centred on the whole slot, 2 px below the button row, with a
            // transparent background.
            gc.drawText(t, xs[i] + (ws[i] - gc.textExtent(t).x) / 2, TOP_PX + BUTTON_PX + 2, true);
        }
        // Alpha returns to opaque so the next item starts from full alpha.
        gc.setAlpha(255);
    }
}
