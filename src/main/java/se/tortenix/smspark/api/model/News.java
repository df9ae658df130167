/*
 * Gson holder for a news reply, exposing only its customer service hours text.
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Simple news holder.
 */
public class News {

    @SerializedName("customer_service_hours")
    private String mCustomerServiceHours;

    public String getCustomerServiceHours() {
        return mCustomerServiceHours;
    }
}
