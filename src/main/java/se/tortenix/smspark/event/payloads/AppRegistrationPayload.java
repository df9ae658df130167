package se.tortenix.smspark.event.payloads;

import se.tortenix.smspark.api.model.AppRegistration;

public class AppRegistrationPayload {
    public final String socialSecurityNumber;
    public final String email;
    public final String countryNameCode;

    /**
     * Fields are filled in a fixed order: social security number first, then e-mail, then country
     * name code.
     */
    public AppRegistrationPayload(AppRegistration registration, String email, String socialSecurityNumber, String countryNameCode) {
        this.socialSecurityNumber = socialSecurityNumber;
        this.email = email;
        this.countryNameCode = countryNameCode;
    }
}
