package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Helper for GSON parsing.
 */
public class AppRegistration {

    /**
     * Null when the reply has no app_code key.
     */
    @SerializedName("app_code")
    public String appCode;
}
