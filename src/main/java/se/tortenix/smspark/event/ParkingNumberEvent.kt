/*
 * Pairs a parking number string with a flag named active.
 */
package se.tortenix.smspark.event

class ParkingNumberEvent(val parkingNumber: String, val active: Boolean)
