/*
 * Holds a ParkingApi reference that may be null for receivers.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.service.ParkingApi

class ResultEvent(val result: ParkingApi?)
