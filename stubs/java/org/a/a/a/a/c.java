/*
 * Stand-in for the weather feed library's weather set, which cannot be had here (see a.java). It
 * holds what the handler read; only the current condition is kept.
 */
package org.a.a.a.a;

public final class c {
	b current;

	/** The current condition, or null when the reply held no <current_conditions>. */
	public final b a() {
		return current;
	}
}
