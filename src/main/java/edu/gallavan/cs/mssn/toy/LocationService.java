/*
 * Keeps one service object whose LocationManager comes from onCreate, and hands that same object
 * to any bound client through a single LocalBinder. The client then calls its methods directly.
 * isBetterLocation only compares the two fixes it is given. It reads no field, so the caller
 * decides which fix counts as the current best.
 */
package edu.gallavan.cs.mssn.toy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

// Background location service that MainActivity binds to for location updates
public class LocationService extends Service {
    /**
     * Two minutes in milliseconds (120000), the same unit as the Location.getTime difference it is
     * compared with.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * One binder for the service's whole life, so every bind gets the same object back.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null until onCreate has run.
     */
    public LocationManager locationManager;
    /**
     * Starts null, and isBetterLocation lets any fix beat a null best.
     */
    public Location previousBestLocation = null;

    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent is ignored, which is why AppHost can pass null.
        return binder;
    }

    // Whether a new location fix is better than the best one so far
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // Positive when the new fix is newer. A fix more than two minutes newer wins even with
        // poor accuracy; one more than two minutes older always loses.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }

        // Accuracy is a radius, so a negative delta means the new fix is tighter. The cast
        // truncates, so 10.4 against 10.0 gives 0 and counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        // Inside the two-minute window a tighter fix wins even if it is older. For a best of 50 at
        // time t, a fix 10 s newer wins at 150 (delta 100, same provider), loses at 300 (delta
        // 250) and loses from another provider.
        if (accuracyDelta < 0) {
            return true;
        } else if (timeDelta > 0 && accuracyDelta == 0) {
            return true;
        } else if (timeDelta > 0 && accuracyDelta <= 200 && isSameProvider) {
            return true;
        }
        return false;
    }
}
