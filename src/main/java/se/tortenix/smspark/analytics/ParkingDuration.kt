/*
 * Fixed labels separating short-term from long-term parking.
 */
package se.tortenix.smspark.analytics

sealed class ParkingDuration(value: String) : LabeledValue(value) {
    object ShortTerm : ParkingDuration("Short Term")
    object LongTerm : ParkingDuration("Long Term")
}
