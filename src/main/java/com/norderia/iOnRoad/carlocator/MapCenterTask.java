/*
 * Centers the map on the overlay's current location, then posts a MapCenterPostTask that receives
 * this task.
 */
package com.norderia.iOnRoad.carlocator;

final class MapCenterTask implements Runnable
{
	final SaveParkingActivity activity;

	MapCenterTask(SaveParkingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.mapView.getController().setCenter(activity.myLocationOverlay.getMyLocation());
		activity.mapView.post(new MapCenterPostTask(this));
	}
}
