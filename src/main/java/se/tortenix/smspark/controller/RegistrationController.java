/*
 * Runs app registration as event-bus subscribers. Create sends the cellphone plus a socsec or
 * email, and on success stores the returned app code. Check sends the stored app code and identity
 * with a pin code. Confirm sends the same fields plus payload.code as the password. Each success
 * posts its result payload back on the bus. Confirm reuses the pin from the latest check, so it
 * depends on a check having run first.
 */
package se.tortenix.smspark.controller;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

import se.tortenix.smspark.api.model.AppCheck;
import se.tortenix.smspark.api.model.AppConfirm;
import se.tortenix.smspark.api.model.AppRegistration;
import se.tortenix.smspark.service.AppRegistrationService;
import se.tortenix.smspark.event.payloads.AppCheckPayload;
import se.tortenix.smspark.event.payloads.AppConfirmPayload;
import se.tortenix.smspark.event.payloads.AppRegCreateRequestEvent;
import se.tortenix.smspark.event.payloads.AppRegistrationPayload;
import se.tortenix.smspark.event.payloads.CodeFlagPayload;
import se.tortenix.smspark.event.payloads.TextPayload;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

public class RegistrationController {

	private final AppRegistrationService api;
	private final com.squareup.otto.Bus bus;

	/**
	 * Written by onAppRegCheck and read by onAppRegConfirm; null until a check has run, and each
	 * newer check replaces it.
	 */
	private String lastPinCode;

	public RegistrationController(AppRegistrationService api, com.squareup.otto.Bus bus) {
		this.api = api;
		this.bus = bus;
	}

	/**
	 * Sends either socsec or email, never both. For example, socsec "" gives the keys app_code,
	 * pin_code and email, and socsec "X" gives app_code, pin_code and socsec. A null socsec throws
	 * here. The password key is added only when full is true.
	 */
	private Map<String, String> buildParams(String appCode, String pinCode, String socsec, String email, String password, boolean full) {
		Map<String, String> params = new HashMap<>();
		params.put("app_code", appCode);
		params.put("pin_code", pinCode);
		// email is only sent when no socsec is given
		if (socsec.isEmpty()) {
			params.put("email", email);
		} else {
			params.put("socsec", socsec);
		}

		if (full) {
			params.put("password", password);
		}

		return params;
	}

	@Subscribe
	public void onAppRegCheck(final TextPayload payload) {
		// These values come from preferences that onAppRegCreate and its success callback write.
		String appCode = SharedAppPreferences.Companion.requireInstance().getAppCode();
		String socsec = SharedAppPreferences.Companion.requireInstance().getSocialSecurityNumber();
		String email = SharedAppPreferences.Companion.requireInstance().getUserEmc();
		lastPinCode = payload.text;

		// With full false, the empty password is never put into the map.
		api.checkAppRegistration(buildParams(appCode, lastPinCode, socsec, email, "", false), new ApiCallback<AppCheck>() {
			@Override
			public void success(AppCheck appCheck, Response response) {
				bus.post(new AppCheckPayload(appCheck, payload));
			}
		});
	}

	@Subscribe
	public void onAppRegConfirm(final CodeFlagPayload payload) {
		String appCode = SharedAppPreferences.Companion.requireInstance().getAppCode();
		String socsec = SharedAppPreferences.Companion.requireInstance().getSocialSecurityNumber();
		String email = SharedAppPreferences.Companion.requireInstance().getUserEmc();

		// Copied into a final local so the callback posts the flag as it was when the request was
		// sent.
		final boolean enabled = payload.enabled;
		// The confirm code travels as the password. The pin is lastPinCode, so it is null if no
		// check preceded this.
		api.confirmAppRegistration(buildParams(appCode, lastPinCode, socsec, email, payload.code, true), new ApiCallback<AppConfirm>() {
			@Override
			public void success(AppConfirm appConfirm, Response response) {
				bus.post(new AppConfirmPayload(appConfirm, enabled));
			}
		});
	}

	@Subscribe
	public void onAppRegCreate(final AppRegCreateRequestEvent payload) {
		// Saved before the request, so later check and confirm calls use these values even if
		// creation fails.
		SharedAppPreferences.Companion.requireInstance().setSocialSecurityNumber(payload.socialSecurityNumber);
		SharedAppPreferences.Companion.requireInstance().setUserEmc(payload.email);

		Map<String, String> params = new HashMap<>();
		params.put("cellphone", payload.cellphone);
		// Same socsec-or-email rule as buildParams; a null socialSecurityNumber throws here.
		if (payload.socialSecurityNumber.isEmpty()) {
			params.put("email", payload.email);
		}
		else {
			params.put("socsec", payload.socialSecurityNumber);
		}
		params.put("app_type_string", "android");

		api.createAppRegistration(params, new ApiCallback<AppRegistration>() {
			@Override
			public void success(AppRegistration appRegistration, Response response) {
				// The app code is stored only on success; check and confirm read it from here.
				SharedAppPreferences.Companion.requireInstance().setAppCode(appRegistration.appCode);
				bus.post(new AppRegistrationPayload(appRegistration, payload.email, payload.socialSecurityNumber, payload.countryNameCode));
			}
		});
	}
}
