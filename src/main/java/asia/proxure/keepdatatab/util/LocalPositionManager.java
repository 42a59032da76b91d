package asia.proxure.keepdatatab.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 現在地取得クラス
 *
 * locationStatus: -1 = not known yet, 0 = latitude/longitude hold the position, 1 = location
 * services are off, 2 = the user chose to save without a position (set by the caller).
 */
public class LocalPositionManager {

	public static int locationStatus = -1;
	public static double latitude = 0;
	public static double longitude = 0;

	private LocationManager mLocationManager;

	public LocalPositionManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes the last known position of the GPS or network provider. Without one, asks the first
	 * enabled provider for a single update and leaves the status at -1 until it arrives. Sets 1
	 * at once when both providers are off.
	 */
	public void getLocation() {
		locationStatus = -1;
		String provider = null;
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		if (provider == null) {
			locationStatus = 1;
			return;
		}
		try {
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null) {
				setLocation(last);
			} else {
				mLocationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			locationStatus = 1;
		}
	}

	private static void setLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		locationStatus = 0;
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			setLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};
}
