/*
 * Works out and displays how far a device location is from a parking zone, and adds helpers for
 * location permission and settings. distanceToZone converts each zone RawPolygon into Maps
 * PolygonOptions through toMapsPolygon and toLatLngs. It returns 0 if the point lies inside one,
 * and otherwise the shortest distance to any polygon edge. When there are no polygons it falls
 * back to the zone's listed positions. describeDistance passes that result to formatDistance,
 * which rounds it with roundDistance before choosing a metre or kilometre string.
 */
package se.tortenix.smspark.util.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.R;
import se.tortenix.smspark.api.model.Position;
import se.tortenix.smspark.api.model.RawPolygon;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.util.AppUtils;

public class LocationUtils {

    /**
     * Reused by distanceToZone for every zone position instead of allocating a Location per point.
     * Its coordinates are overwritten on each use.
     */
    private static Location customLocation = new Location("Custom");

    // Rounds to coarser steps the larger the distance is.
    public static int roundDistance(int distance) {
        if (distance == 0) {
            return 0;
        } else if (distance < 500) {
            // Rounds to the nearest 50 m but never below 25: 237 gives 250, and 10 gives 25
            // instead of 0.
            return Math.max((distance + 25) / 50 * 50, 25);
        } else if (distance < 2000) {
            // Rounds to the nearest 100 m: 1234 gives 1200.
            return (distance + 50) / 100 * 100;
        } else if (distance < 20000) {
            // Rounds to the nearest kilometre: 7600 gives 8000.
            return (distance + 500) / 1000 * 1000;
        } else if (distance < Integer.MAX_VALUE - 5000) {
            // Rounds to the nearest 10 km: 25000 gives 30000. The bound keeps distance + 5000 from
            // overflowing int.
            return (distance + 5000) / 10000 * 10000;
        } else {
            // Close to Integer.MAX_VALUE the value is rounded down instead, so no addition can
            // overflow.
            return distance / 10000 * 10000;
        }
    }

    private static boolean isInside(Location location, PolygonOptions mapsGeometry) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        return isInsideZone(latLng, mapsGeometry);
    }

    public static boolean isInsideZone(LatLng location, PolygonOptions mapsGeometry) {
        // Tests the exterior ring with non-geodesic edges. A point that also lies in any hole is
        // then treated as outside.
        boolean inside = PolyUtil.containsLocation(location, mapsGeometry.getPoints(), false);

        if (inside) {
            for(List<LatLng> hole : mapsGeometry.getHoles()) {
                if(PolyUtil.containsLocation(location, hole, false)){
                    inside = false;
                }
            }
        }

        return inside;
    }

    public static String formatDistance(float distance, Context context) {

        // The branch is chosen on the rounded value. 999 becomes 1000 and is passed as 1.0 to the
        // decimal-kilometre string. 2600 becomes 3000 and uses the whole-kilometre string.
        distance = (float) roundDistance((int) distance);

        if (distance < 1000) {
            return context.getString(R.string.distance_meters, (int)distance);
        } else if (distance < 2000) {
            return context.getString(R.string.distance_decimal_kilometers, distance / 1000F);
        } else {
            return context.getString(R.string.distance_kilometers, distance / 1000F);
        }
    }

    public static void showLocationSettingsDialog(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setMessage(activity.getString(R.string.activate_location))
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK opens the system location source settings. The dialog does not check
                        // whether location was actually turned on.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.show();
    }

    // Returns 0 inside a polygon of the zone, NaN when the distance cannot be determined.
    public static float distanceToZone(Location location, Zone zone) {

        // NaN is kept when the location or zone is null, or when the zone has neither polygons nor
        // positions.
        float distance = Float.NaN;

        if (location != null && zone != null) {

            // Polygons take priority; positions are used only when the zone has none.
            if (zone.getRawPolygons() != null && !zone.getRawPolygons().isEmpty()) {
                // Starts at Float.MAX_VALUE, so polygons whose rings are all empty return that
                // value rather than NaN.
                double distanceMin = Float.MAX_VALUE;
                for (RawPolygon rawPolygon: zone.getRawPolygons()) {
                    PolygonOptions mapsGeometry = toMapsPolygon(rawPolygon);
                    if (isInside(location, mapsGeometry)) {
                        // A point inside any polygon, and outside its holes, gets distance 0,
                        // which ends the search early.
                        return 0;
                    }
                    distanceMin = Math.min(distanceMin, distanceToRing(location, mapsGeometry.getPoints()));
                    // Hole edges count too, so a point inside a hole measures to the nearer of the
                    // hole boundary and the outer edges.
                    for (List<LatLng> points: mapsGeometry.getHoles()) {
                        distanceMin = Math.min(distanceMin, distanceToRing(location, points));
                    }
                }
                return (float) distanceMin;
            }

            if (zone.getPositions() != null && !zone.getPositions().isEmpty()) {
                distance = Float.MAX_VALUE;
                for (Position position: zone.getPositions()) {
                    customLocation.setLatitude(position.getLatitude());
                    customLocation.setLongitude(position.getLongitude());
                    // Straight-line distance to the nearest listed point, in metres, from
                    // Location.distanceTo.
                    distance = Math.min(distance, location.distanceTo(customLocation));
                }
                return distance;
            }
        }
        return distance;
    }

    private static double distanceToRing(Location location, List<LatLng> points) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        double distance = Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            // The modulo pairs the last point with the first to close the ring: with 4 points, i =
            // 3 measures the edge from point 3 back to point 0. An empty list skips the loop and
            // returns Float.MAX_VALUE.
            distance = Math.min(
                    distance,
                    PolyUtil.distanceToLine(latLng, points.get(i), points.get((i+1) % points.size()))
            );
        }
        return distance;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void requestLocationPermission(Activity activity) {
        // Runtime permission requests apply only from Android M. The result comes back with
        // request code 1503.
        if (AppUtils.isMarshmallowOrLater() && !hasFineLocationPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1503);
        }
    }

    public static void requestLocationPermissionFromFragment(Fragment fragment) {

        Context context = fragment.getContext();

        // A fragment without a context gets no request.
        if (AppUtils.isMarshmallowOrLater() && context != null && !hasFineLocationPermission(context)) {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1503);
        }
    }

    public static String describeDistance(final Location currentLocation, final Zone zone, Context context) {
        float distance = distanceToZone(currentLocation, zone);
        if (!Float.isNaN(distance)) {
            return formatDistance(distance, context);
        }
        // A NaN from distanceToZone is shown as the undefined-distance string.
        return context.getString(R.string.distance_undefined);
    }

    public static List<LatLng> toLatLngs(List<Float> coordinates) {
        // The input is a flat list alternating latitude and longitude, so [10, 20, 11, 21] gives
        // two points. An odd count makes get(i+1) throw IndexOutOfBoundsException.
        List<LatLng> points = new ArrayList<>(coordinates.size() / 2);
        for(int i = 0; i < coordinates.size(); i += 2) {
            float latitude = coordinates.get(i);
            float longitude = coordinates.get(i+1);
            points.add(new LatLng(latitude, longitude));
        }
        return points;
    }

    public static PolygonOptions toMapsPolygon(RawPolygon rawPolygon) {
        PolygonOptions mapsPolygon = new PolygonOptions();
        // The exterior becomes the outline, and each interior list becomes a hole that
        // isInsideZone later excludes.
        mapsPolygon.addAll(toLatLngs(rawPolygon.getExterior()));
        for (List<Float> interior: rawPolygon.getInteriors()) {
            mapsPolygon.addHole(toLatLngs(interior));
        }
        return mapsPolygon;
    }

}
