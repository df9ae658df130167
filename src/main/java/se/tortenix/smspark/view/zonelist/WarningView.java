/*
 * Marker interface with no methods, implemented by CollapsibleWarningDisplayer.
 */
package se.tortenix.smspark.view.zonelist;

public interface WarningView {
}
