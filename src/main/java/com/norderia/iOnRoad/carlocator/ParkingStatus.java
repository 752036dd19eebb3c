/*
 * Loading returns AllOK through NoSnapshotAndLocation; saving returns AllOK, SDNotMounted,
 * DataCurrupted and the last four values.
 */
package com.norderia.iOnRoad.carlocator;

/**
 * Outcome of loading or saving a parking record. The names are sent as they are spelled in the
 * matching TrackingLabels.
 */
public enum ParkingStatus
{
	AllOK,
	SDNotMounted,
	NoData,
	DataCurrupted,
	NoSnapshot,
	NoLocation,
	NoSnapshotAndLocation,
	FolderCreationFailed,
	ErrorSavingSnapshot,
	ErrorSavingData,
	Exception
}
