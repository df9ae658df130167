/*
 * Immutable holder for a single text string, returned exactly as given.
 */
package se.tortenix.smspark.event;

public class StringEvent {

    private final String text;

    public StringEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
