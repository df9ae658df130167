/*
 * Maps each ZoneSelectionMethod constant's ordinal to a fixed case number from 1 to 6, filled once
 * in the static initializer. Any constant not listed keeps 0.
 */
package se.tortenix.smspark.util;

import se.tortenix.smspark.event.ZoneSelectionMethod;

// Switch case indices for the ZoneSelectionMethod values.
public final class ZoneMethodOrdinals {

    /**
     * Sized from values(), so every ordinal is a valid index.
     */
    public static final int[] CASES = new int[ZoneSelectionMethod.values().length];

    static {
        CASES[ZoneSelectionMethod.RECENT.ordinal()] = 1;
        CASES[ZoneSelectionMethod.NEARBY.ordinal()] = 2;
        CASES[ZoneSelectionMethod.ZONE_SEARCH.ordinal()] = 3;
        CASES[ZoneSelectionMethod.MAP_PIN.ordinal()] = 4;
        CASES[ZoneSelectionMethod.MAP_DETAILS.ordinal()] = 5;
        CASES[ZoneSelectionMethod.LAST_USED.ordinal()] = 6;
    }

}
