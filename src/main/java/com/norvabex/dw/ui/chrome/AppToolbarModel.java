package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IAction;

/**
 * Immutable descriptor for the chrome strip (left, center, right clusters). Icons and actions are
 * supplied by the caller through the {@link Builder} and the factory methods below.
 */
public final class AppToolbarModel {

	private final List<AppToolbarNode> left;
	private final List<AppToolbarNode> center;
	private final List<AppToolbarNode> right;

	private AppToolbarModel(List<AppToolbarNode> left, List<AppToolbarNode> center, List<AppToolbarNode> right) {
		this.left = left;
		this.center = center;
		this.right = right;
	}

	public List<AppToolbarNode> left() {
		return left;
	}

	public List<AppToolbarNode> center() {
		return center;
	}

	public List<AppToolbarNode> right() {
		return right;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Convenience factory for the builder DSL: always visible. */
	public static AppToolbarActionItem action(IAction action) {
		return new AppToolbarActionItem(action, null);
	}

	/** Convenience factory: conditional visibility. */
	public static AppToolbarActionItem action(IAction action, BooleanSupplier visibleWhen) {
		return new AppToolbarActionItem(action, visibleWhen);
	}

	/** Convenience factory for the builder DSL (vertical divider). */
	public static AppToolbarDivider divider() {
		return AppToolbarDivider.shared();
	}

	/** Convenience factory for the builder DSL (inert gap). */
	public static AppToolbarGap gap(int widthPx) {
		return new AppToolbarGap(widthPx);
	}

	/** Segmented-button convenience factory: always visible. */
	public static AppToolbarSegmentedDropdown segmentedDropdown(IAction primary, IDropdownPresenter menu) {
		return segmentedDropdown(primary, menu, null);
	}

	/** Segmented-button convenience factory: conditional visibility. */
	public static AppToolbarSegmentedDropdown segmentedDropdown(IAction primary, IDropdownPresenter menu,
			BooleanSupplier visibleWhen) {
		return new AppToolbarSegmentedDropdown(primary, menu, visibleWhen);
	}

	/** Unified icon-dropdown convenience factory: always visible. */
	public static AppToolbarUnifiedDropdown unifiedDropdown(IAction action, IDropdownPresenter menu) {
		return unifiedDropdown(action, menu, null);
	}

	/** Unified icon-dropdown convenience factory: conditional visibility. */
	public static AppToolbarUnifiedDropdown unifiedDropdown(IAction action, IDropdownPresenter menu,
			BooleanSupplier visibleWhen) {
		return new AppToolbarUnifiedDropdown(action, menu, visibleWhen);
	}

	public static final class Builder {
		private final List<AppToolbarNode> left = new ArrayList<>();
		private final List<AppToolbarNode> center = new ArrayList<>();
		private final List<AppToolbarNode> right = new ArrayList<>();

		public Builder left(AppToolbarNode... nodes) {
			Collections.addAll(left, nodes);
			return this;
		}

		public Builder center(AppToolbarNode... nodes) {
			Collections.addAll(center, nodes);
			return this;
		}

		public Builder right(AppToolbarNode... nodes) {
			Collections.addAll(right, nodes);
			return this;
		}

		public AppToolbarModel build() {
			return new AppToolbarModel(List.copyOf(left), List.copyOf(center), List.copyOf(right));
		}
	}
}
