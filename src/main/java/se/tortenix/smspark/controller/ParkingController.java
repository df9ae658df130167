/*
 * Turns request events received through Otto @Subscribe handlers into ParkingApi calls and
 * publishes each successful result as events on the injected Otto bus, on the default EventBus, or
 * on both. onStartParking sends a parking start to one of three helpers, chosen by the parking
 * time type. The duration and stop-time helpers each pick one of two endpoints depending on
 * whether an evcsId is present. Only parking starts report to the ParkingListener, with the paid
 * flag and parking on success and a mapped error on failure. Every other handler leaves failures
 * to ApiCallback, which posts its own error events.
 */
package se.tortenix.smspark.controller;

import android.location.Location;

import com.google.gson.JsonElement;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

import se.tortenix.smspark.api.model.AlteredParkingResponse;
import se.tortenix.smspark.api.model.CustomerConnectionInfo;
import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.api.model.ParkingTime;
import se.tortenix.smspark.api.model.Payment;
import se.tortenix.smspark.api.model.WebLogin;
import se.tortenix.smspark.api.model.Zone;
import se.tortenix.smspark.api.model.ZoneRestriction;
import se.tortenix.smspark.callback.StartParkingCallbackData;
import se.tortenix.smspark.service.ParkingApi;
import se.tortenix.smspark.event.ApiErrorEvent2;
import se.tortenix.smspark.event.AlteredParkingResponseEvent;
import se.tortenix.smspark.event.CheckZoneEvent;
import se.tortenix.smspark.event.ClearEvent;
import se.tortenix.smspark.event.ConnectionInfoEvent;
import se.tortenix.smspark.event.ZoneRequestEvent;
import se.tortenix.smspark.event.RequestOngoingParkingsEvent;
import se.tortenix.smspark.event.ExtendParkingEvent;
import se.tortenix.smspark.event.FeaturesEvent;
import se.tortenix.smspark.event.GetNearbyZonesEvent;
import se.tortenix.smspark.event.LocationEvent;
import se.tortenix.smspark.event.ParkingChangedEvent;
import se.tortenix.smspark.event.ParkingDetailsEvent;
import se.tortenix.smspark.event.TerminateParkingEvent;
import se.tortenix.smspark.event.ParkingListEvent;
import se.tortenix.smspark.event.ParkingParcelEvent;
import se.tortenix.smspark.event.ParkingResponseEvent;
import se.tortenix.smspark.event.ParkingResponseParcelEvent;
import se.tortenix.smspark.event.ParkingSessionEvent;
import se.tortenix.smspark.event.ParkingVehicleEvent;
import se.tortenix.smspark.event.PaymentEvent;
import se.tortenix.smspark.event.RegnumChangeEvent;
import se.tortenix.smspark.event.ReloadEvent;
import se.tortenix.smspark.event.RequestWebLoginEvent;
import se.tortenix.smspark.event.SelectedParkingEvent;
import se.tortenix.smspark.event.StringEvent;
import se.tortenix.smspark.event.StringValueEvent;
import se.tortenix.smspark.event.TerminatedParkingEvent;
import se.tortenix.smspark.event.UpdatedParkingEvent;
import se.tortenix.smspark.event.WebLoginEvent;
import se.tortenix.smspark.event.ZoneEvent;
import se.tortenix.smspark.event.ZoneListEvent;
import se.tortenix.smspark.event.ZoneRestrictionEvent;
import se.tortenix.smspark.event.ZoneRestrictionEvent2;
import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.AppUtils;
import se.tortenix.smspark.util.preferences.SharedAppPreferences;

/**
 * Keeps no mutable state, because its fields are set once in the constructor. Each handler is
 * therefore independent, and results arrive only through the Retrofit callbacks.
 */
public class ParkingController {

    private static final String LOG_TAG = ParkingController.class.getSimpleName();
    /**
     * Otto bus for success events; error events are posted by ApiCallback on its own buses, not
     * through this field.
     */
    private final Bus bus;
    private final ParkingApi api;
    /**
     * Never null after construction, so the callbacks call it without a check.
     */
    private final ParkingListener listener;

    public ParkingController(ParkingApi api, Bus bus, ParkingListener listener) {
        this.api = api;
        this.bus = bus;
        // A null listener is replaced by NoOpListener. Start callbacks can then always call the
        // listener, and its calls simply do nothing.
        this.listener = listener == null ? new NoOpListener() : listener;
    }

