/*
 * Holds one AppCheck in a final field and returns it through getAppCheck.
 */
package se.tortenix.smspark.event.payloads;

import se.tortenix.smspark.api.model.AppCheck;

public class AppCheckPayload {
    private final AppCheck appCheck;

    public AppCheckPayload(AppCheck appCheck, TextPayload text) {
        this.appCheck = appCheck;
    }

    public AppCheck getAppCheck() {
        return appCheck;
    }

}
