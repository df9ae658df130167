/*
 * Seven constants that tag a zone selection; ZoneSelectionEvent carries one of them.
 */
package se.tortenix.smspark.event;

public enum ZoneSelectionMethod {
    LAST_USED,
    NEARBY,
    RECENT,
    ZONE_SEARCH,
    MAP_PIN, MAP_DETAILS,
    UNKNOWN;
}
