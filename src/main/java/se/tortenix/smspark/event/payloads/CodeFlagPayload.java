package se.tortenix.smspark.event.payloads;

/**
 * Payload object for storing a pair of a code and a boolean flag.
 */
public class CodeFlagPayload {
    /**
     * Both fields are final, so a payload never changes after construction.
     */
    public final String code;
    public final boolean enabled;

    public CodeFlagPayload(String code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }
}
