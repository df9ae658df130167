/*
 * Pairs an AppConfirm with an enabled flag in two public final fields, which callers read directly
 * without getters.
 */
package se.tortenix.smspark.event.payloads;

import se.tortenix.smspark.api.model.AppConfirm;

public class AppConfirmPayload {

    public final AppConfirm appConfirm;
    public final boolean enabled;

    public AppConfirmPayload(AppConfirm appConfirm, boolean enabled) {
        this.appConfirm = appConfirm;
        this.enabled = enabled;
    }
}
