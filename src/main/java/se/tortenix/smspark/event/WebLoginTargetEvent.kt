/*
 * Holds a WebTarget nested in RequestWebLoginEvent, and it is never null here.
 */
package se.tortenix.smspark.event

class WebLoginTargetEvent(val webTarget: RequestWebLoginEvent.WebTarget)
