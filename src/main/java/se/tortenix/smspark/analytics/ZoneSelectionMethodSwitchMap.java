/*
 * Gives each ZoneSelectionMethod constant a fixed number from 1 to 7, indexed by the constant's
 * ordinal, so the number follows the constant and not its position in the enum.
 */
package se.tortenix.smspark.analytics;

import se.tortenix.smspark.event.ZoneSelectionMethod;

public final class ZoneSelectionMethodSwitchMap {

    /**
     * Sized to the enum's count, so any constant not assigned below reads 0.
     */
    public static final int[] CASES = new int[ZoneSelectionMethod.values().length];

    static {
        CASES[ZoneSelectionMethod.LAST_USED.ordinal()] = 1;
        CASES[ZoneSelectionMethod.NEARBY.ordinal()] = 2;
        CASES[ZoneSelectionMethod.RECENT.ordinal()] = 3;
        CASES[ZoneSelectionMethod.ZONE_SEARCH.ordinal()] = 4;
        CASES[ZoneSelectionMethod.MAP_PIN.ordinal()] = 5;
        CASES[ZoneSelectionMethod.MAP_DETAILS.ordinal()] = 6;
        CASES[ZoneSelectionMethod.UNKNOWN.ordinal()] = 7;
    }
}
