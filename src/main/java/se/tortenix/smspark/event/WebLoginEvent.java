/*
 * Wraps a WebLogin given at construction; nothing in the class reassigns the field.
 */
package se.tortenix.smspark.event;

import se.tortenix.smspark.api.model.WebLogin;

public class WebLoginEvent {

    private WebLogin webLogin;

    public WebLoginEvent(WebLogin webLogin) {
        this.webLogin = webLogin;
    }

    public WebLogin getWebLogin() {
        return webLogin;
    }
}
