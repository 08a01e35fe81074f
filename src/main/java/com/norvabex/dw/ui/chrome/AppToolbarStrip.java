/*
 * Installs a custom toolbar strip at the top of a workbench window's shell client area and pushes
 * the shell's main content down by the strip's height. install stores the window and model on the
 * shell and defers to installWhenShellRealized. That method records the bounds of the shell's
 * direct children, creates the strip and swaps the shell layout for a wrapper:
 * ChromeTrimmedPartLayout when the original is a TrimmedPartLayout, TrimDelegatingLayout
 * otherwise. State shared between calls is kept in shell data keys (strip widget, original layout,
 * content root or multi-root baseline, queued reflow), so later layout passes and reflows read it
 * back from the shell. Disposing the strip cancels any queued reflow and restores the saved
 * layout.
 */
package com.norvabex.dw.ui.chrome;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.ui.workbench.renderers.swt.TrimmedPartLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Adds the custom toolbar {@link Composite} beneath the real shell trim and insets the Eclipse
 * part stack downward.
 *
 * <p>We wrap Eclipse's {@link TrimmedPartLayout} (via {@link ChromeTrimmedPartLayout}) so
 * {@link TrimmedPartLayout#gutterTop} is {@code delegate.gutterTop + resolveStripHeightPx(strip)} before each native layout pass,
 * which keeps the toolbar and part-stack split in agreement. Non-trimmed shell layouts use {@link TrimDelegatingLayout},
 * which applies the same top-strip geometry after the saved delegate layout.
 */
public final class AppToolbarStrip {

	/**
	 * Marker stored under DATA_STRIP on the strip itself; the baseline scan skips any child whose
	 * DATA_STRIP equals Boolean.TRUE, so the strip is never treated as body content.
	 */
	static final Object DATA_MARK = Boolean.TRUE;
	/**
	 * Set on the strip widget, whereas DATA_STRIP_WIDGET is set on the shell and points to the
	 * strip; stripForShell reads the latter.
	 */
	private static final String DATA_STRIP = "tb.appToolbarStrip"; //$NON-NLS-1$
	private static final String DATA_STRIP_WIDGET = "tb.appToolbarStripComposite"; //$NON-NLS-1$

	/**
	 * Set only after the layout swap succeeds; once set, later install calls and queued installs
	 * return immediately.
	 */
	private static final String DATA_INSTALLED = "tb.appToolbarInstalled"; //$NON-NLS-1$
	private static final String DATA_WORKBENCH_WINDOW = "tb.workbenchWindow"; //$NON-NLS-1$
	/**
	 * Kept so TrimDelegatingLayout can delegate to it and the strip's dispose listener can put it
	 * back.
	 */
	private static final String DATA_ORIGINAL_SHELL_LAYOUT = "tb.appToolbarOriginalShellLayout"; //$NON-NLS-1$
	/**
	 * Written by applyShellStripInsets in single-root mode and cleared in multi-root mode; the
	 * only reader here is the geometry log.
	 */
	private static final String DATA_EXPECTED_PAGE_BOUNDS = "tb.appToolbarExpectedPageBounds"; //$NON-NLS-1$
	/**
	 * After a completed install exactly one of this key and DATA_BODY_BASELINE holds a value: the
	 * single content control here, or the multi-root map there.
	 */
	private static final String DATA_CONTENT_ROOT = "tb.appToolbarContentRoot"; //$NON-NLS-1$
	private static final String DATA_BODY_BASELINE = "tb.appToolbarBodyBaseline"; //$NON-NLS-1$
	private static final String GEOM_PREFIX = "[AppToolbarStrip.geom] "; //$NON-NLS-1$
	/**
	 * Boolean.getBoolean reads the system property once at class initialization, so
	 * -Dtb.debugAppToolbarStripGeom=true must be set before the class loads.
	 */
	private static final boolean DEBUG_GEOM =
			Boolean.getBoolean("tb.debugAppToolbarStripGeom"); //$NON-NLS-1$
	private static final String LIFECYCLE_PREFIX = "[toolbar-lifecycle] "; //$NON-NLS-1$
	/** Verbose toolbar-mount checkpoints (shell layout, reflow coalesce, insets). */
	static final boolean DEBUG_TOOLBAR_LIFECYCLE =
			Boolean.getBoolean("dw.debugToolbarLifecycle"); //$NON-NLS-1$

	/**
	 * Fallback height returned by resolveStripHeightPx when the strip is null, disposed or carries
	 * no owned toolbar handles.
	 */
	static final int TOOLBAR_STRIP_HEIGHT_PX = 54;

	/** Shell data key holding the currently queued coalesced reflow runnable. */
	private static final String DATA_REFLOW_TASK = "tb.appToolbarReflowTask"; //$NON-NLS-1$

	/**
	 * Written by install and read back by the deferred installer, which receives only the shell.
	 */
	private static final String DATA_TOOLBAR_MODEL = "tb.appToolbarModel"; //$NON-NLS-1$

	/** Safety ceiling only; the real strip height comes from the toolbar handles. */
	private static final int STRIP_HEIGHT_CAP_PX = 128;

	/** Tolerance (px) below the client top before a body is treated as already sitting below the strip. */
	private static final int TOP_CLIENT_SLOP_PX = 2;

	/**
	 * Static utility; no instances.
	 */
	private AppToolbarStrip() {
	}

	/**
	 * A null model throws IllegalArgumentException before any other check; a null window, a null
	 * or disposed shell, or an already installed shell return with no effect. Shell data is read
	 * here, so SWT requires this to run on the shell's UI thread.
	 */
	public static void install(final IWorkbenchWindow window, final AppToolbarModel model) {
		if (model == null) {
			throw new IllegalArgumentException("model"); //$NON-NLS-1$
		}
		final Shell shell = window == null ? null : window.getShell();
		if (shell == null || shell.isDisposed()) {
			return;
		}
		if (Boolean.TRUE.equals(shell.getData(DATA_INSTALLED))) {
			return;
		}
		// Stored before queuing because the deferred runnable is given only the shell and a
		// trigger label.
		shell.setData(DATA_WORKBENCH_WINDOW, window);
		shell.setData(DATA_TOOLBAR_MODEL, model);
		/* Defer until the shell is realized enough that client area and final X/Y exist. */
		shell.getDisplay().asyncExec(() -> installWhenShellRealized(shell, "asyncExec-install")); //$NON-NLS-1$
	}

	/**
	 * Does the real installation once the event loop runs the queued runnable; it re-checks
	 * disposal and the installed flag because the shell may have changed since install queued it.
	 */
	private static void installWhenShellRealized(final Shell shell, final String trigger) {
		if (shell.isDisposed() || Boolean.TRUE.equals(shell.getData(DATA_INSTALLED))) {
			return;
		}
		logToolbarLifecycle("installWhenShellRealized", "trigger=" + trigger); //$NON-NLS-1$
		final Object modelObj = shell.getData(DATA_TOOLBAR_MODEL);
		// The model was stored by install, so a missing model means the shell data was cleared or
		// overwritten in between.
		if (!(modelObj instanceof AppToolbarModel model)) {
			throw new IllegalStateException("Missing tb.appToolbarModel on shell before strip install"); //$NON-NLS-1$
		}
		final IWorkbenchWindow window = (IWorkbenchWindow) shell.getData(DATA_WORKBENCH_WINDOW);
		logGeomPhase(trigger + "-enter", shell, null); //$NON-NLS-1$
		/* Lay out once before the strip exists so the baseline reflects current child bounds. */
		shell.layout(true, true);
		logGeomPhase(trigger + "-after-initial-shell-layout", shell, null); //$NON-NLS-1$
		final Rectangle ca = shell.getClientArea();
		// The status line control is left out of the baseline so it is never shifted or resized.
		final Control statusControl = resolveStatusControl(window);
		// LinkedHashMap keeps the order of getChildren, so the first key is the first child SWT
		// returns; single-root selection and the strip's z-order both use that key.
		final Map<Control, Rectangle> baseline = new LinkedHashMap<>();
		for (Control c : shell.getChildren()) {
			if (c.isDisposed()) {
				continue;
			}
			if (Boolean.TRUE.equals(c.getData(DATA_STRIP))) {
				continue;
			}
			if (c == statusControl) {
				continue;
			}
			final Rectangle b = c.getBounds();
			// Stored relative to the client area origin; for example a child at (0,30) in a client
			// area starting at (0,30) is recorded as (0,0).
			baseline.put(c, new Rectangle(b.x - ca.x, b.y - ca.y, b.width, b.height));
		}
		// No eligible content: the installed flag stays unset, so a later install call on this
		// shell can try again.
		if (baseline.isEmpty()) {
			return;
		}
		/* Single root: track it directly; otherwise keep the multi-root baseline. */
		if (baseline.size() == 1) {
			shell.setData(DATA_BODY_BASELINE, null);
			shell.setData(DATA_CONTENT_ROOT, baseline.keySet().iterator().next());
		} else {
			shell.setData(DATA_BODY_BASELINE, baseline);
			shell.setData(DATA_CONTENT_ROOT, null);
		}
		// The strip becomes a shell child before the layout swap, so the wrapper layout finds it
		// through DATA_STRIP_WIDGET on its first pass.
		final Composite strip = AppWindowToolbar.create(shell, model);
		strip.setData(DATA_STRIP, DATA_MARK);
		shell.setData(DATA_STRIP_WIDGET, strip);
		// Places the strip above the first content child in z-order, so it draws over any band the
		// content still overlaps.
		strip.moveAbove(baseline.keySet().iterator().next());
		final Layout originalShellLayout = shell.getLayout();
		shell.setData(DATA_ORIGINAL_SHELL_LAYOUT, originalShellLayout);
		// A TrimmedPartLayout is wrapped by subclassing so its gutter arithmetic can reserve the
		// strip height; any other layout is run unchanged and then corrected afterward.
		if (originalShellLayout instanceof TrimmedPartLayout trimmed) {
			shell.setLayout(new ChromeTrimmedPartLayout(shell, trimmed));
		} else {
			shell.setLayout(new TrimDelegatingLayout());
		}
		// On strip disposal a pending reflow is cancelled and the original layout restored, so the
		// wrappers stop reserving space for a strip that no longer exists.
		strip.addDisposeListener(e -> {
			if (!shell.isDisposed()) {
				cancelCoalescedReflow(shell);
				final Object orig = shell.getData(DATA_ORIGINAL_SHELL_LAYOUT);
				if (orig instanceof Layout layout) {
					shell.setLayout(layout);
				}
			}
		});
		// Set last, so an early return leaves the shell installable again.
		shell.setData(DATA_INSTALLED, Boolean.TRUE);
		logGeomPhase(trigger + "-before-first-reflow", shell, strip); //$NON-NLS-1$
		if (!shell.isDisposed() && !strip.isDisposed()) {
			// The immediate request queues a reflow; the second asyncExec runs after it in queue
			// order and finds the task key cleared, so it queues a fresh pass instead of being
			// coalesced away.
			requestShellReflow(shell, trigger + "-install-immediate"); //$NON-NLS-1$
			/* Second pass after the first layout settles. */
			shell.getDisplay().asyncExec(() -> {
				if (!shell.isDisposed() && !strip.isDisposed()) {
					requestShellReflow(shell, "asyncExec-second-pass"); //$NON-NLS-1$
				}
			});
		}
	}

	/**
	 * Light deferred shell {@link Shell#layout(boolean, boolean)} only (no strip token rebuild).
	 * Coalesces: at most one queued reflow per shell. The queued work is skipped if it was superseded
	 * or the shell was disposed before the async callback runs.
	 */
	public static void requestShellReflow(final Shell shell, final String trigger) {
		if (shell.isDisposed()) {
			return;
		}
		// Any Runnable under the key means a reflow is already queued and will lay out the whole
		// shell, so this request adds nothing.
		if (shell.getData(DATA_REFLOW_TASK) instanceof Runnable) {
			logToolbarLifecycle("requestShellReflow", "coalesced (already queued) trigger=" + trigger); //$NON-NLS-1$
			return;
		}
		logToolbarLifecycle("requestShellReflow", "queue " + "trigger=" + trigger); //$NON-NLS-1$
		// A one-element array lets the lambda refer to itself for the identity check below.
		final Runnable reflow[] = new Runnable[1];
		reflow[0] = () -> {
			if (shell.isDisposed()) {
				return;
			}
			// If cancelCoalescedReflow cleared the key, or it now holds another runnable, this
			// queued instance is stale and does nothing.
			if (shell.getData(DATA_REFLOW_TASK) != reflow[0]) {
				return;
			}
			// Cleared before laying out, so requests raised during this layout queue a new pass
			// instead of being dropped as duplicates.
			shell.setData(DATA_REFLOW_TASK, null);
			if (shell.isDisposed()) {
				return;
			}
			final Composite strip = stripForShell(shell);
			logGeomPhase(trigger + "-before-shell.layout", shell, strip); //$NON-NLS-1$
			// Runs whichever wrapper layout installWhenShellRealized installed, together with all
			// descendants.
			shell.layout(true, true);
			logGeomPhase(trigger + "-after-shell.layout", shell, strip); //$NON-NLS-1$
		};
		shell.setData(DATA_REFLOW_TASK, reflow[0]);
		shell.getDisplay().asyncExec(reflow[0]);
	}

	/**
	 * Clearing the key makes the already queued runnable fail its identity check.
	 */
	private static void cancelCoalescedReflow(final Shell shell) {
		shell.setData(DATA_REFLOW_TASK, null);
	}

	/**
	 * Returns null before install, after the key is cleared, or if the stored value is not a
	 * Composite.
	 */
	private static Composite stripForShell(final Shell shell) {
		final Object stored = shell.getData(DATA_STRIP_WIDGET);
		return stored instanceof Composite ? (Composite) stored : null;
	}

	/**
	 * Geometry dump gate; the dump itself writes without checking DEBUG_GEOM.
	 */
	private static void logGeomPhase(final String phase, final Shell shell, final Composite strip) {
		if (!DEBUG_GEOM) {
			return;
		}
		logGeometry(phase, shell, strip);
	}

	/**
	 * {@link TrimmedPartLayout} that widens {@link #gutterTop} by the strip height so the part stack starts below the strip.
	 */
	private static final class ChromeTrimmedPartLayout extends TrimmedPartLayout {
		/**
		 * The wrapped original layout; its gutterTop is the base each pass adds to, so the
		 * reserved height never accumulates: base 0 and strip 54 gives 54 on every pass, not 54
		 * then 108.
		 */
		private final TrimmedPartLayout delegate;

		/**
		 * Gutters and trim slots are copied once by reference; later reassignments inside the
		 * delegate are not followed, except clientArea, which clearDisposedTrimSlots falls back
		 * to.
		 */
		ChromeTrimmedPartLayout(final Shell shell, final TrimmedPartLayout delegate) {
			super(shell);
			this.delegate = delegate;
			/* super(Shell) creates its own client area composite; dispose it and adopt the
			 * delegate's gutters, trim slots and client area. */
			if (clientArea != null && !clientArea.isDisposed()) {
				clientArea.dispose();
			}
			gutterBottom = delegate.gutterBottom;
			gutterLeft = delegate.gutterLeft;
			gutterTop = delegate.gutterTop;
			gutterRight = delegate.gutterRight;
			top = delegate.top;
			bottom = delegate.bottom;
			left = delegate.left;
			right = delegate.right;
			clientArea = delegate.clientArea;
		}

		/** Drops references to disposed trim holders before {@link TrimmedPartLayout} dereferences them. */
		private void clearDisposedTrimSlots() {
			// Nulling the slot makes TrimmedPartLayout see an empty slot instead of a disposed
			// widget.
			if (top != null && top.isDisposed()) {
				top = null;
			}
			if (bottom != null && bottom.isDisposed()) {
				bottom = null;
			}
			if (left != null && left.isDisposed()) {
				left = null;
			}
			if (right != null && right.isDisposed()) {
				right = null;
			}
			// Falls back to the delegate's client area when it is still live; otherwise null,
			// which makes layout skip the pass.
			if (clientArea != null && clientArea.isDisposed()) {
				final Composite replacement = delegate.clientArea;
				clientArea = replacement != null && !replacement.isDisposed() ? replacement : null;
			}
		}

		@Override
		public Composite getTrimComposite(final Composite parent, final int side) {
			// Cleans disposed slots first, because the superclass dereferences them.
			clearDisposedTrimSlots();
			return super.getTrimComposite(parent, side);
		}

		@Override
		protected void layout(final Composite composite, final boolean flushCache) {
			clearDisposedTrimSlots();
			if (clientArea == null || clientArea.isDisposed()) {
				logToolbarLifecycle("ChromeTrimmedPartLayout.layout", "skipped — clientArea disposed"); //$NON-NLS-1$
				return;
			}
			final Shell sh = (Shell) composite;
			/* Reserve the strip height in the top gutter before the native layout pass. */
			final Composite strip = stripForShell(sh);
			// Clamped to 1..STRIP_HEIGHT_CAP_PX: a reported 0 becomes 1 and 200 becomes 128; with
			// no live strip the gutter reverts to the delegate's value.
			final int stripHeight =
					strip != null && !strip.isDisposed()
							? Math.min(Math.max(1, resolveStripHeightPx(strip)), STRIP_HEIGHT_CAP_PX)
							: 0;
			gutterTop = delegate.gutterTop + stripHeight;
			try {
				// The superclass places trim and the part area inside the enlarged top gutter,
				// leaving a band of stripHeight pixels free at the top.
				super.layout(composite, flushCache);
			} catch (final SWTException e) {
				if (e.code == SWT.ERROR_WIDGET_DISPOSED) {
					/* Async layout ran after a widget was disposed. */
					logToolbarLifecycle("ChromeTrimmedPartLayout.layout", //$NON-NLS-1$
							"SWTException(WIDGET_DISPOSED) from super — async layout after disposal, ignoring"); //$NON-NLS-1$
					return;
				}
				// Only disposed-widget errors are swallowed; any other SWT error reaches the
				// caller.
				throw e;
			}
			// The band is now empty, so only the strip moves into it; body bounds are left to the
			// superclass.
			if (strip != null && !strip.isDisposed()) {
				positionStripOnly(sh, strip, "ChromeTrimmedPartLayout.after-super"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Wraps any shell layout that is not a TrimmedPartLayout: the original layout, read from shell
	 * data, runs first, then applyShellStripInsets moves the strip and body. With no saved layout,
	 * computeSize falls back to the client area size and layout only applies the insets.
	 */
	private static final class TrimDelegatingLayout extends Layout {
		@Override
		protected Point computeSize(
				final Composite composite,
				final int wHint,
				final int hHint,
				final boolean flushCache) {
			final Shell shell = (Shell) composite;
			final Layout delegate = delegateLayout(shell);
			if (delegate != null) {
				// The delegate's preferred size is returned as is; the strip height is not added
				// to it.
				return invokeDelegateComputeSize(delegate, composite, wHint, hHint, flushCache);
			}
			final Rectangle ca = shell.getClientArea();
			// SWT.DEFAULT hints take the client area size, so a client area 800 wide with wHint
			// DEFAULT yields 800; negative results clamp to 0.
			final int w = wHint == SWT.DEFAULT ? ca.width : wHint;
			final int h = hHint == SWT.DEFAULT ? ca.height : hHint;
			return new Point(Math.max(0, w), Math.max(0, h));
		}

		@Override
		protected void layout(final Composite composite, final boolean flushCache) {
			final Shell shell = (Shell) composite;
			final Layout delegate = delegateLayout(shell);
			if (delegate != null) {
				// Reflection is needed because Layout.layout is protected, and Java does not let
				// one Layout subclass call that member on another subclass's instance from outside
				// SWT's package.
				invokeDelegateLayout(delegate, composite, flushCache);
			}
			final Composite strip = stripForShell(shell);
			if (strip != null && !strip.isDisposed()) {
				// The insets are applied after the delegate on every pass, so they start from the
				// delegate's freshly computed bounds.
				applyShellStripInsets(shell, strip, "TrimDelegatingLayout.after-delegate"); //$NON-NLS-1$
			}
		}

		private static Layout delegateLayout(final Shell shell) {
			final Object stored = shell.getData(DATA_ORIGINAL_SHELL_LAYOUT);
			return stored instanceof Layout ? (Layout) stored : null;
		}
	}

	/**
	 * Resolved once in the static initializer and reused for every delegated call.
	 */
	private static final java.lang.reflect.Method SWT_LAYOUT_LAYOUT;
	private static final java.lang.reflect.Method SWT_LAYOUT_COMPUTE_SIZE;

	static {
		// Any reflective lookup failure becomes ExceptionInInitializerError, so the whole class
		// fails to load instead of failing later during layout.
		try {
			SWT_LAYOUT_LAYOUT = Layout.class.getDeclaredMethod(
					"layout", Composite.class, boolean.class); //$NON-NLS-1$
			SWT_LAYOUT_LAYOUT.setAccessible(true);
			SWT_LAYOUT_COMPUTE_SIZE = Layout.class.getDeclaredMethod(
					"computeSize", Composite.class, int.class, int.class, boolean.class); //$NON-NLS-1$
			SWT_LAYOUT_COMPUTE_SIZE.setAccessible(true);
		} catch (final ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Unwraps InvocationTargetException so the delegate's RuntimeException or Error, an
	 * SWTException for example, reaches the caller unchanged; checked causes are wrapped in
	 * IllegalStateException.
	 */
	private static void invokeDelegateLayout(
			final Layout delegate,
			final Composite composite,
			final boolean flushCache) {
		try {
			SWT_LAYOUT_LAYOUT.invoke(delegate, composite, flushCache);
		} catch (final java.lang.reflect.InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(e);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same unwrapping rules as invokeDelegateLayout, returning the delegate's Point.
	 */
	private static Point invokeDelegateComputeSize(
			final Layout delegate,
			final Composite composite,
			final int wHint,
			final int hHint,
			final boolean flushCache) {
		try {
			return (Point) SWT_LAYOUT_COMPUTE_SIZE.invoke(
					delegate, composite, wHint, hHint, flushCache);
		} catch (final java.lang.reflect.InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(e);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Repositions the strip and pushes the part stack / multi-root bands down by the current strip height.
	 * Called from {@link TrimDelegatingLayout} after the saved delegate {@link Layout} runs.
	 */
	static void applyShellStripInsets(final Shell shell, final Composite strip, final String trigger) {
		if (shell.isDisposed() || strip.isDisposed()) {
			return;
		}
		logToolbarLifecycle("applyShellStripInsets", "trigger=" + trigger); //$NON-NLS-1$
		final IWorkbenchWindow window = (IWorkbenchWindow) shell.getData(DATA_WORKBENCH_WINDOW);
		final Control status = resolveStatusControl(window);
		logGeomPhase(trigger + "-apply-enter", shell, strip); //$NON-NLS-1$
		final Rectangle ca = shell.getClientArea();
		// Same 1..128 clamp as ChromeTrimmedPartLayout, so both layout paths reserve the same
		// height for a given strip.
		final int stripHeight = Math.min(Math.max(1, resolveStripHeightPx(strip)), STRIP_HEIGHT_CAP_PX);
		if (DEBUG_GEOM) {
			logPrePostCustomInsets(trigger + " BEFORE_CUSTOM", shell, strip, status); //$NON-NLS-1$
		}
		final Rectangle stripTarget = new Rectangle(ca.x, ca.y, ca.width, stripHeight);
		logGeomLine(trigger + " strip.setBounds before " + stripTarget); //$NON-NLS-1$
		// Remembered so the strip's contents are re-laid out at the end only when its bounds
		// actually moved.
		final boolean stripBoundsChanged = setBoundsIfDifferent(strip, stripTarget);
		logGeomLine(trigger + " strip.setBounds after  " + strip.getBounds()); //$NON-NLS-1$
		final Control body = (Control) shell.getData(DATA_CONTENT_ROOT);
		final Object multiObj = shell.getData(DATA_BODY_BASELINE);
		// Multi-root mode: every recorded control is handled on its own, using its current bounds
		// rather than the stored baseline rectangles.
		if (multiObj instanceof Map<?, ?> rawMap && !rawMap.isEmpty()) {
			@SuppressWarnings("unchecked")
			final Map<Control, Rectangle> bl = (Map<Control, Rectangle>) rawMap;
			final List<Control> controls = new ArrayList<>(bl.keySet());
			controls.removeIf(Control::isDisposed);
			// Sorted top to bottom by current y; each control is still judged by its own position.
			controls.sort(Comparator.comparingInt(c -> c.getBounds().y));
			for (final Control c : controls) {
				if (c == strip || c == status) {
					continue;
				}
				final Rectangle b = c.getBounds();
				if (isLikelyBottomTrimBand(ca, b)) {
					logGeomLine(trigger + " multi skip bottom-trim " + c.getClass().getSimpleName() + " " + b); //$NON-NLS-1$
					continue;
				}
				// More than 2 px below the client top counts as already clear of the strip; only
				// the height is stretched to the client bottom. With client area (0,0,800,600), a
				// control at y=54 gets height 546.
				if (b.y > ca.y + TOP_CLIENT_SLOP_PX) {
					final int expectedH = Math.max(0, ca.y + ca.height - b.y);
					final Rectangle target = new Rectangle(b.x, b.y, b.width, expectedH);
					logGeomLine( //$NON-NLS-1$
							trigger
									+ " multi height-sync "
									+ c.getClass().getSimpleName()
									+ " "
									+ b);
					setBoundsIfDifferent(c, target);
					continue;
				}
				// Shifts the control down by the strip and shrinks it by the same amount:
				// (0,0,800,600) with a strip of 54 becomes (0,54,800,546); the height floors at 0
				// for controls shorter than the strip.
				final int nh = Math.max(0, b.height - stripHeight);
				final Rectangle next =
						new Rectangle(b.x, b.y + stripHeight, b.width, nh);
				logGeomLine(trigger + " multi setBounds BEFORE " + c.getClass().getSimpleName() + " " + b); //$NON-NLS-1$
				setBoundsIfDifferent(c, next);
				logGeomLine(trigger + " multi setBounds AFTER  " + c.getClass().getSimpleName() + " " + c.getBounds()); //$NON-NLS-1$
			}
			// No single expected page rectangle exists in multi-root mode.
			shell.setData(DATA_EXPECTED_PAGE_BOUNDS, null);
		} else {
			// Single-root mode with no live content root: nothing to move, and the strip's
			// contents are not re-laid out.
			if (body == null || body.isDisposed()) {
				return;
			}
			final Rectangle b = body.getBounds();
			// A control that looks like bottom trim is left alone and the stored expected bounds
			// are not updated.
			if (isLikelyBottomTrimBand(ca, b)) {
				logGeomLine(trigger + " page skip (looks like bottom trim not main body) " + b); //$NON-NLS-1$
			} else if (b.y > ca.y + TOP_CLIENT_SLOP_PX) {
				/* Body already sits below the client top: only stretch it to the client bottom. */
				final int expectedH = Math.max(0, ca.y + ca.height - b.y);
				final Rectangle target =
						new Rectangle(b.x, b.y, b.width, expectedH);
				logGeomLine( //$NON-NLS-1$
						trigger + " page height-sync BEFORE " + body.getClass().getSimpleName() + " " + b);
				setBoundsIfDifferent(body, target);
				logGeomLine( //$NON-NLS-1$
						trigger + " page height-sync AFTER  " + body.getClass().getSimpleName() + " " + body.getBounds());
				shell.setData(DATA_EXPECTED_PAGE_BOUNDS, target);
			} else {
				// Same shift as in multi-root mode: (0,0,800,600) with a 54 px strip becomes
				// (0,54,800,546).
				final Rectangle expected =
						new Rectangle(b.x, b.y + stripHeight, b.width, Math.max(0, b.height - stripHeight));
				logGeomLine(trigger + " page setBounds BEFORE " + body.getClass().getSimpleName() + " " + b); //$NON-NLS-1$
				setBoundsIfDifferent(body, expected);
				logGeomLine(trigger + " page setBounds AFTER  " + body.getClass().getSimpleName() + " " + body.getBounds()); //$NON-NLS-1$
				shell.setData(DATA_EXPECTED_PAGE_BOUNDS, expected);
			}
		}
		if (DEBUG_GEOM) {
			logPrePostCustomInsets(trigger + " AFTER_CUSTOM", shell, strip, status); //$NON-NLS-1$
		}
		// Re-laying out and recoloring the strip only on a real bounds change keeps passes with
		// unchanged geometry cheap.
		if (stripBoundsChanged) {
			strip.layout(true, true);
			AppWindowToolbar.refreshThemeStripColors(strip);
			AppWindowToolbar.logToolbarGeometry("stripAfterShellLayout", shell, strip); //$NON-NLS-1$
			AppWindowToolbar.applySpringLayout(strip);
		}
		logGeomPhase(trigger + "-apply-exit", shell, strip); //$NON-NLS-1$
	}

	/**
	 * Re-seats the strip at the top of the client area without changing body bounds.
	 */
	static void positionStripOnly(final Shell shell, final Composite strip, final String trigger) {
		if (shell.isDisposed() || strip == null || strip.isDisposed()) {
			return;
		}
		logToolbarLifecycle("positionStripOnly", "trigger=" + trigger); //$NON-NLS-1$
		final Rectangle ca = shell.getClientArea();
		// Same 1..128 clamp as the other paths, so the strip fills exactly the gutter that
		// ChromeTrimmedPartLayout reserved.
		final int stripHeight = Math.min(Math.max(1, resolveStripHeightPx(strip)), STRIP_HEIGHT_CAP_PX);
		final Rectangle stripTarget = new Rectangle(ca.x, ca.y, ca.width, stripHeight);
		logGeomLine(trigger + " strip.setBounds before " + stripTarget); //$NON-NLS-1$
		final boolean stripBoundsChanged = setBoundsIfDifferent(strip, stripTarget);
		logGeomLine(trigger + " strip.setBounds after  " + strip.getBounds()); //$NON-NLS-1$
		// Child layout, theme colors and spring layout are refreshed only when the strip's bounds
		// moved.
		if (stripBoundsChanged) {
			strip.layout(true, true);
			AppWindowToolbar.refreshThemeStripColors(strip);
			AppWindowToolbar.logToolbarGeometry("stripAfterShellLayout", shell, strip); //$NON-NLS-1$
			AppWindowToolbar.applySpringLayout(strip);
		}
	}

	/**
	 * Returns true only when setBounds was called; a null or disposed control, or equal x, y,
	 * width and height, returns false with no widget call.
	 */
	private static boolean setBoundsIfDifferent(final Control control, final Rectangle target) {
		if (control == null || control.isDisposed()) {
			return false;
		}
		final Rectangle current = control.getBounds();
		if (current.x == target.x
				&& current.y == target.y
				&& current.width == target.width
				&& current.height == target.height) {
			return false;
		}
		control.setBounds(target);
		return true;
	}

	/**
	 * Dumps client area, strip, status line, content root, expected bounds and direct children; it
	 * writes whenever called, and its only caller checks DEBUG_GEOM first.
	 */
	private static void logGeometry(final String phase, final Shell shell, final Composite strip) {
		System.err.println(GEOM_PREFIX + "=== " + phase + " ==="); //$NON-NLS-1$
		final Rectangle ca = shell.getClientArea();
		System.err.println(GEOM_PREFIX + "shell clientArea=" + ca); //$NON-NLS-1$
		if (strip != null && !strip.isDisposed()) {
			System.err.println(GEOM_PREFIX + "strip bounds=" + strip.getBounds() //$NON-NLS-1$
					+ " visible=" + strip.isVisible()); //$NON-NLS-1$
		} else {
			System.err.println(GEOM_PREFIX + "strip (null or disposed)"); //$NON-NLS-1$
		}
		final IWorkbenchWindow win = (IWorkbenchWindow) shell.getData(DATA_WORKBENCH_WINDOW);
		final Control status = resolveStatusControl(win);
		if (status != null && !status.isDisposed()) {
			System.err.println( //$NON-NLS-1$
					GEOM_PREFIX + "status bounds(shell coords)=" + controlBoundsInShell(shell, status)); //$NON-NLS-1$
			System.err.println( //$NON-NLS-1$
					GEOM_PREFIX + "status bounds(control local)=" + status.getBounds()); //$NON-NLS-1$
			System.err.println(GEOM_PREFIX + "status toDisplay(0,0)=" + status.toDisplay(0, 0)); //$NON-NLS-1$
			logParentChain(GEOM_PREFIX + "status parent chain", status); //$NON-NLS-1$
		} else {
			System.err.println( //$NON-NLS-1$
					GEOM_PREFIX + "status control (null or unresolved)"); //$NON-NLS-1$
		}
		// Null in multi-root mode, which the else branch reports.
		final Control page = (Control) shell.getData(DATA_CONTENT_ROOT);
		if (page != null && !page.isDisposed()) {
			System.err.println(GEOM_PREFIX + "page bounds=" + page.getBounds()); //$NON-NLS-1$
			logParentChain(GEOM_PREFIX + "page parent chain", page); //$NON-NLS-1$
		} else {
			System.err.println( //$NON-NLS-1$
					GEOM_PREFIX + "page (null or multi baseline mode)"); //$NON-NLS-1$
		}
		final Object expectedBounds = shell.getData(DATA_EXPECTED_PAGE_BOUNDS);
		if (expectedBounds instanceof Rectangle rect) {
			System.err.println(GEOM_PREFIX + "stored expected page bounds=" + rect); //$NON-NLS-1$
		}
		logDirectShellChildren(shell);
	}

	private static void logGeomLine(final String line) {
		if (DEBUG_GEOM) {
			System.err.println(GEOM_PREFIX + line);
		}
	}

	/**
	 * Walks from the control up through its parents and stops at the first Shell, so the chain
	 * ends at the window.
	 */
	private static void logParentChain(final String prefix, final Control c) {
		if (!DEBUG_GEOM) {
			return;
		}
		final StringBuilder sb = new StringBuilder(prefix + ": "); //$NON-NLS-1$
		Control p = c;
		while (p != null) {
			// A separator is needed only once something follows the "prefix: " head, whose length
			// is the prefix plus two characters.
			if (sb.length() > prefix.length() + 2) {
				sb.append(" <- "); //$NON-NLS-1$
			}
			sb.append(p.getClass().getSimpleName())
					.append(" bounds=") //$NON-NLS-1$
					.append(p.getBounds());
			if (p instanceof Shell) {
				break;
			}
			p = p.getParent();
		}
		System.err.println(sb.toString());
	}

	private static void logDirectShellChildren(final Shell shell) {
		if (!DEBUG_GEOM) {
			return;
		}
		System.err.println( //$NON-NLS-1$
				GEOM_PREFIX + "direct shell children (" + shell.getChildren().length + "):"); //$NON-NLS-1$
		for (Control c : shell.getChildren()) {
			final Object layoutData = c.getLayoutData();
			System.err.println( //$NON-NLS-1$
					GEOM_PREFIX + "  " //$NON-NLS-1$
							+ c.getClass().getSimpleName() //$NON-NLS-1$
							+ " bounds=" + c.getBounds() //$NON-NLS-1$
							+ " visible=" + c.isVisible() //$NON-NLS-1$
							+ " layoutData=" //$NON-NLS-1$
							+ (layoutData == null ? "null" : layoutData.getClass().getSimpleName())); //$NON-NLS-1$
		}
	}

	/**
	 * Reaches the status line control by reflection through public no-arg getActionBars,
	 * getStatusLineManager and getControl; a missing method, a null step, a non-Control result or
	 * any exception returns null, and then the status line is not excluded.
	 */
	private static Control resolveStatusControl(final IWorkbenchWindow window) {
		if (window == null) {
			return null;
		}
		try {
			final Object actionBars = invokeNoArg(window, "getActionBars"); //$NON-NLS-1$
			if (actionBars == null) {
				return null;
			}
			final Object manager = invokeNoArg(actionBars, "getStatusLineManager"); //$NON-NLS-1$
			if (manager == null) {
				return null;
			}
			final Object control = invokeNoArg(manager, "getControl"); //$NON-NLS-1$
			return control instanceof Control c ? c : null;
		} catch (final Exception e) {
			return null;
		}
	}

	private static Object invokeNoArg(final Object receiver, final String methodName)
			throws Exception {
		// getMethod finds only public methods, including inherited ones.
		final java.lang.reflect.Method method = receiver.getClass().getMethod(methodName);
		return method.invoke(receiver);
	}

	/**
	 * Maps the control's top-left corner through display coordinates into the shell's coordinate
	 * space and keeps the width and height from getBounds; a disposed shell or control gives an
	 * empty rectangle.
	 */
	private static Rectangle controlBoundsInShell(final Shell shell, final Control control) {
		if (shell.isDisposed() || control.isDisposed()) {
			return new Rectangle(0, 0, 0, 0);
		}
		final Rectangle r = control.getBounds();
		final org.eclipse.swt.graphics.Point topLeftDisplay = control.toDisplay(0, 0);
		final org.eclipse.swt.graphics.Point inShell = shell.toControl(topLeftDisplay);
		return new Rectangle(inShell.x, inShell.y, r.width, r.height);
	}

	/** Short, wide bands flush with the client bottom are treated as bottom trim and left alone. */
	private static boolean isLikelyBottomTrimBand(final Rectangle clientArea, final Rectangle b) {
		if (b.height <= 0 || b.width <= 0) {
			return false;
		}
		final int clientBottom = clientArea.y + clientArea.height;
		// For client area (0,0,800,600), a band (0,570,800,30) is bottom trim: height 30 is at
		// most 200, width 800 is at least 100, and its bottom at 600 is within 12 px of the client
		// bottom.
		final int edgeTol = 12;
		/* Taller than a third of the client area: a main body, not a trim band. */
		if (b.height > clientArea.height / 3) {
			return false;
		}
		// Narrower than one eighth of the client width, and never less than 32 px, means the
		// control is not a full-width band.
		if (b.width < Math.max(32, clientArea.width / 8)) {
			return false;
		}
		if (Math.abs(clientBottom - (b.y + b.height)) <= edgeTol) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the height reported by the owned toolbar canvas when the strip carries owned
	 * handles, else the 54 px default; every caller clamps the result to 1..STRIP_HEIGHT_CAP_PX.
	 */
	private static int resolveStripHeightPx(final Composite strip) {
		if (strip == null || strip.isDisposed()) {
			return TOOLBAR_STRIP_HEIGHT_PX;
		}
		final Object handles = strip.getData("tb.AppWindowToolbar.handles"); //$NON-NLS-1$
		if (handles instanceof OwnedChromeToolbarRow.OwnedToolbarHandles) {
			final OwnedChromeToolbarRow.OwnedToolbarHandles owned =
					(OwnedChromeToolbarRow.OwnedToolbarHandles) handles;
			return owned.canvas().transientStripHeightPx();
		}
		return TOOLBAR_STRIP_HEIGHT_PX;
	}

	/**
	 * Gated by -Ddw.debugToolbarLifecycle=true, which is read once at class initialization.
	 */
	static void logToolbarLifecycle(final String phase, final String detail) {
		if (DEBUG_TOOLBAR_LIFECYCLE) {
			System.err.println(LIFECYCLE_PREFIX + phase + " — " + detail); //$NON-NLS-1$
		}
	}

	/**
	 * Compact before/after snapshot that applyShellStripInsets writes around its custom insets
	 * when geometry debugging is on.
	 */
	private static void logPrePostCustomInsets(
			final String tag, final Shell shell, final Composite strip, final Control status) {
		if (!DEBUG_GEOM) {
			return;
		}
		System.err.println(GEOM_PREFIX + tag + " shellClient=" + shell.getClientArea()); //$NON-NLS-1$
		if (status != null && !status.isDisposed()) {
			System.err.println( //$NON-NLS-1$
					GEOM_PREFIX + tag + " statusBounds=" + status.getBounds()); //$NON-NLS-1$
		} else {
			System.err.println(GEOM_PREFIX + tag + " statusBounds=(null)"); //$NON-NLS-1$
		}
		final Control page = (Control) shell.getData(DATA_CONTENT_ROOT);
		if (page != null && !page.isDisposed()) {
			System.err.println(GEOM_PREFIX + tag + " pageBounds=" + page.getBounds()); //$NON-NLS-1$
		}
		if (strip != null && !strip.isDisposed()) {
			System.err.println(GEOM_PREFIX + tag + " stripBounds=" + strip.getBounds()); //$NON-NLS-1$
		}
	}
}
