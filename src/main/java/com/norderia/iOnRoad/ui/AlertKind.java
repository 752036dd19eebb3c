/*
 * Kinds of full screen alert: two crash levels and two lane departure sides.
 */
package com.norderia.iOnRoad.ui;

/**
 * The full screen alert AlertActivity shows: a red or yellow crash alert, or a lane departure to
 * the right or to the left.
 */
public enum AlertKind {
	RedCrashAlert,
	YellowCrashAlert,
	LDWRightAlert,
	LDWLeftAlert
}
