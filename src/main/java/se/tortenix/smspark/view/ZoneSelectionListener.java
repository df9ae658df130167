/*
 * Callers implement the single method and receive the picked zone with the way it was found, so
 * they can tell one way of finding a zone from another.
 */
package se.tortenix.smspark.view;

import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.event.ZoneSelectionMethod;

/**
 * Told which zone the user picked in a zone list, and how it was found.
 */
public interface ZoneSelectionListener {
    void onZoneSelected(Zone zone, ZoneSelectionMethod selectionMethod);
}