    /**
     * Calls getParking on the response, so a null response would throw here instead of reaching
     * the listener.
     */
    private void notifyParkingAltered(boolean paid, AlteredParkingResponse response) {
        listener.onParkingAltered(new StartParkingCallbackData(paid, response.getParking()));
    }

    /**
     * repeating and paid are sent as integers. For example, repeating=true and paid=false send 1
     * and 0. lat and lng are null when the start event carried no location.
     */
    private void startLongTermParking(int zoneCode, final Vehicle vehicle, String longTermId, boolean repeating, final boolean paid, Double lat, Double lng) {
        api.startLongTermParking(zoneCode, vehicle.getRegnum(), longTermId, repeating ? 1 : 0, paid ? 1 : 0, lat, lng, new ApiCallback<AlteredParkingResponse>() {
            @Override
            public void success(AlteredParkingResponse alteredParkingResponse, Response response) {
                // Success order is the ParkingVehicleEvent with the vehicle on Otto, then
                // ReloadEvent on EventBus, then the listener; all three start helpers keep this
                // order.
                bus.post(new ParkingVehicleEvent(alteredParkingResponse, vehicle));
                EventBus.getDefault().post(new ReloadEvent());
                notifyParkingAltered(paid, alteredParkingResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // Calling super keeps the bus error events. The listener then gets a separate
                // ApiErrorEvent2 built by ErrorMapper from the same error.
                super.failure(error);
                listener.onError(ErrorMapper.toEvent(error));
            }
        });
    }

    /**
     * A null evcsId starts a duration parking without a charging option. Any other value is sent
     * as the charging option of the parking.
     */
    private void startDurationParking(int zoneCode, final Vehicle vehicle, String
            duration, final boolean paid, final String evcsId, Double lat, Double lng) {
        if (evcsId == null) {
            api.startParkingByTimeNoEvcs(zoneCode, vehicle.getRegnum(), duration, paid ? 1 : 0, lat, lng, new ApiCallback<AlteredParkingResponse>() {
                @Override
                public void success(AlteredParkingResponse alteredParkingResponse, Response response) {
                    bus.post(new ParkingVehicleEvent(alteredParkingResponse, vehicle));
                    EventBus.getDefault().post(new ReloadEvent());
                    notifyParkingAltered(paid, alteredParkingResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    listener.onError(ErrorMapper.toEvent(error));
                }
            });
        } else {
            // Callbacks match the branch above; only the endpoint and the added evcsId argument
            // differ.
            api.startParkingByTime(zoneCode, vehicle.getRegnum(), duration, paid ? 1 : 0, evcsId, lat, lng, new ApiCallback<AlteredParkingResponse>() {
                @Override
                public void success(AlteredParkingResponse alteredParkingResponse, Response response) {
                    bus.post(new ParkingVehicleEvent(alteredParkingResponse, vehicle));
                    EventBus.getDefault().post(new ReloadEvent());
                    notifyParkingAltered(paid, alteredParkingResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    listener.onError(ErrorMapper.toEvent(error));
                }
            });
        }
    }

    /**
     * This follows the same rule as duration parking: no evcsId starts a parking without a
     * charging option, and an evcsId is sent with it.
     */
    private void startStopTimeParking(int zoneCode, final Vehicle vehicle, String
            stopTime, final boolean paid, final String evcsId, Double lat, Double lng) {
        // The stop time travels as the same string argument position that duration parking uses
        // for its duration.
        if (evcsId == null) {
            api.startParkingNoEvcs(zoneCode, vehicle.getRegnum(), stopTime, paid ? 1 : 0, lat, lng, new ApiCallback<AlteredParkingResponse>() {
                @Override
                public void success(AlteredParkingResponse alteredParkingResponse, Response response) {
                    bus.post(new ParkingVehicleEvent(alteredParkingResponse, vehicle));
                    EventBus.getDefault().post(new ReloadEvent());
                    notifyParkingAltered(paid, alteredParkingResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    listener.onError(ErrorMapper.toEvent(error));
                }
            });
        } else {
            // Apart from the endpoint and the evcsId argument, this matches the no-evcsId branch
            // above.
            api.startParking(zoneCode, vehicle.getRegnum(), stopTime, paid ? 1 : 0, evcsId, lat, lng, new ApiCallback<AlteredParkingResponse>() {
                @Override
                public void success(AlteredParkingResponse alteredParkingResponse, Response response) {
                    bus.post(new ParkingVehicleEvent(alteredParkingResponse, vehicle));
                    EventBus.getDefault().post(new ReloadEvent());
                    notifyParkingAltered(paid, alteredParkingResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    listener.onError(ErrorMapper.toEvent(error));
                }
            });
        }
    }

    /**
     * The updated parking goes only to the default EventBus as UpdatedParkingEvent. Failures reach
     * ApiCallback only, and the listener is not told.
     */
    @Subscribe
    public void onChangeRegnum(RegnumChangeEvent regnumChangeEvent) {
        api.updateParkingRegnum(regnumChangeEvent.getParkingNumber(), regnumChangeEvent.getRegnum(), new ApiCallback<Parking>() {
            @Override
            public void success(Parking parking, Response response) {
                EventBus.getDefault().post(new UpdatedParkingEvent(parking));
            }
        });
    }

    /**
     * Otto delivers by event type, so every StringValueEvent posted on the bus starts this lookup,
     * with its value passed to getCustomerConnection.
     */
    @Subscribe
    public void onCheckCustomerConnectionEvent(StringValueEvent stringValueEvent) {
        AppUtils.logDebug(LOG_TAG, "CheckCustomerConnectionEvent");
        api.getCustomerConnection(stringValueEvent.getValue(), new ApiCallback<CustomerConnectionInfo>() {
            @Override
            public void success(final CustomerConnectionInfo connectionInfo, Response response) {
                bus.post(new ConnectionInfoEvent(connectionInfo));
            }
        });
    }

    /**
     * Both endpoints post the same pair of events: ZoneRestrictionEvent on Otto and
     * ZoneRestrictionEvent2 on EventBus. Only the inclusion of the start time differs.
     */
    @Subscribe
    public void onCheckZoneEvent(final CheckZoneEvent checkZoneEvent) {
        AppUtils.logDebug(LOG_TAG, "Check zone event for " + checkZoneEvent.getZoneCode() + " , " + checkZoneEvent.getStartTime() + " , " + checkZoneEvent.getParkingTimeMinutes());
        // Only a start time above 0 is sent. Zero or a negative value falls back to the plain zone
        // check.
        if (checkZoneEvent.getStartTime() > 0) {
            api.checkZoneRestrictionWithStart(
                    checkZoneEvent.getZoneCode(),
                    checkZoneEvent.getStartTime(),
                    checkZoneEvent.getParkingTimeMinutes(),
                    new ApiCallback<ZoneRestriction>() {
                        @Override
                        public void success(ZoneRestriction zoneRestriction, Response response) {
                            bus.post(new ZoneRestrictionEvent(zoneRestriction));
                            EventBus.getDefault().post(new ZoneRestrictionEvent2(zoneRestriction));
                        }
                    });
        } else {
            api.checkZoneRestriction(checkZoneEvent.getZoneCode(),
                    checkZoneEvent.getParkingTimeMinutes(),
                    new ApiCallback<ZoneRestriction>() {
                        @Override
                        public void success(ZoneRestriction zoneRestriction, Response response) {
                            bus.post(new ZoneRestrictionEvent(zoneRestriction));
                            EventBus.getDefault().post(new ZoneRestrictionEvent2(zoneRestriction));
                        }
                    });
        }
    }

    /**
     * The event's time value is sent as the parking's new stop time. The returned parking is
     * posted as ParkingParcelEvent on Otto and as ParkingChangedEvent on EventBus.
     */
    @Subscribe
    public void onExtendParkingEvent(ExtendParkingEvent event) {

        AppUtils.logDebug(LOG_TAG, "extend parking");
        api.updateParkingStopTime(event.getParkingNumber(), event.getTimeValue(),
                new ApiCallback<Parking>() {
                    @Override
                    public void success(Parking parking, Response response) {
                        bus.post(new ParkingParcelEvent(parking));
                        EventBus.getDefault().post(new ParkingChangedEvent(parking));
                    }
                });
    }

    @Subscribe
    public void onGetNearbyZonesEvent(GetNearbyZonesEvent event) {
        // LinkedHashMap keeps the query options in the order they are put below.
        Map<String, String> options = new LinkedHashMap<String, String>();
        options.put("lat", String.valueOf(event.getLatitude()));
        options.put("lng", String.valueOf(event.getLongitude()));
        options.put("distance",
                String.valueOf(event.getDistance()));
        // The offset comes from the event's getDefaultValue.
        options.put("offset", String.valueOf(event.getDefaultValue()));

        // A limit of -1 leaves the parameter out, so the server's default applies. For example, a
        // limit of 50 adds limit=50.
        if (event.getLimit() != -1) {
            options.put("limit", String.valueOf(event.getLimit()));
        }
        // The same migration flag passed to getZone and searchFeatures is sent here as a string
        // query option.
        options.put("include_disabled_when_migrated", String.valueOf(ConstantProvider.INSTANCE.includeDisabledWhenMigrated()));
        AppUtils.logDebug("ZoneMap", "lat: "
                + event.getLatitude() + ", lng: "
                + event.getLongitude() + " , distance: "
                + event.getDistance());
        api.getZones(options, new ApiCallback<List<Zone>>() {
            @Override
            public void success(List<Zone> zonesList, Response response) {
                // The zone list is posted only to Otto as ZoneListEvent.
                AppUtils.logDebug(LOG_TAG, "Zone search success count: " + zonesList.size());
                bus.post(new ZoneListEvent(zonesList));
            }
        });
    }

    /**
     * Every StringEvent on the bus starts this request, and its text is used as the parking
     * number.
     */
    @Subscribe
    public void onGetSingleParking(StringEvent event) {
        AppUtils.logDebug(LOG_TAG, "Request single parking for " + event.getText());
        api.getParking(event.getText(), new ApiCallback<Parking>() {
            @Override
            public void success(Parking parkingResponse, Response response) {
                // Details go only to the default EventBus.
                EventBus.getDefault().post(new ParkingDetailsEvent(parkingResponse));
            }
        });
    }

    @Subscribe
    public void onGetSingleZoneEvent(ZoneRequestEvent zoneRequestEvent) {
        // Here the migration flag is passed directly as an argument, not through an options map.
        api.getZone(zoneRequestEvent.getZoneCode(), ConstantProvider.INSTANCE.includeDisabledWhenMigrated(),
                new ApiCallback<Zone>() {
                    @Override
                    public void success(Zone zone, Response response) {
                        EventBus.getDefault().post(new ZoneEvent(zone));
                    }
                });
    }

    /**
     * The event is only a trigger and its fields are not read. The search uses the fixed filter
     * "present", and the list is posted on Otto.
     */
    @Subscribe
    public void onRequestOngoingParkings(RequestOngoingParkingsEvent event) {
        AppUtils.logDebug(LOG_TAG, "Request ongoing");
        api.searchParkings("present", new ApiCallback<List<Parking>>() {
            @Override
            public void success(List<Parking> parkingList, Response response) {
                bus.post(new ParkingListEvent(parkingList));
            }
        });
    }

    /**
     * A ClearEvent starts an account payment fetch; the event's contents are not used.
     */
    @Subscribe
    public void onRequestPayment(ClearEvent event) {
        api.getAccountPayment(new ApiCallback<Payment>() {
            @Override
            public void success(Payment payment, Response response) {
                bus.post(new PaymentEvent(payment));
            }
        });
    }

    @Subscribe
    public void onRequestWebLogin(RequestWebLoginEvent event) {
        // With no page the map stays empty, so the web login request carries no options.
        Map<String, String> options = new LinkedHashMap<String, String>();
        if (event.getPage() != null) {
            options.put("page", event.getPage());
        }
        api.getWebLogin(options, new ApiCallback<WebLogin>() {
            @Override
            public void success(final WebLogin webLogin, Response response) {
                bus.post(new WebLoginEvent(webLogin));
            }
        });
    }

    /**
     * The map's camera position asks the zones around it; they come back as GeoJSON features.
     */
    @Subscribe
    public void onSearchFeaturesEvent(LocationEvent event) {
        // The app code is read from the shared preferences on every call, so those preferences
        // need to be available before the first LocationEvent arrives.
        api.searchFeatures(SharedAppPreferences.Companion.requireInstance().getAppCode(),
                event.getLat(), event.getLng(), event.getDistance(), ConstantProvider.INSTANCE.includeDisabledWhenMigrated(),
                new ApiCallback<JsonElement>() {
                    @Override
                    public void success(JsonElement features, Response response) {
                        // The GeoJSON is passed on unparsed as a JsonElement inside FeaturesEvent
                        // on the default EventBus.
                        EventBus.getDefault().post(new FeaturesEvent(features));
                    }
                });
    }

    /**
     * The only handler whose outcome reaches the ParkingListener: success through
     * notifyParkingAltered, failure through onError.
     */
    @Subscribe
    public void onStartParking(ParkingSessionEvent event) {
        int zoneCode = event.getZoneCode();
        ParkingTime parkingTime = event.getParkingTime();
        boolean paid = event.getPaid();
        Location lastLocation = event.getLocation();
        Vehicle vehicle = event.getVehicle();
        String evcsId = event.getEvcsId();
        // Without a location, lat and lng stay null and are passed on as null coordinates.
        Double lat = null;
        Double lng = null;
        if (lastLocation != null) {
            lat = lastLocation.getLatitude();
            lng = lastLocation.getLongitude();
        }
        // There is no default case, so a type outside these three starts no parking and produces
        // no listener call.
        switch (parkingTime.getType()) {
            case DURATION:
                // Duration and stop-time parkings both take getTimeValue; the type decides whether
                // it is read as a duration or a stop time.
                startDurationParking(zoneCode, vehicle, parkingTime.getTimeValue(), paid, evcsId, lat, lng);
                break;
            case STOP_TIME:
                startStopTimeParking(zoneCode, vehicle, parkingTime.getTimeValue(), paid, evcsId, lat, lng);
                break;
            case LONG_TERM:
                // Long-term parking ignores the time value and evcsId, and sends the parking
                // time's ID and repeating flag instead.
                startLongTermParking(zoneCode, vehicle, parkingTime.getID(), parkingTime.isRepeating(), paid, lat, lng);
                break;
        }
    }

    /**
     * Stops the parking by its number. The response is posted as ParkingResponseParcelEvent on
     * Otto and TerminatedParkingEvent on EventBus, and the listener is not called.
     */
    @Subscribe
    public void onTerminateParkingEvent(TerminateParkingEvent event) {
        Parking parking = event.getParking();
        AppUtils.logDebug(LOG_TAG, "terminate parking " + parking.getNumber());
        api.stopParking(parking.getNumber(),
                new ApiCallback<AlteredParkingResponse>() {
                    @Override
                    public void success(AlteredParkingResponse parkingResponse,
                                        Response response) {
                        bus.post(new ParkingResponseParcelEvent(parkingResponse));
                        EventBus.getDefault().post(new TerminatedParkingEvent(parkingResponse));
                    }
                });
    }

    /**
     * Every SelectedParkingEvent posted on the bus triggers a stop of the repeating parking for
     * the selected parking's number.
     */
    @Subscribe
    public void onTerminateRepeatingParkingEvent(SelectedParkingEvent event) {
        Parking parking = event.getParking();
        AppUtils.logDebug(LOG_TAG, "terminate repeating parparking " + parking.getNumber());
        api.stopRepeatingParking(parking.getNumber(),
                new ApiCallback<AlteredParkingResponse>() {
                    @Override
                    public void success(AlteredParkingResponse parkingResponse,
                                        Response response) {
                        // Unlike plain termination, this posts ParkingResponseEvent and
                        // AlteredParkingResponseEvent.
                        bus.post(new ParkingResponseEvent(parkingResponse));
                        EventBus.getDefault().post(new AlteredParkingResponseEvent(parkingResponse));
                    }
                });
    }

    /**
     * Receives outcomes of parking starts only: onParkingAltered after a successful start, onError
     * after a failed one.
     */
    public interface ParkingListener {
        void onParkingAltered(StartParkingCallbackData data);

        void onError(ApiErrorEvent2 error);
    }

    /**
     * Stands in when the constructor gets a null listener, so parking starts can run without
     * anyone observing them.
     */
    private static class NoOpListener implements ParkingListener {
        @Override
        public void onParkingAltered(StartParkingCallbackData data) {
            // no-op
        }

        @Override
        public void onError(ApiErrorEvent2 error) {
            // no-op
        }
    }
}
