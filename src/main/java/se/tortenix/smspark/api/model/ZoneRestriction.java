/*
 * Gson-mapped holder of a zone's parking restriction values, each public field filled from the
 * JSON key in its annotation, with no behavior of its own.
 */
package se.tortenix.smspark.api.model;

import com.google.gson.annotations.SerializedName;

public class ZoneRestriction {
    @SerializedName("time_rule")
    public int timeRule;
    @SerializedName("endtime")
    public int endTime;
    @SerializedName("max_time")
    public int maxTime;
    @SerializedName("fee")
    public float fee;
    @SerializedName("forbidden_timestamp")
    public int forbiddenTimestamp;
    @SerializedName("forbidden_now")
    public boolean isForbiddenNow;
    @SerializedName("time_ok")
    public boolean isTimeOk;
}
