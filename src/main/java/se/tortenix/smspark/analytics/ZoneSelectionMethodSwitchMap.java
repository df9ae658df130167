package se.tortenix.smspark.analytics;

import se.tortenix.smspark.event.ZoneSelectionMethod;

/**
 * Maps each ZoneSelectionMethod ordinal to a case number from 1 to 7. Because it is indexed by
 * ordinal, it follows enum reordering, but a new constant stays 0 until it is added below.
 */
public final class ZoneSelectionMethodSwitchMap {

    public static final int[] $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod = new int[ZoneSelectionMethod.values().length];

    static {
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.LAST_USED.ordinal()] = 1;
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.NEARBY.ordinal()] = 2;
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.RECENT.ordinal()] = 3;
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.ZONE_SEARCH.ordinal()] = 4;
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.MAP_PIN.ordinal()] = 5;
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.MAP_DETAILS.ordinal()] = 6;
        $SwitchMap$se$tortenix$smspark$event$ZoneSelectionMethod[ZoneSelectionMethod.UNKNOWN.ordinal()] = 7;
    }
}
