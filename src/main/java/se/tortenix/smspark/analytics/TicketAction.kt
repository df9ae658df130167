/*
 * Labels for the change-time button and the ticket button.
 */
package se.tortenix.smspark.analytics

sealed class TicketAction(string: String) : LabeledValue(string) {
    object ChangeTimeButton : TicketAction("Change Time Button")

    object TicketButton : TicketAction("Ticket")
}
