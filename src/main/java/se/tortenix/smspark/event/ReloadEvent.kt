/*
 * Carries no data, so receivers act only on the event type.
 */
package se.tortenix.smspark.event

class ReloadEvent
