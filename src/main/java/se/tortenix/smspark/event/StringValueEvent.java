/*
 * Holds one string value set at construction; no method changes it afterward.
 */
package se.tortenix.smspark.event;

public class StringValueEvent {

    private String value;

    public StringValueEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
