/*
 * Exposes one int resource id constant, fixed once in a static initializer.
 */
package com.norderia.iOnRoad;

public final class ResourceIdsPrimary
{
	public static final int primaryResId;

	static {
		primaryResId = 2131558400;
	}
}
