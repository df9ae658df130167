package se.tortenix.smspark.event;

/**
 * Asks for one zone by its code. Any int, including negatives, is stored as given.
 */
public class ZoneRequestEvent {

    private final int zoneCode;

    public ZoneRequestEvent(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    public int getZoneCode() {
        return zoneCode;
    }
}
