/*
 * Pairs a Zone with the way it was chosen. The one-argument constructor leaves the method null
 * rather than UNKNOWN, so getSelectionMethod can return null and callers must check for it.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.Zone;

public class ZoneSelectionEvent {

    private final Zone zone;
    private final ZoneSelectionMethod selectionMethod;

    public ZoneSelectionEvent(Zone zone) {
        this.zone = zone;
        this.selectionMethod = null;
    }

    public ZoneSelectionMethod getSelectionMethod() {
        return selectionMethod;
    }

    public Zone getZone() {
        return zone;
    }

    public ZoneSelectionEvent(Zone zone, ZoneSelectionMethod selectionMethod) {
        this.zone = zone;
        this.selectionMethod = selectionMethod;
    }
}
