/*
 * Runs once when the workbench starts and, only if the object model log is enabled, registers four
 * metrics source singletons with the shared collector.
 */
package com.garmedor.product.application.internal.diagnostics;

import com.garmedor.bin.diagnostics.BinaryObjectModelMetricsSource;
import com.garmedor.diagnostics.ObjectModelLog;
import com.garmedor.diagnostics.ObjectModelMetricsCollector;
import com.garmedor.diagnostics.StructureObjectModelMetricsSource;
import com.garmedor.diagnostics.TextObjectModelMetricsSource;
import com.garmedor.image.diagnostics.ImageObjectModelMetricsSource;

import org.eclipse.ui.IStartup;

/**
 * Registers the text, structure, binary and image object model metrics sources
 * on UI startup when OM diagnostics are enabled.
 */
public final class ObjectModelDiagnosticsStartup implements IStartup {

	/**
	 * The workbench calls earlyStartup on a background thread rather than the UI thread, so this
	 * method must not touch UI objects.
	 */
	@Override
	public void earlyStartup() {

		// Returning here leaves none of the four sources registered.
		if (!ObjectModelLog.isEnabled()) return;

		ObjectModelMetricsCollector.register(
				TextObjectModelMetricsSource.INSTANCE);

		ObjectModelMetricsCollector.register(
				StructureObjectModelMetricsSource.INSTANCE);

		ObjectModelMetricsCollector.register(
				BinaryObjectModelMetricsSource.INSTANCE);

		ObjectModelMetricsCollector.register(
				ImageObjectModelMetricsSource.INSTANCE);
	}
}
