/*
 * Error body parsed from JSON, with developer and user messages plus error and HTTP codes.
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error object for JSON parsing.
 */
public class ApiError {

    @SerializedName("error_message_developer")
    public final String errorMessageDev;

    @SerializedName("error_message_user")
    public final String errorMessageUser;

    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("http_code")
    public int httpCode;

    /**
     * Builds a local error with one text for both messages; the two codes stay 0.
     */
    public ApiError(final String message) {
        this.errorMessageDev = message;
        this.errorMessageUser = message;
    }
}
