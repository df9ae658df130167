/*
 * Error that loadVehicleRx emits when no vehicle matches the given regnum.
 */
package se.tortenix.smspark.database

class NoVehicleException(text: String) : Throwable(text)
