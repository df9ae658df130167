/*
 * Hosts a tabbed pager with a navigation drawer and coordinates parking flows through two event
 * buses. Otto events from BusProvider are handled only between onResume and onPause. EventBus
 * events, including sticky results posted from parking details, are handled between onStart and
 * onStop. Starting in a zone shows a progress dialog, posts a zone request and turns the zone
 * reply into a zone selection. A registration change runs from a ParkingEvent through vehicle
 * selection and confirmation dialogs to a RegnumChangeEvent. Session state, analytics and the last
 * known location are shared across these handlers, and programmatic tab switches raise a flag so
 * the page listener skips logging them.
 */
package se.tortenix.smspark;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.koin.java.KoinJavaComponent;

import se.tortenix.analytics.AnalyticsEvent;
import se.tortenix.analytics.AnalyticsManager;
import se.tortenix.smspark.alarm.ParkingLocationStore;
import se.tortenix.smspark.adapters.MainPagerAdapter;
import se.tortenix.smspark.analytics.AnalyticsEvents;
import se.tortenix.smspark.analytics.EasyParkAnalyticsManager;
import se.tortenix.smspark.api.model.Parking;
import se.tortenix.smspark.api.model.ZoneRestriction;
import se.tortenix.smspark.api.model.migration.text.MigrationConfirmationTexts;
import se.tortenix.smspark.event.AlteredParkingEvent;
import se.tortenix.smspark.event.AlteredParkingFlagEvent;
import se.tortenix.smspark.event.ApiErrorEvent;
import se.tortenix.smspark.event.CancelEvent;
import se.tortenix.smspark.event.ZoneRequestEvent;
import se.tortenix.smspark.event.ParkingEvent;
import se.tortenix.smspark.event.ParkingNumberEvent;
import se.tortenix.smspark.event.ParkingParcelEvent;
import se.tortenix.smspark.event.ParkingResponseEvent;
import se.tortenix.smspark.event.ExtendedParkingEvent;
import se.tortenix.smspark.event.ParkingResponseParcelEvent;
import se.tortenix.smspark.event.ParkingSessionEvent;
import se.tortenix.smspark.event.ParkingVehicleEvent;
import se.tortenix.smspark.event.RegnumChangeEvent;
import se.tortenix.smspark.event.RequestWebLoginEvent;
import se.tortenix.smspark.event.StringEvent;
import se.tortenix.smspark.event.StringValueEvent;
import se.tortenix.smspark.event.UpdatedParkingEvent;
import se.tortenix.smspark.event.VehicleEvent;
import se.tortenix.smspark.event.WebLoginTargetEvent;
import se.tortenix.smspark.event.WebTargetEvent;
import se.tortenix.smspark.event.ZoneEvent;
import se.tortenix.smspark.event.ZoneRestrictionEvent;
import se.tortenix.smspark.event.ZoneSelectionEvent;
import se.tortenix.smspark.fragment.ExtendParkingDialog;
import se.tortenix.smspark.fragment.MigrationConfirmationDialogFragment;
import se.tortenix.smspark.fragment.RegnumConfirmDialogFragment;
import se.tortenix.smspark.fragment.RegnumConfirmFragment;
import se.tortenix.smspark.fragment.RepeatingParkingTerminatedDialog;
import se.tortenix.smspark.fragment.StartParkingDialog;
import se.tortenix.smspark.fragment.TerminatedParkingDialog;
import se.tortenix.smspark.fragment.VehicleSelectFragment;
import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.AppUtils;
import se.tortenix.smspark.util.DateTimeUtils;
import se.tortenix.smspark.util.location.FusedLocationProvider;
import se.tortenix.smspark.view.SlidingTabLayout;

/**
 * Implements the start, vehicle-select, registration-confirm and migration-confirm callbacks, so
 * fragments and the launcher helper can drive tab changes, dialogs and bus posts through this
 * activity.
 */
