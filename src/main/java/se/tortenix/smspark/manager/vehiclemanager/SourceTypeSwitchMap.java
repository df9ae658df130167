/*
 * Holds two tables that map each SourceType constant's ordinal to 1, 2 or 3 for DEFAULT,
 * NETWORK_ONLY and LOCAL_ONLY. The two arrays are separate but hold identical values.
 */
package se.tortenix.smspark.manager.vehiclemanager;

import se.tortenix.smspark.util.SourceType;

public final class SourceTypeSwitchMap {

    public static final int[] CASES = new int[SourceType.values().length];
    public static final int[] SECOND_CASES;

    static {
        CASES[SourceType.DEFAULT.ordinal()] = 1;
        CASES[SourceType.NETWORK_ONLY.ordinal()] = 2;
        CASES[SourceType.LOCAL_ONLY.ordinal()] = 3;
        // As with CASES, any constant not assigned here reads 0.
        SECOND_CASES = new int[SourceType.values().length];
        SECOND_CASES[SourceType.DEFAULT.ordinal()] = 1;
        SECOND_CASES[SourceType.NETWORK_ONLY.ordinal()] = 2;
        SECOND_CASES[SourceType.LOCAL_ONLY.ordinal()] = 3;
    }
}
