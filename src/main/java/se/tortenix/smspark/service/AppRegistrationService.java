/*
 * Retrofit 1 declarations for the app-registration check, create and confirm calls. Each call
 * posts the given map as form fields, returns void and runs asynchronously, handing its parsed
 * result or failure to the callback.
 */
package se.tortenix.smspark.service;

import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

import se.tortenix.smspark.api.model.AppCheck;
import se.tortenix.smspark.api.model.AppConfirm;
import se.tortenix.smspark.api.model.AppRegistration;
import se.tortenix.smspark.controller.ApiCallback;

public interface AppRegistrationService {
    @FormUrlEncoded
    @POST("/appreg/check")
    void checkAppRegistration(@FieldMap Map<String, String> map, ApiCallback<AppCheck> apiCallback);


    @FormUrlEncoded
    @POST("/appreg/create")
    void createAppRegistration(@FieldMap Map<String, String> map, ApiCallback<AppRegistration> apiCallback);

    @FormUrlEncoded
    @POST("/appreg/confirm")
    void confirmAppRegistration(@FieldMap Map<String, String> map, ApiCallback<AppConfirm> apiCallback);
}
