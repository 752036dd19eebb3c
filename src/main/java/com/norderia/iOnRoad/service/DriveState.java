/*
 * States that StatusNotifier.showState maps to notification texts.
 */
package com.norderia.iOnRoad.service;

/**
 * The drive state shown by the service's notification.
 */
public enum DriveState {
	Idle,
	Detecting_Drive,
	Active,
	No_GPS
}
