package se.tortenix.smspark.api.model;

import com.google.gson.s.c_2;

/**
 * Public fields with no defaults. Unset numbers read 0 and unset flags read false.
 */
public class ZoneRestriction {
    @c_2("time_rule")
    public int timeRule;
    @c_2("endtime")
    public int endTime;
    @c_2("max_time")
    public int maxTime;
    @c_2("fee")
    public float fee;
    @c_2("forbidden_timestamp")
    public int forbiddenTimestamp;
    @c_2("forbidden_now")
    public boolean isForbiddenNow;
    @c_2("time_ok")
    public boolean isTimeOk;
}
