/*
 * Finds the device's last known position without waiting for a new fix, and reports it with a town
 * name through a two-method callback. The permission check and the fix lookup run on the caller's
 * thread, and the reverse geocoding runs on a new thread. The result is then posted back to the
 * main looper.
 */
package com.telrator.idspace.db;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Location helper for Config.setLocation.
 */
public class DbUtils {

    /**
     * Each call of getLastLocation ends in exactly one of these: onError on the caller's thread,
     * or onSuccess on the main thread.
     */
    public interface Event {
        void onSuccess(JSONObject data);
        void onError();
    }

    /**
     * Takes the newest last known fix of the device's providers and reports it as strings "long",
     * "lat" and "ville" (town from the Geocoder, "" when it finds none). Calls onError without
     * location permission or when no provider has a fix. The Geocoder runs on its own thread;
     * the Event is called on the main thread.
     */
    public static void getLastLocation(Context context, Event event) {
        // Either location permission is enough; coarse alone still lets last known fixes be read.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            event.onError();
            return;
        }
        Location best = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Only enabled providers are asked, and the fix with the latest getTime wins, so a
                // network fix at 5000 ms beats a GPS fix at 1000 ms.
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
        } catch (SecurityException e) {
            // A permission withdrawn meanwhile ends the loop; a fix found before it is still used.
            Log.d("location", e.toString());
        }
        if (best == null) {
            event.onError();
            return;
        }
        final Location location = best;
        // The thread keeps only the application context, not a caller's Activity.
        final Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String ville = "";
            try {
                if (Geocoder.isPresent()) {
                    // getFromLocation blocks on a lookup, which is why it runs off the main
                    // thread; any failure just leaves ville empty.
                    List<Address> addresses = new Geocoder(app, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                        ville = addresses.get(0).getLocality();
                    }
                }
            } catch (Exception e) {
                Log.d("location", e.toString());
            }
            JSONObject data = new JSONObject();
            try {
                data.put("long", String.valueOf(location.getLongitude()));
                data.put("lat", String.valueOf(location.getLatitude()));
                data.put("ville", ville);
            } catch (JSONException e) {
                Log.d("location", e.toString());
            }
            // Posting to the main looper lets the callback update views directly.
            main.post(() -> event.onSuccess(data));
        }).start();
    }
}
