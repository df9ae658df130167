/*
 * Error that the create and edit wrappers emit when saving a vehicle fails.
 */
package se.tortenix.smspark.database

class SaveFailedException(text: String) : Throwable(text)
