/* Stand-in for the Baidu location SDK (not served by any registry): LocationClient.
 * start() reports, posted on the main thread, to every registered listener a BDLocation made from Android's
 * LocationManager last known location (GPS provider first when setOpenGps(true), then the network provider), with city,
 * province and address taken from android.location.Geocoder (Address.getLocality(), getAdminArea(), getAddressLine(0)).
 * With no known location the report has a null city and 0,0 coordinates. With a scan span of 1000 ms or more the report
 * repeats every span until stop().
 * Under Robolectric a run sets the position with shadowOf(LocationManager).setLastKnownLocation(...) and the address with
 * shadowOf(LocationClient.getGeocoder(context)).setFromLocation(addresses): every client of one application asks that
 * same Geocoder. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static Context geocoderContext;
	private static Geocoder geocoder;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) return;
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			// A listener may have stopped (or restarted) the client; only a running client repeats.
			handler.removeCallbacks(this);
			if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/** The Geocoder every client of this application asks for addresses. */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) app = context;
		if (geocoder == null || geocoderContext != app) {
			geocoderContext = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option != null ? option : new LocationClientOption();
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void start() {
		if (started) return;
		started = true;
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}

	private BDLocation locate() {
		Location last = null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			if (option.openGps) last = lastKnown(manager, LocationManager.GPS_PROVIDER);
			if (last == null) last = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
		}
		if (last == null) return new BDLocation(0, 0, null, null, null);

		double lat = last.getLatitude();
		double lng = last.getLongitude();
		String city = null, province = null, address = null;
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = getGeocoder(context).getFromLocation(lat, lng, 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					city = a.getLocality();
					province = a.getAdminArea();
					address = a.getAddressLine(0);
				}
			} catch (IOException | IllegalArgumentException e) {
				// no address: the fix is reported without one
			}
		}
		return new BDLocation(lat, lng, city, province, address);
	}

	private static Location lastKnown(LocationManager manager, String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
