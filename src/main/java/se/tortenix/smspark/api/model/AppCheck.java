/*
 * Gson target for a check reply with nullable confirmed and earlier-customer flags.
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Helper for GSON parsing.
 */
public class AppCheck {

    @SerializedName("confirmed")
    public Boolean confirmed;

    @SerializedName("earlier_customer")
    public Boolean earlierCustomer;
}
