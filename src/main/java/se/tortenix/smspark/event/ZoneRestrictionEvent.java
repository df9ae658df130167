/*
 * Carries one ZoneRestriction fixed at construction and exposes it through a single getter,
 * without checking for null.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.ZoneRestriction;

public class ZoneRestrictionEvent {

    private final ZoneRestriction restriction;

    public ZoneRestrictionEvent(ZoneRestriction restriction) {
        this.restriction = restriction;
    }

    public ZoneRestriction getRestriction() {
        return restriction;
    }
}
