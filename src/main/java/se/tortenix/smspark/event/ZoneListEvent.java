/*
 * Holds a list of zones; getZones returns the same list object the constructor received.
 */
package se.tortenix.smspark.event;

import java.util.List;

import se.tortenix.smspark.api.model.Zone;

public class ZoneListEvent {

    private final List<Zone> zones;

    public ZoneListEvent(List<Zone> zones) {
        this.zones = zones;
    }

    public List<Zone> getZones() {
        return zones;
    }
}
