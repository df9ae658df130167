/*
 * Formats analytics names: event names go through the capitalize extension and property keys are
 * lowercased, both with Locale.UK rather than the device's default locale.
 */
package se.tortenix.smspark.analytics

import se.tortenix.analytics.NameFormatter
import se.tortenix.analytics.capitalize
import java.util.Locale

class EventNameFormatter : NameFormatter {
    override fun format(eventName: String) = eventName.capitalize(Locale.UK)

    override fun formatKey(propertyName: String) = propertyName.lowercase(Locale.UK)
}
