/*
 * Error that deleteVehicleRx emits when the DAO reports a delete did not happen.
 */
package se.tortenix.smspark.database

class DeleteFailedException(text: String) : Throwable(text)
