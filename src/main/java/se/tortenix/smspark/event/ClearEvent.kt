/*
 * Event without fields, so receivers can react only to its type.
 */
package se.tortenix.smspark.event

class ClearEvent
