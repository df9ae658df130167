/*
 * TimePicker calls onPickerOpened when a swipe first changes the time, onTimeChanged each time a
 * length comes to rest, and then onPickerClosed if the picker had opened.
 */
package se.tortenix.smspark.view.timepicker

/**
 * Told when the user starts picking a time on the TimePicker, when the picked time changes, and
 * when picking ends.
 */
interface OnTimeChangedListener {
    fun onPickerOpened()
    fun onTimeChanged()
    fun onPickerClosed()
}
