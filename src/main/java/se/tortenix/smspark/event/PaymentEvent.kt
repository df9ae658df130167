/*
 * Wraps one non-null Payment object as the payload of this event.
 */
package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.Payment

class PaymentEvent(val payment: Payment)
