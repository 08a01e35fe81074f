package com.garmedor;

import com.garmedor.script.Role;

/**
 * One difference: the lines [start, end) it covers on each side (ref is null in a two-way comparison);
 * a conflict when both sides changed the same ancestor lines.
 */
public record Delta(Range ref, Range one, Range two, boolean conflict) {

	public record Range(int start, int end) {
		public int size() {
			return end - start;
		}
	}

	public Range range(Role role) {
		return switch (role) {
		case REF -> ref;
		case ONE -> one;
		case TWO -> two;
		};
	}
}
