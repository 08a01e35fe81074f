package com.norvabex.ui.swt;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

public final class KeyUtil {

	/** Widget data key of the modifier set by {@link #setModifier(Widget, int)}. */
	public static final String MODIFIER = "com.norvabex.modifier";

	private KeyUtil() {
	}

	/** The event is the press or release of key. */
	public static boolean hasKey(Event event, int key) {
		return event.keyCode == key;
	}

	public static boolean hasMask(Event event, int mask) {
		return hasMask(event.stateMask, mask);
	}

	public static boolean hasMask(int state, int mask) {
		return (state & mask) == mask;
	}

	/** Records the modifier keys held when the widget was selected. */
	public static void setModifier(Widget widget, int modifier) {
		widget.setData(MODIFIER, modifier);
	}
}
