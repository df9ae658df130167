/*
 * Holds one string in a public final field, read directly by callers.
 */
package se.tortenix.smspark.event.payloads;

public class TextPayload {
    public final String text;

    public TextPayload(String text) {
        this.text = text;
    }
}
