package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Helper for GSON parsing.
 */
public class AppConfirm {

    /**
     * Null when the reply has no message key.
     */
    @SerializedName("message")
    public String message;
}
