/*
 * Marker type with no fields or methods; only its class carries meaning.
 */
package se.tortenix.smspark.event;

public class RequestCachedZonesEvent {}