public class ParkingActivity extends AppRegRedirectActivity implements ParkingStartListener, VehicleSelectFragment.VehicleSelectListener,
    RegnumConfirmDialogFragment.RegnumConfirmListener, MigrationConfirmationDialogFragment.Callback {

    private static final String TAG = ParkingActivity.class.getSimpleName();

    private ProgressDialog progressDialog;

    /**
     * Session, analytics and event-factory dependencies are resolved from Koin once, when the
     * activity object is constructed.
     */
    private ParkingSessionState parkingSession = KoinJavaComponent.inject(ParkingSessionState.class).getValue();
    private AnalyticsManager analytics = KoinJavaComponent.inject(AnalyticsManager.class).getValue();
    private EasyParkAnalyticsManager easyParkAnalytics = KoinJavaComponent.inject(EasyParkAnalyticsManager.class).getValue();
    private AnalyticsEvents trackerFactory = KoinJavaComponent.inject(AnalyticsEvents.class).getValue();

    /**
     * Null until the location stream delivers a fix, and then updated on each later fix;
     * trackManualEndParking reads it to measure the distance to the stored parking location.
     */
    private Location lastLocation;

    /**
     * Set just before any programmatic tab change so that switch is not logged as user navigation.
     * Only the pager listener's page callback clears it, so it is set only when the tab changes.
     */
    private Boolean suppressPageTracking = false;
    /**
     * The parking whose registration is being changed, set by onChangeParkingRegnum; while it is
     * null, the vehicle-select and confirm callbacks do nothing.
     */
    private Parking parking;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * Prevents a second restriction alert from stacking on an open one; the alert's dismiss
     * listener sets it back to false.
     */
    private boolean dialogShown;

    private void showAccountTab(RequestWebLoginEvent.WebTarget target) {
        // The flag is true only when the pager will actually move; if the account tab is already
        // showing, setCurrentItem fires no page callback, so a true flag would wrongly suppress
        // the next user swipe.
        suppressPageTracking = viewPager.getCurrentItem() != 2;
        viewPager.setCurrentItem(2);
        if (target != null) {
            // The target is posted only after the switch, for whichever account page component
            // handles WebLoginTargetEvent.
            EventBus.getDefault().post(new WebLoginTargetEvent(target));
        }
    }

    private void showRegnumDialog() {
        VehicleSelectFragment vehicleSelectFragment = VehicleSelectFragment.newInstance(getResources().getInteger(R.integer.REQUEST_SELECT_CAR),
                R.string.choose_new_regnumber_title);
        vehicleSelectFragment.show(getSupportFragmentManager(), "dialog");
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private String[] getTabTitles() {
        return getResources().getStringArray(R.array.parking_tabs_titles);
    }

    private void openParkingDetails(String parkingNumber) {
        // A null number does nothing, so no details screen opens without a parking to show.
        if (parkingNumber != null) {
            BusProvider.getBus().post(new StringEvent(parkingNumber));
            Intent parkingDetailsIntent = new Intent(this, ParkingDetailsActivity.class);
            startActivity(parkingDetailsIntent);
            // The number is posted as sticky after startActivity, so the details screen still
            // receives it when it registers with EventBus later.
            EventBus.getDefault().postSticky(new ParkingNumberEvent(parkingNumber, true));
        }

    }

    private void showExtendDialog(ParkingParcelEvent parkingEvent) {
        ExtendParkingDialog dialog = ExtendParkingDialog.ExtendParkingDialogFactory.newInstance(parkingEvent);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void showTerminatedDialog(ParkingResponseParcelEvent responseEvent, boolean activeParking) {
        // Analytics are logged before the dialog is shown, using the parking carried in the
        // response.
        trackManualEndParking(responseEvent.getParking());

        TerminatedParkingDialog dialog = TerminatedParkingDialog.TerminatedParkingDialogFactory.newInstance(responseEvent);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void removeStickyEvent(Object event) {
        EventBus.getDefault().removeStickyEvent(event);
    }

    private void showRepeatingDialog(ParkingResponseEvent repeatingParkingEvent) {
        RepeatingParkingTerminatedDialog dialog = RepeatingParkingTerminatedDialog.RepeatingParkingTerminatedDialogFactory.newInstance(repeatingParkingEvent);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void handleVehicleChange(Vehicle vehicle) {
        // Registration numbers are compared ignoring case, so "ABC123" and "abc123" count as the
        // same vehicle and fall through to the final branch, which clears the confirmed flag.
        if (!vehicle.getRegnum().equalsIgnoreCase(parkingSession.getRegNumber()) && parkingSession.isCompanyParking()) {
            // For a company parking with a different vehicle, the session is marked confirmed and
            // the new registration is broadcast as a StringValueEvent.
            parkingSession.setConfirmed(true);
            BusProvider.getBus().post(new StringValueEvent((vehicle.getRegnum())));
        } else if (!vehicle.getRegnum().equalsIgnoreCase(parkingSession.getRegNumber())) {
            // For a private parking with a different vehicle, the customer connection info is
            // cleared; confirmation is set only when the session already held a registration
            // number. On the edit path, setVehicle has already run, so these checks see the
            // session after that update.
            parkingSession.setCustomerConnectionInfo(null);
            if (parkingSession.getRegNumber() != null) {
                parkingSession.setConfirmed(true);
            } else {
                parkingSession.setConfirmed(false);
            }
        } else {
            parkingSession.setConfirmed(false);
        }
        BusProvider.getBus().post(new VehicleEvent(vehicle));
        // On the tickets tab (index 1), the change is also routed through onVehicleSelected, which
        // opens the regnum confirm dialog only if a parking is waiting for a registration change.
        if (viewPager.getCurrentItem() == 1) {
            onVehicleSelected(getResources().getInteger(R.integer.REQUEST_SELECT_CAR), vehicle);
        }
    }


    @Override
    public void onVehicleSelected(int requestCode, Vehicle vehicle) {
        // This comparison is case-sensitive, unlike the one in handleVehicleChange; selecting the
        // parking's current registration shows no dialog.
        if (parking != null && !vehicle.getRegnum().equals(parking.getRegnum())) {
            int regnumRequestCode = getResources().getInteger(R.integer.REQUEST_SELECT_CAR);
            RegnumConfirmDialogFragment fragment = RegnumConfirmDialogFragment.newInstance(regnumRequestCode, vehicle.getRegnum(), parking.getRegnum());
            fragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onConfirmationTexts(MigrationConfirmationTexts texts) {
        MigrationConfirmationDialogFragment fragment = MigrationConfirmationDialogFragment.newInstance(texts);
        fragment.show(getSupportFragmentManager(), "MigrationConfirmationDialogFragment");
    }

    @Override
    public void onParkingDetails(String parkingNumber) {
        // Switches to the tickets tab first, so returning from the details screen lands on the
        // ongoing parkings.
        onOngoingParkings();
        openParkingDetails(parkingNumber);
    }

    @Override
    public void onOngoingParkings() {
        suppressPageTracking = viewPager.getCurrentItem() != 1;
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onStartParkingInZone(int zoneCode, String origin) {
        // Clears any earlier zone from the session before the new request, so nothing reads it
        // until the reply arrives.
        parkingSession.setZone(null);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.fetching_zone);
        progressDialog.show();

        // Origin and zone code are stored before the zone request goes out.
        parkingSession.setPendingOrigin(origin);
        parkingSession.setPendingOriginZoneCode(zoneCode);
        // The reply arrives as a ZoneEvent, handled by onGetZoneSuccessEvent, or as an
        // ApiErrorEvent; both dismiss this progress dialog.
        BusProvider.getBus().post(new ZoneRequestEvent(zoneCode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug(TAG, "onActivityResult : " + requestCode + " : " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the data intent is read without a null check, and anything other than a
        // Vehicle is a deliberate crash. Only this edit path saves the vehicle to the session before
        // handling the change.
        if (requestCode == SelectVehicleActivity.REQUEST_EDIT_VEHICLE) {
            if (resultCode == RESULT_OK) {
                Serializable serializable = data.getSerializableExtra(SelectVehicleActivity.EXTRA_VEHICLE_KEY);
                if (serializable instanceof Vehicle) {
                    Vehicle vehicle = (Vehicle) serializable;
                    parkingSession.setVehicle(vehicle);
                    handleVehicleChange(vehicle);
                } else {
                    throw new RuntimeException("Select Vehicle activity should return instance of Vehicle");
                }
            }
        } else if (requestCode == SelectVehicleActivity.REQUEST_CREATE_VEHICLE) {
            // The create path does not store the vehicle in the session here, matching the false
            // update flag sent in onAddVehicleSelected.
            if (resultCode == RESULT_OK) {
                Serializable serializable = data.getSerializableExtra(CreateVehicleActivity.EXTRA_VEHICLE);
                if (serializable instanceof Vehicle) {
                    Vehicle vehicle = (Vehicle) serializable;
                    handleVehicleChange(vehicle);
                } else {
                    throw new RuntimeException("Create Vehicle activity should return instance of Vehicle");
                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onApiErrorEvent(ApiErrorEvent event) {
        // Dismisses the zone-fetch or start-parking progress dialog, so a failed request does not
        // leave it on screen.
        dismissProgress();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open left drawer first and leaves the activity only when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must be told about configuration changes so its toolbar indicator
        // matches the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking);
        DateTimeUtils.INSTANCE.initialize(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        drawerLayout = findViewById(R.id.parkingDrawerLayout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary_dark));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.empty, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                analytics.logEvent(trackerFactory.moreLanded());
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        FragmentManager fm = getSupportFragmentManager();
        viewPager = findViewById(R.id.parkingViewPager);
        // Keeps pages up to two positions away from the current one alive, so their fragments stay
        // attached while other tabs show.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MainPagerAdapter(fm, getTabTitles()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0, 1 and 2 map to parking, tickets and account; any other position
                // logs nothing.
                if (!suppressPageTracking) {
                    AnalyticsEvent event = null;
                    switch (position) {
                        case 0:
                            event = trackerFactory.navigatedToParking();
                            break;
                        case 1:
                            event = trackerFactory.navigatedToTickets();
                            break;
                        case 2:
                            event = trackerFactory.navigatedToAccount();
                            break;
                    }
                    if (event != null) analytics.logEvent(event);
                }
                // The flag is cleared on every selection, logged or not, so only one programmatic
                // switch is ever skipped. Example: on tab 0, showAccountTab sets it,
                // onPageSelected(2) skips logging and resets it, and a later swipe to tab 1 is
                // logged.
                suppressPageTracking = false;
            }
        });

        tabLayout = findViewById(R.id.parkingSlidingTabs);
        tabLayout.setViewPager(viewPager);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.primary);
            }

            @Override
            public int getDividerColor(int position) {
                return Color.WHITE;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Launch extras are dispatched to this activity's listener callbacks; onNewIntent does
            // the same for an activity that is already running.
            ParkingActivityLauncher.dispatchParkingAction(extras, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending analytics are flushed before the activity is torn down.
        easyParkAnalytics.flush();
        super.onDestroy();
    }

    @Subscribe(sticky = true)
    public void onExtendParkingResponseFromParkingDetailsEvent(ExtendedParkingEvent event) {
        showExtendDialog(new ParkingParcelEvent(event.getResponse()));
        removeStickyEvent(event);
    }

    @Subscribe
    public void onGetZoneSuccessEvent(ZoneEvent zoneResponse) {
        dismissProgress();
        AppUtils.logDebug(TAG, "Get zone success: " + zoneResponse.getZone().getZoneCode());
        // Dismisses the "fetching zone" progress and passes the fetched zone on to the Otto bus as
        // a ZoneSelectionEvent.
        BusProvider.getBus().post(new ZoneSelectionEvent(zoneResponse.getZone()));
    }

    @Subscribe
    public void onChangeParkingRegnum(ParkingEvent parkingEvent) {
        parking = parkingEvent.getParking();
        showRegnumDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            ParkingActivityLauncher.dispatchParkingAction(extras, this);
        }
    }

    @com.squareup.otto.Subscribe
    public void onNewZoneRestrictionEvent(ZoneRestrictionEvent event) {
        ZoneRestriction restriction = event.getRestriction();
        // Nothing is shown when the time is allowed. A timeRule of 1 takes precedence over
        // isForbiddenNow; for example, timeRule 1 with isForbiddenNow true still shows the
        // maximum-time texts.
        if (!restriction.isTimeOk) {
            String title;
            String message;
            if (restriction.timeRule == 1) {
                title = getString(R.string.max_time_exceeded_title);
                message = getString(R.string.parking_time_limit_exceeded);
            } else if (restriction.isForbiddenNow) {
                title = getString(R.string.forbidden_now_title);
                message = getString(R.string.forbidden_now);
            } else {
                title = getString(R.string.forbidden_now_title);
                message = getString(R.string.parking_time_limit_exceeded);
            }
            // A restriction arriving while an alert is open is dropped rather than queued.
            if (!dialogShown) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ParkingActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShown = false;
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                dialogShown = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Otto handlers and the vehicle producer stop receiving once paused; onResume registers
        // them again.
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer state after any saved state has been
        // restored.
        drawerToggle.syncState();
    }

    @Subscribe
    public void onRegnumChanged(UpdatedParkingEvent changeRegnumResponse) {
        // Ignores updates that do not belong to a regnum change started in this activity.
        if (parking == null) return;

        String oldRegnum = parking.getRegnum();

        // A CancelEvent is posted before the confirmation fragment is shown, for whichever
        // EventBus subscribers handle it.
        EventBus.getDefault().post(new CancelEvent());

        String newRegnum = changeRegnumResponse.getUpdatedParking().getRegnum();

        // The new registration comes from the server's updated parking, and the old one from the
        // parking stored before the change.
        RegnumConfirmFragment regnumChangeDialogFragment = RegnumConfirmFragment.newInstance(newRegnum, oldRegnum);
        regnumChangeDialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Subscribe(sticky = true)
    public void onRepeatingParkingResponseFromParkingDetailsEvent(AlteredParkingEvent event) {
        showRepeatingDialog(new ParkingResponseEvent(event.getResponse()));
        removeStickyEvent(event);
    }

    @com.squareup.otto.Subscribe
    public void onRepeatingParkingTerminatedEvent(ParkingResponseEvent terminatedParkingResponseEvent) {
        // The same dialog is used for Otto-delivered terminations and for sticky results from
        // parking details.
        showRepeatingDialog(terminatedParkingResponseEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering with Otto also runs produceVehicleSelectedEvent, so current VehicleEvent
        // subscribers get the session vehicle on every resume.
        BusProvider.getBus().register(this);
        // A new provider and subscription are made on each resume, and results are delivered on
        // the main thread. Results with no location are logged with the result's error and leave
        // lastLocation unchanged.
        FusedLocationProvider provider = new FusedLocationProvider(getApplicationContext());
        provider.observeLocations()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(
                        r -> {
                            Location l = r.getLocation();
                            if (l != null) {
                                setLastLocation(l);
                            } else {
                                AppUtils.logError(TAG, "Failed to get location", r.getError());
                            }
                        },
                        t -> AppUtils.logError(TAG, "Failed to get location", t)
                );
    }

    @Subscribe
    public void onShowMyAccountEvent(WebTargetEvent targetEvent) {
        showAccountTab(targetEvent.getWebTarget());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check prevents a second register call, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @com.squareup.otto.Subscribe
    public void onStartParking(ParkingSessionEvent event) {
        dismissProgress();
        // Replaces any open progress with an indeterminate, non-cancelable one;
        // onStartParkingSuccess or an ApiErrorEvent dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.starting_parking), "", true, false);
    }

    @com.squareup.otto.Subscribe
    public void onStartParkingSuccess(ParkingVehicleEvent event) {
        dismissProgress();
        // Moves to the tickets tab without logging it as navigation, then shows the start
        // confirmation built from the event.
        suppressPageTracking = viewPager.getCurrentItem() != 1;
        viewPager.setCurrentItem(1);
        StartParkingDialog dialog = StartParkingDialog.StartParkingDialogFactory.newInstance(event);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true)
    public void onTerminatedParkingResponseFromParkingDetailsEvent(AlteredParkingFlagEvent event) {
        // The event's active flag is passed on, but showTerminatedDialog builds the dialog from
        // the response alone.
        showTerminatedDialog(new ParkingResponseParcelEvent(event.getResponse()), event.getActive());
        removeStickyEvent(event);
    }

    @Override
    public void onRegnumConfirmed(String newRegnum) {
        // Sends the parking number and the chosen registration to the Otto bus; nothing is sent if
        // no parking is awaiting a change.
        if (parking != null)
            BusProvider.getBus().post(new RegnumChangeEvent(parking.getNumber(), newRegnum));
    }

    @com.squareup.otto.Produce
    public VehicleEvent produceVehicleSelectedEvent() {
        // Returns the vehicle held in the session at call time.
        return new VehicleEvent(parkingSession.getVehicle());
    }

    @Override
    public void onAddVehicleSelected() {
        Intent createVehicleIntent = new Intent(this, CreateVehicleActivity.class);
        // Selecting the add action makes CreateVehicleActivity open in create mode.
        createVehicleIntent.setAction(CreateVehicleActivity.ACTION_CREATE_VEHICLE);
        // Passes false for updating the active vehicle. The result comes back under request code
        // REQUEST_CREATE_VEHICLE.
        createVehicleIntent.putExtra(CreateVehicleActivity.EXTRA_UPDATE_ACTIVE_VEHICLE_ON_CHANGE, false);
        startActivityForResult(createVehicleIntent, SelectVehicleActivity.REQUEST_CREATE_VEHICLE);
    }

    void trackManualEndParking(Parking parking) {
        // The stored location is looked up by parking number, so it is available only if one was
        // saved for this parking.
        ParkingLocationStore store = new ParkingLocationStore(parking.getNumber(), ParkingActivity.this);
        // -1 marks an unknown distance, and it is logged as null. Example: a stored spot 150 m
        // from the last fix logs 150.0; a missing stored location or no fix yet logs null.
        float distance = -1;
        if (store.getLocation() != null && lastLocation != null) {
            distance = store.getLocation().distanceTo(lastLocation);
        }
        analytics.logEvent(trackerFactory.commonManualEndParkingSuccess(parking, distance >= 0 ? distance : null));
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unconsumed by this activity, including the drawer
        // toggle's home item, since drawerToggle.onOptionsItemSelected is never called.
        return false;
    }
}
