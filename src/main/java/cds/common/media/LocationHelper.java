package cds.common.media;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
	private LocationManager locationManager;

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known location among the providers (enabled ones only if asked), or null.
	 * Callers check the location permission first.
	 */
	public Location getLastLocation(boolean enabledOnly) {
		Location newest = null;
		for (String provider : locationManager.getProviders(enabledOnly)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
