/*
 * Wraps a Zone and passes its fields through for display, joining location and city into one
 * address string.
 */
package se.tortenix.smspark.zone;

import java.util.List;

import se.tortenix.smspark.api.model.Zone;

public class ZoneDisplay {

    private final Zone zone;

    public ZoneDisplay(Zone zone) {

        this.zone = zone;
    }

    public List<List<String>> getRateDescriptions() {

        return zone.getRateDescription();
    }

    public String getCompany() {

        return zone.getCompany();
    }

    /**
     * Joins location and city with a comma and a space; a null part is printed as the text null.
     */
    public String getAddress() {

        return zone.getLocation() + ", " + zone.getCity();
    }

    public boolean isLabelRequired() {

        return zone.isLabelRequired();
    }
}
