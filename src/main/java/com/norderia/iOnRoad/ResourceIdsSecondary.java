/*
 * Republishes R.style.ParkingNameDialogTheme as a constant copied at class load.
 */
package com.norderia.iOnRoad;

public final class ResourceIdsSecondary
{
	public static final int parkingDialogTheme;

	static {
		parkingDialogTheme = R.style.ParkingNameDialogTheme;
	}
}
