package se.tortenix.smspark.event.payloads;

import se.tortenix.smspark.api.model.AppRegistration;

public class AppRegistrationPayload {
    public final String firstField;
    public final String secondField;
    public final String thirdField;

    /**
     * Fields are filled in a fixed order: pin first, then username, then mobile.
     */
    public AppRegistrationPayload(AppRegistration registration, String username, String pin, String mobile) {
        this.firstField = pin;
        this.secondField = username;
        this.thirdField = mobile;
    }
}
