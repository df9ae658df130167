/*
 * Handles failures for Retrofit callbacks by turning each failed request into an ApiError and
 * publishing it twice: as ApiErrorEvent on the bus from BusProvider and as ApiErrorEvent2 on the
 * default EventBus. Concrete subclasses supply success, and any that override failure call this
 * method to keep the error events.
 */
package se.tortenix.smspark.controller;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;

import se.tortenix.smspark.BusProvider;
import se.tortenix.smspark.api.model.ApiError;
import se.tortenix.smspark.event.ApiErrorEvent;
import se.tortenix.smspark.event.ApiErrorEvent2;

public abstract class ApiCallback<T> implements Callback<T> {

    /**
     * Posts only to the BusProvider bus; each path below pairs it with an ApiErrorEvent2 post to
     * the default EventBus.
     */
    private void postApiErrorLog(ApiErrorEvent event) {
        BusProvider.getBus().post(event);
    }

    @Override
    public void failure(RetrofitError error) {
        try {
            // A 404 is handled without reading the body, with a fixed message and both codes set
            // to 404.
            if (error.getResponse() != null && error.getResponse().getStatus() == 404) {

                ApiError apiError = new ApiError("Fel vid kontakt med server (kunde ej hittas - 404).");
                apiError.errorCode = 404;
                apiError.httpCode = 404;

                postApiErrorLog(new ApiErrorEvent(apiError, error.getUrl()));
                EventBus.getDefault().post(new ApiErrorEvent2(apiError, error.getUrl()));
            } else {
                // If getBodyAs yields null (for example when no response arrived), the fixed 503
                // error below is used.
                ApiError apiError = (ApiError) error.getBodyAs(ApiError.class);
                String fullUrl = error.getUrl();
                if (apiError != null) {
                    if (error.getUrl() != null) {
                        postApiErrorLog(new ApiErrorEvent(apiError, fullUrl));
                        EventBus.getDefault().post(new ApiErrorEvent2(apiError, fullUrl));
                    } else {
                        BusProvider.getBus().post(new ApiErrorEvent(apiError, fullUrl));
                        EventBus.getDefault().post(new ApiErrorEvent2(apiError, fullUrl));
                    }
                } else {
                    apiError = new ApiError("Gick inte att ansluta till servern. Vänligen kontrollera din uppkoppling.");
                    apiError.errorCode = 503;
                    apiError.httpCode = 503;
                    postApiErrorLog(new ApiErrorEvent(apiError, fullUrl));
                    EventBus.getDefault().post(new ApiErrorEvent2(apiError, fullUrl));
                }
            }
        } catch (Exception e) {
            ApiError apiError = new ApiError("Gick inte att ansluta till servern. Vänligen kontrollera din uppkoppling.");
            apiError.errorCode = 503;
            apiError.httpCode = 503;
            postApiErrorLog(new ApiErrorEvent(apiError, error.getUrl()));
            EventBus.getDefault().post(new ApiErrorEvent2(apiError, error.getUrl()));
        }
    }
}
