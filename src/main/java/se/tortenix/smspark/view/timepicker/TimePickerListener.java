/*
 * Callbacks for a time being set, adjusted or cleared in the time picker.
 */
package se.tortenix.smspark.view.timepicker;

public interface TimePickerListener {
    void onTimeSet();

    void onTimeAdjusted();

    void onTimeCleared();
}
