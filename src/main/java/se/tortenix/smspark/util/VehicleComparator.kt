/*
 * Orders vehicles by registration number using a Collator for the default locale, obtained anew on
 * each comparison.
 */
package se.tortenix.smspark.util

import java.text.Collator
import java.util.Comparator

import se.tortenix.smspark.model.Vehicle

/**
 * Comparator for vehicles
 */

class VehicleComparator : Comparator<Vehicle> {

	override fun compare(v1: Vehicle?, v2: Vehicle?): Int {
		val cmp = Collator.getInstance()
		return cmp.compare(v1?.regnum, v2?.regnum)
	}
}
