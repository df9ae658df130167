package se.tortenix.smspark.manager.vehiclemanager;

import se.tortenix.smspark.util.SourceType;

/**
 * Maps each SourceType ordinal to a fixed case number from 1 to 3. A constant not listed keeps 0.
 */
public final class SourceTypeSwitchMap {

    public static final int[] $SwitchMap$se$tortenix$smspark$util$SourceType = new int[SourceType.values().length];
    public static final int[] $SwitchMap$se$tortenix$smspark$util$SourceType$;

    static {
        $SwitchMap$se$tortenix$smspark$util$SourceType[SourceType.DEFAULT.ordinal()] = 1;
        $SwitchMap$se$tortenix$smspark$util$SourceType[SourceType.NETWORK_ONLY.ordinal()] = 2;
        $SwitchMap$se$tortenix$smspark$util$SourceType[SourceType.LOCAL_ONLY.ordinal()] = 3;
        // A second table with the same entries as the first.
        $SwitchMap$se$tortenix$smspark$util$SourceType$ = new int[SourceType.values().length];
        $SwitchMap$se$tortenix$smspark$util$SourceType$[SourceType.DEFAULT.ordinal()] = 1;
        $SwitchMap$se$tortenix$smspark$util$SourceType$[SourceType.NETWORK_ONLY.ordinal()] = 2;
        $SwitchMap$se$tortenix$smspark$util$SourceType$[SourceType.LOCAL_ONLY.ordinal()] = 3;
    }
}
