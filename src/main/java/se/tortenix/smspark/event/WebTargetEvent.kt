/*
 * Like WebLoginTargetEvent, except that its WebTarget may be null.
 */
package se.tortenix.smspark.event

class WebTargetEvent(val webTarget: RequestWebLoginEvent.WebTarget?)
