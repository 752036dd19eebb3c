/*
 * Marks the save parking screen as centred and swaps in the centred marker, through the activity
 * that MapCenterTask holds.
 */
package com.norderia.iOnRoad.carlocator;

import com.norderia.iOnRoad.DrawableIds;

final class MapCenterPostTask implements Runnable
{
	/**
	 * The task's activity field is the SaveParkingActivity whose fields this writes.
	 */
	final MapCenterTask	task;

	MapCenterPostTask(MapCenterTask task)
	{
		this.task = task;
	}

	@Override
	public final void run()
	{
		// Runs on the map view's thread once the map is centred on my location: the marker at the
		// centre now stands for the spot that will be saved.
		task.activity.mapCentered = true;
		task.activity.parkingMarker.setImageResource(DrawableIds.parkingIconCentered);
	}
}
