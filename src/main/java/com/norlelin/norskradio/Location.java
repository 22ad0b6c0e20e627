/*
 * Tracks the most recent network-provider location fix and reverse-geocodes it into a region name.
 * The constructor registers the inner listener, which only stores each new fix. getCounty turns
 * the stored fix into the first address's admin area, and setLocalCounty caches that value for
 * getLocalCounty. With no fix yet, no address, or any failure, the result is an empty string.
 */
package com.norlelin.norskradio;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class Location {

	MyLocationListener mlocListener;
	LocationManager mlocManager;
	Geocoder geocoder;
	String mLocalCounty = "";
	Timer mTimer;
	
	
	public Location(LocationManager lm, Context c) {
		mlocManager = lm;
		// A failure here is only logged, and the geocoder may then stay null; getCounty still
		// returns an empty string in that case.
		try {
			mlocListener = new MyLocationListener();
			// Updates need at least 60 000 ms and 50 000 m between them.
			mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1 * 60 * 1000, 50 * 1000,
					mlocListener);

			geocoder = new Geocoder(c, Locale.getDefault());
		} catch (Exception e) {
			Log.e("NorskRadio", "exception", e);
		}
	}

	public String getCounty() {
		String addressString = "";
		try {
			if (mlocListener.currentBestLocation != null) {
				// Geocoder lookup is synchronous, so the caller blocks until it returns, and it
				// asks for at most one address.
				List<Address> addresses = geocoder.getFromLocation(
						mlocListener.currentBestLocation.getLatitude(),
						mlocListener.currentBestLocation.getLongitude(), 1);

				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					addressString = address.getAdminArea();
				}
			}
		} catch (Exception e2) {
		}
		// getAdminArea may return null, so the value is normalised to an empty string here.
		if (addressString == null)
			addressString = "";
		return addressString;
	}

	public class MyLocationListener implements LocationListener {
		public android.location.Location currentBestLocation = null;

		public void onLocationChanged(android.location.Location loc) {
			currentBestLocation = loc;
		}

		public android.location.Location getLoc() {
			return currentBestLocation;
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	public MyLocationListener getListener() {
		return mlocListener;
	}


	public String getLocalCounty() {
		return mLocalCounty;
	}

	public void setLocalCounty() {
		try {
			mLocalCounty = getCounty();
		} catch (Exception e) {
			mLocalCounty = "";
		}
	}


}
