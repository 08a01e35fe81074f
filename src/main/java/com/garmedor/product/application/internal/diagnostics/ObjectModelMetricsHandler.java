package com.garmedor.product.application.internal.diagnostics;

import com.garmedor.diagnostics.ObjectModelLog;
import com.garmedor.diagnostics.ObjectModelMetrics;
import com.garmedor.diagnostics.ObjectModelMetricsCollector;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the Object Model Metrics command.
 *
 * <p>Collects {@link ObjectModelMetrics} from all open comparisons, logs them,
 * and shows a summary dialog.
 *
 * <p>When OM diagnostics are disabled the handler returns immediately with an
 * informational dialog.
 */
public final class ObjectModelMetricsHandler extends AbstractHandler {

	public static final String COMMAND_ID = "com.garmedor.om.metrics.collect";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		if (!ObjectModelLog.isEnabled()) {
			MessageDialog.openInformation(
					HandlerUtil.getActiveShell(event),
					"Object Model Metrics",
					"Object Model diagnostics are disabled.\n\n"
							+ "Restart with -Dcom.garmedor.om.metrics=true to enable them.");
			return null;
		}

		List<ObjectModelMetrics> allMetrics = ObjectModelMetricsCollector.collectAllOpen();

		if (allMetrics.isEmpty()) {
			MessageDialog.openInformation(
					HandlerUtil.getActiveShell(event),
					"Object Model Metrics",
					"No open comparisons found.");
			return null;
		}

		// Build dialog message
		StringBuilder sb = new StringBuilder();
		sb.append("Object Model Metrics — ").append(allMetrics.size()).append(" open comparison(s)\n");

		IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
		for (int i = 0; i < allMetrics.size(); i++) {
			ObjectModelMetrics m = allMetrics.get(i);
			String tag = resolveTag(activeEditor, i);
			sb.append(m.toLogString(tag));
			ObjectModelLog.log(tag, m);
		}

		String report = sb.toString();
		MessageDialog.openInformation(
				HandlerUtil.getActiveShell(event),
				"Object Model Metrics",
				report);

		return null;
	}

	// ── Static utility: collect for a single IDeltaDoc ────────────────────────

	/**
	 * Collects metrics for a single {@link IDeltaDoc}, logs them under the
	 * document's display name (or {@code "doc"}), and returns them.
	 *
	 * @param doc DeltaDoc to collect metrics from; must not be {@code null}
	 * @return collected metrics
	 */
	public static ObjectModelMetrics collectAndLog(IDeltaDoc doc) {
		ObjectModelMetrics m = ObjectModelMetricsCollector.collect(doc);
		String name = doc.displayName() != null ? doc.displayName() : "doc";
		ObjectModelLog.log(name, m);
		return m;
	}

	// ── Helpers ────────────────────────────────────────────────────────────────

	private static String resolveTag(IEditorPart activeEditor, int index) {
		// If there is an active editor, the first comparison is tagged with its title.
		// Otherwise use a generic index.
		if (activeEditor != null && index == 0) {
			return activeEditor.getTitle();
		}
		return "comparison-" + (index + 1);
	}
}
