/*
 * Alert and distance categories that DetectorCallbacks.onAlert receives with the detector state.
 */
package com.norderia.iOnRoad.service;

public enum AlertType {
   None,
   RedAlert,
   YellowAlert,
   LDWAlert,
   RedDist,
   YellowDist,
   GreenDist,
   NoDist
}
