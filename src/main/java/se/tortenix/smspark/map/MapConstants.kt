/*
 * Holds the property keys that zone features carry in the map's GeoJSON, each enum entry paired
 * with its key string. The companion's functions return single keys as plain strings, so callers
 * can use a key without naming the enum entry.
 */
package se.tortenix.smspark.map

/**
 * Names shared by the map code.
 */
object MapConstants {

    /**
     * The property keys of the zone features in the map's GeoJSON.
     */
    enum class FeatureProperty(val key: String) {
        ID("id"),
        ZONE_CODE("zonecode"),
        ZONE_NAME("name"),
        OWNER("owner"),
        ELECTRIC("electric"),
        OCCUPANTS("occupants"),
        MAXIMUM_OCCUPANTS("maximum_occupants"),
        COLOR("color"),
        MULTI_TAG("multiTag"),
        CHILD_ID("childId"),
        HIGHLIGHTED("highlighted"),
        ISDISTRICTBORDER("isDistrictBorder");

        /**
         * HIGHLIGHTED and ISDISTRICTBORDER have no accessor here, so their keys are read through
         * the entry's key property.
         */
        companion object {
            fun idKey() = ID.key
            fun zoneCodeKey() = ZONE_CODE.key
            fun zoneNameKey() = ZONE_NAME.key
            fun ownerKey() = OWNER.key
            fun electricKey() = ELECTRIC.key
            fun occupantsKey() = OCCUPANTS.key
            fun maximumOccupantsKey() = MAXIMUM_OCCUPANTS.key
            fun colorKey() = COLOR.key
            fun multiTagKey() = MULTI_TAG.key
            fun childIdKey() = CHILD_ID.key
        }
    }
}
