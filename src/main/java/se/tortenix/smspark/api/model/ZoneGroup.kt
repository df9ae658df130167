package se.tortenix.smspark.api.model

data class ZoneGroup(val zones: List<Zone>) {

    /**
     * first() throws on an empty list; groups built by fromZones always hold at least one zone.
     */
    val displayedZone: Zone
        get() = zones.first()

    companion object Generator {
        // Groups child zones under their parent's zone code, with the parent zone first in each group
        fun fromZones(zones: List<Zone>): List<ZoneGroup> {
            val zonesMap = mutableMapOf<Int, List<Zone>>().withDefault { listOf() }
            for (zone in zones) {
                if (zone.parentZoneCode == -1) {
                    // Prepending keeps the parent first even when its children came earlier in the
                    // input.
                    zonesMap[zone.zoneCode] = listOf(zone) + zonesMap.getValue(zone.zoneCode)
                } else {
                    // Children whose parent is absent still form a group, and a child is then
                    // shown.
                    zonesMap[zone.parentZoneCode] = zonesMap.getValue(zone.parentZoneCode) + listOf(zone)
                }
            }
            return zonesMap.values.map { ZoneGroup(it) }
        }
    }
}
