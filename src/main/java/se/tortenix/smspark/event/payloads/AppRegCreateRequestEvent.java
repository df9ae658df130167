package se.tortenix.smspark.event.payloads;

/**
 * Asks for a new app registration. Posted by AppRegCreateFragment, handled by
 * RegistrationController; the last field carries the selected country name code.
 */
public class AppRegCreateRequestEvent {

    public final String cellphone;
    public final String socialSecurityNumber;
    public final String email;
    public final String countryNameCode;

    public AppRegCreateRequestEvent(String cellphone, String socialSecurityNumber, String email, String countryNameCode) {
        this.cellphone = cellphone;
        this.socialSecurityNumber = socialSecurityNumber;
        this.email = email;
        this.countryNameCode = countryNameCode;
    }
}
