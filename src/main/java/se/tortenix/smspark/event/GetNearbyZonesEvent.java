/*
 * Bundles a coordinate pair with a Purpose, and getDistance and getLimit forward to that Purpose,
 * so a null Purpose makes both throw.
 */
package se.tortenix.smspark.event;

public class GetNearbyZonesEvent {

    final double latitude;
    final double longitude;
    private Purpose purpose;

    public GetNearbyZonesEvent(double latitude, double longitude, Purpose purpose) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.purpose = purpose;

    }

    public int getDistance(){
        return purpose.getDistance();
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLimit(){
        return purpose.getLimit();
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Always returns 0, whatever the coordinates or Purpose hold.
     */
    public int getDefaultValue(){
        return 0;
    }

    /**
     * Each constant fixes a distance and limit pair: NEAREST gives 5000 and 10, MAP gives 10000
     * and -1.
     */
    public enum Purpose{
        NEAREST(5000, 10),
        MAP(10000, -1);

        private int mDistance;
        private int mLimit;

        Purpose(int distance, int limit){
            this.mDistance = distance;
            this.mLimit = limit;
        }

        protected int getDistance(){
            return mDistance;
        }
        protected int getLimit(){
            return mLimit;
        }
    }
}
