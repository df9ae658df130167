/*
 * Carries an ApiError with an optional message. messageContains returns false for a null message
 * instead of throwing.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.ApiError;

public class ApiErrorEvent {

    private final ApiError error;
    private String message;

    public ApiErrorEvent(ApiError error, String message) {
        this.error = error;
        this.message = message;
    }

    public ApiError getError() {
        return error;
    }

    public boolean messageContains(String s) {
        return message != null && message.contains(s);
    }
}
