/*
 * Keeps the newest location fix reported by the GPS and network providers. enableMyLocation
 * registers this object as the listener of each provider that is enabled at that moment, and
 * disableMyLocation unregisters it from all of them. onLocationChanged stores each fix under the
 * object's lock and runs one of the two runnable lists, so the runnables should be added before
 * enableMyLocation. Callers read the stored fix through getMyLocation.
 */
package com.renbevia.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for location fixes while enabled and keeps the newest one. The runnables given to
 * runOnFirstFix run on the first fix, those given to runOnLocationUpdate on each later one.
 */
public class GPSLocation implements LocationListener {

	private LocationManager locationManager;
	private Location myLocation = null;
	private List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private List<Runnable> updateRunnables = new ArrayList<Runnable>();

	public GPSLocation(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized Location getMyLocation() {
		return myLocation;
	}

	public void enableMyLocation() {
		// Only providers enabled at this call are registered. onProviderEnabled does nothing, so a
		// provider switched on later is not picked up until enableMyLocation runs again.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				// Zero minimum time and distance ask for every fix the provider produces. Both
				// providers feed this one listener, so the newest fix from either replaces the
				// stored one.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public void runOnFirstFix(Runnable runnable) {
		firstFixRunnables.add(runnable);
	}

	public void runOnLocationUpdate(Runnable runnable) {
		updateRunnables.add(runnable);
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean firstFix;
		synchronized (this) {
			// The null check and the store happen under one lock, so only one delivered fix counts
			// as the first. For example, a network fix followed by a GPS fix runs the first-fix
			// list, then the update list.
			firstFix = (null == myLocation);
			myLocation = location;
		}
		// The runnables run outside the lock, on the thread that delivers the fixes.
		for (Runnable runnable : firstFix ? firstFixRunnables : updateRunnables) {
			runnable.run();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
