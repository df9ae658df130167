/*
 * Builds the app's analytics events. Each public method turns one user action, plus its details,
 * into a named event with an attribute map, and every event goes through buildEvent. buildEvent
 * adds the elapsed usage seconds to every event. Most methods only build values.
 * startParkingSuccess, and parkingSuccessful through it, also read the shared parking session and
 * preferences and consume the session's pending origin, so the first of them to run for a zone
 * gets the origin and later ones do not. Times arrive as Unix seconds and become Joda DateTimes
 * for HH:mm strings and minute counts, and optional attributes lose their null entries through
 * withoutNullValues.
 */
package se.tortenix.smspark.analytics

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Minutes
import se.tortenix.analytics.AnalyticsEvent
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.api.model.Parking
import se.tortenix.smspark.event.ZoneSelectionMethod
import se.tortenix.smspark.model.Vehicle
import se.tortenix.smspark.util.preferences.AppPreferences
import se.tortenix.smspark.util.UsageTimer
import se.tortenix.smspark.util.VehicleIcons

/**
 * The session state is both read (service fee, far-from-zone flag) and written (pending origin).
 * The preferences are only read. Methods that take no session data build the same event however
 * often they are called, apart from the session length.
 */
class AnalyticsEvents(private val parkingSession: ParkingSessionState,
                      private val preferencesManager: AppPreferences) {

    // Returns the pending origin once if it belongs to the given zone, then clears it from the session
    private fun takePendingOrigin(zoneCode: Int): String? {
        // Stays null unless the zone code matches, so a caller for a different zone leaves the
        // pending origin in place for a later matching call.
        var origin: String? = null
        // Setting pendingOriginZoneCode to -1 makes the positive check fail on later calls, so they
        // return null until the session is given a new positive value. A zero or negative value
        // never yields an origin.
        if (parkingSession != null && parkingSession.pendingOriginZoneCode > 0 && parkingSession.pendingOriginZoneCode == zoneCode) {
            // The origin is read before it is cleared; swapping these steps would always return
            // null.
            origin = parkingSession.pendingOrigin
            parkingSession.pendingOrigin = null
            parkingSession.pendingOriginZoneCode = -1
        }
        return origin
    }

    fun onboardingStartTapped(): AnalyticsEvent {
        return buildEvent("Onboarding: Tapped Start")
    }

    fun onboardingLoginTapped(): AnalyticsEvent {
        return buildEvent("Onboarding: Tapped Login Directly")
    }

    fun loginCountryCodeChanged(countryCodeSelected: String,
                                previousCountryCode: String): AnalyticsEvent {
        // Both codes are sent as given, with no check that they differ.
        return buildEvent("Login: Changed Phone Countrycode",
                mapOf(
                        "Previous Country Code" to previousCountryCode,
                        "Country Code" to countryCodeSelected
                )
        )
    }

    fun loginSsnInfoTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped SSN Information Button")
    }

    fun loginPinLanded(): AnalyticsEvent {
        return buildEvent("Login: Landed On Login Pin Screen")
    }

    fun loginPinEntered(): AnalyticsEvent {
        return buildEvent("Login: Entered Pin")
    }

    fun loginPinSuccess(confirmedCustomer: Boolean?,
                                 earlierCustomer: Boolean?): AnalyticsEvent {
        // A nullable flag is reported as true only when it is exactly true, so both null and false
        // become false and the attribute is never missing.
        return buildEvent("Login: Entered Pin Successfully",
                mapOf(
                        "Confirmed Customer" to (confirmedCustomer == true),
                        "Earlier Customer" to (earlierCustomer == true)
                )
        )
    }

    fun loginBackPinTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped Back On Login Pin Screen")
    }

    fun loginPasswordLanded(): AnalyticsEvent {
        return buildEvent("Login: Landed On Login Password Screen")
    }

    fun loginConfirmPasswordTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped Confirm On Login Password Screen")
    }

    fun loginBackPasswordTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped Back On Login Password Screen")
    }

    fun loginForgotPasswordTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped Forgot Password")
    }

    fun loginRegistrationLanded(): AnalyticsEvent {
        return buildEvent("Login: Landed On Registration Screen")
    }

    fun loginRegistrationSubmitTapped(countryCodeSelected: String): AnalyticsEvent {
        return buildEvent("Login: Tapped Submit Registration Button On Registration Screen",
                mapOf (
                        "Country Code" to countryCodeSelected
                )
        )
    }

    fun loginRegistrationSuccess(accountType: ContactType, countryCodeSelected: String): AnalyticsEvent {
        // The account type goes into the map as the value itself, while most other methods here
        // send a toString() form.
        return buildEvent("Login: Submitted Registration Successfully",
                mapOf(
                        "Account Type" to accountType,
                        "Country Code" to countryCodeSelected
                )
        )
    }

    fun loginRegistrationFailure(error: RegistrationError, source: RegistrationScreenName): AnalyticsEvent {
        return buildEvent("Login: Logged In Unsuccessfully",
                mapOf(
                        "Error" to error.toString(),
                        "Source" to source.toString()
                )
        )
    }

    fun loginNewPasswordLanded(): AnalyticsEvent {
        return buildEvent("Login: Landed On Login New Password Screen")
    }

    fun loginConfirmNewPasswordTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped Confirm On Login New Password Screen")
    }

    fun loginBackNewPasswordTapped(): AnalyticsEvent {
        return buildEvent("Login: Tapped Back On Login New Password Screen")
    }

    fun loginTermsViewed(): AnalyticsEvent {
        return buildEvent("Login: Viewed Terms And Conditions")
    }

    fun loginSuccess(accountType: IdentifierType, source: PasswordFlowScreen): AnalyticsEvent {
        return buildEvent("Login: Logged In Successfully",
                mapOf(
                        "Account Type" to accountType.toString(),
                        "Source" to source.toString()
                )
        )
    }

    fun emailMissingAddTapped(): AnalyticsEvent {
        return buildEvent("Email Missing Alert: Tapped Add Email")
    }

    fun emailMissingLaterTapped(postponeClicks: Int): AnalyticsEvent {
        // The count is sent as an Int exactly as the caller tracked it; this method keeps no count
        // of its own.
        return buildEvent("Email Missing Alert: Tapped Later",
                mapOf("Tap Count" to postponeClicks)
        )
    }

    fun selectZoneLanded(destination: ListKind): AnalyticsEvent {
        return buildEvent("Select Zone: Landed On Select Zone Screen",
                mapOf("Destination" to destination.toString())
        )
    }

    fun selectZoneSelected(source: ListItemKind,
                           distance: Int?,
                           zoneCode: String): AnalyticsEvent {
        // Distance is optional. When it is null, withoutNullValues removes the "Distance" key
        // entirely rather than sending a null value, while Source and Zonecode are always present.
        return buildEvent("Select Zone: Selected Zone",
                withoutNullValues(mapOf(
                        "Source" to source.toString(),
                        "Distance" to distance,
                        "Zonecode" to zoneCode
                ))
        )
    }

    fun selectZoneShowMapTapped(source: PreviewToggle): AnalyticsEvent {
        // The toggle source is put in the map as the value itself, not its string form.
        return buildEvent("Select Zone: Tapped Show Map", mapOf("Source" to source))
    }

    fun selectZoneShowListTapped(): AnalyticsEvent {
        return buildEvent("Select Zone: Tapped Show List")
    }

    fun selectZoneZoneDetailsTapped(): AnalyticsEvent {
        return buildEvent("Select Zone: Tapped Zone Details")
    }

    fun selectZoneBackTapped(): AnalyticsEvent {
        return buildEvent("Select Zone: Tapped Back On Select Zone Screen")
    }

    fun selectZoneZoneDetailsBackTapped(): AnalyticsEvent {
        return buildEvent("Select Zone: Tapped Back On Zone Details")
    }

    fun selectZoneCenterMapTapped(): AnalyticsEvent {
        return buildEvent("Select Zone: Tapped Center In Map")
    }

    fun selectZoneInputCode(zoneCode: String): AnalyticsEvent {
        return buildEvent("Select Zone: Input Zone Code",
                mapOf("Zonecode" to zoneCode)
        )
    }

    fun selectVehicleEditTapped(vehicle: Vehicle): AnalyticsEvent {
        // Whatever text VehicleIcons.colorToString returns gets a '#' prefix. Only whether a
        // nickname exists is reported, never the nickname text.
        val vehicleColor = String.format("#%s", VehicleIcons.colorToString(vehicle.color))

        return buildEvent("Select Vehicle: Tapped Edit Vehicle",
                mapOf(
                        "Vehicle color" to vehicleColor,
                        "Vehicle Type" to vehicle.vehicleType,
                        "Is Nickname Set" to vehicle.nickname.isNotEmpty()
                )
        )
    }

    fun selectVehicleAddTapped(): AnalyticsEvent {
        return buildEvent("Select Vehicle: Tapped Add New Vehicle")
    }

    fun selectVehicleSaved(isNewVehicle: Boolean, vehicle: Vehicle): AnalyticsEvent {
        // Uses the same colour and nickname handling as selectVehicleEditTapped, plus a flag
        // telling a new vehicle from an edit of an existing one.
        val vehicleColor = String.format("#%s", VehicleIcons.colorToString(vehicle.color))

        return buildEvent("Select Vehicle: Save Vehicle",
                mapOf(
                        "Is New Vehicle" to isNewVehicle,
                        "Vehicle color" to vehicleColor,
                        "Vehicle Type" to vehicle.vehicleType,
                        "Is Nickname Set" to vehicle.nickname.isNotEmpty()
                )
        )
    }

    fun selectVehicleParkingScreenTapped(vehicleState: SelectionState): AnalyticsEvent {
        return buildEvent("Select Vehicle: Tapped Select Vehicle On Parking Screen",
                mapOf("Vehicle State" to vehicleState.toString())
        )
    }

    fun selectVehicleDeleteVehicle(source: VehicleView): AnalyticsEvent {
        return buildEvent("Select Vehicle: Delete Vehicle",
                mapOf("Source" to source.toString())
        )
    }

    fun selectVehicleSelected(): AnalyticsEvent {
        return buildEvent("Select Vehicle: Selected Vehicle")
    }

    fun ticketListRefreshed(): AnalyticsEvent {
        return buildEvent("Ticket Overview: Manually Refreshed Ticket List")
    }

    fun ticketOverviewTicketTapped(parkingActive: Boolean,
                                   ticketType: ParkingDuration,
                                   ticketTapSource: TicketAction): AnalyticsEvent {
        // Every attribute is required here, so the plain map is used with no null filtering.
        return buildEvent("Ticket Overview: Tapped Ticket",
                mapOf(
                        "Is Parking Active" to parkingActive,
                        "Ticket Type" to ticketType.toString(),
                        "Source" to ticketTapSource.toString()
                )
        )
    }

    fun ticketOverviewChangeVehicleTapped(tapSource: InputKind): AnalyticsEvent {
        return buildEvent("Ticket Overview: Tapped Change Vehicle",
                mapOf("Source" to tapSource.toString())
        )
    }

    fun ticketOverviewEndParkingTapped(): AnalyticsEvent {
        return buildEvent("Ticket Overview: Tapped End Parking On Ticket List")
    }

    fun ticketDetailDismissed(): AnalyticsEvent {
        return buildEvent("Ticket Detail: Dismissed Ticket Detail Screen")
    }

    fun ticketDetailLanded(): AnalyticsEvent {
        return buildEvent("Ticket Detail: Landed On Ticket Detail Screen")
    }

    fun ticketChangeVehicleTapped(): AnalyticsEvent {
        return buildEvent("Ticket Detail: Tapped Change Vehicle")
    }

    fun ticketInformationToggled(toggleAction: ExpandState): AnalyticsEvent {
        return buildEvent("Ticket Detail: Toggle Ticket Information",
                mapOf("Action" to toggleAction.toString())
        )
    }

    fun ticketReceiptOpened(): AnalyticsEvent {
        return buildEvent("Ticket Detail: Opened Ticket Receipt")
    }

    fun ticketChangedTime(newStopTime: Int, newFee: Float, oldStopTime: Int): AnalyticsEvent {
        // Inputs are Unix seconds. Multiplying by 1000L widens to Long first, so large second
        // counts don't overflow Int before the conversion to milliseconds.
        val newStopTimeDate = DateTime(newStopTime * 1000L)
        val oldStopTimeDate = DateTime(oldStopTime * 1000L)

        // Duration runs from old to new, so shortening the ticket gives a negative value. Example:
        // old 1000 s, new 3730 s is 2730 s, which is 45 min 30 s and rounds to 46. Going the other
        // way, -90 s gives -1, because the remainder is -30 and does not round.
        val minutesExtended = roundedMinutes(Duration(oldStopTimeDate, newStopTimeDate))
        // The HH:mm strings use the DateTime's default time zone, and the date part is dropped.
        val newStopTimeString = newStopTimeDate.toString("HH:mm")
        val oldStopTimeString = oldStopTimeDate.toString("HH:mm")

        return buildEvent("Ticket Detail: Changed Time",
                mapOf(
                        "New Stop Time" to newStopTimeString,
                        "New Fee" to newFee,
                        "Old Stop Time" to oldStopTimeString,
                        "Duration Change" to minutesExtended
                )
        )
    }

    fun ticketEndParkingTapped(): AnalyticsEvent {
        return buildEvent("Ticket Detail: Tapped End Parking On Ticket Detail")
    }

    fun ticketCommentPosted(commentTextLength: Int,
                            parkingActive: Boolean,
                            action: ActionKind,
                            didTapDelete: Boolean): AnalyticsEvent {
        // Only the comment's length is reported, never its text.
        return buildEvent("Ticket Detail: Posted Ticket Comment",
                mapOf(
                        "Text Length" to commentTextLength,
                        "Is Parking Active" to parkingActive,
                        "Action" to action.toString(),
                        "Did Tap Delete" to didTapDelete
                )
        )
    }

    fun navigatedToAccount(): AnalyticsEvent {
        return buildEvent("Navigation: Navigated To Account")
    }

    fun navigatedToParking(): AnalyticsEvent {
        return buildEvent("Navigation: Navigated To Parking")
    }

    fun navigatedToTickets(): AnalyticsEvent {
        return buildEvent("Navigation: Navigated To Tickets")
    }

    fun moreLanded(): AnalyticsEvent {
        return buildEvent("More: Landed On More Screen")
    }

    fun accountLanded(): AnalyticsEvent {
        return buildEvent("Account: Landed On Account Screen")
    }

    fun morePaymentInfoLanded(): AnalyticsEvent {
        return buildEvent("More: Landed On Payment Info Screen")
    }

    fun moreChangePaymentTapped(): AnalyticsEvent {
        return buildEvent("More: Tapped Change Payment")
    }

    fun moreCommonQuestionsTapped(): AnalyticsEvent {
        return buildEvent("More: Tapped Common Questions")
    }

    fun moreCompanyInfoTapped(): AnalyticsEvent {
        return buildEvent("More: Tapped Company Information")
    }

    fun moreShareAppTapped(): AnalyticsEvent {
        return buildEvent("More: Tapped Share App")
    }

    fun accountSettingsTapped(): AnalyticsEvent {
        return buildEvent("Account: Tapped Account Settings")
    }

    fun accountChangePaymentTapped(): AnalyticsEvent {
        return buildEvent("Account: Tapped Change Payment")
    }

    fun accountInvoicesTapped(): AnalyticsEvent {
        return buildEvent("Account: Tapped Invoices")
    }

    fun accountReceiptsTapped(): AnalyticsEvent {
        return buildEvent("Account: Tapped Receipts")
    }

    fun commonOpenedApp(source: LaunchSource, origin: String?): AnalyticsEvent {
        // Source is always sent, and Origin only when the caller has one.
        return buildEvent("Common: Opened App",
                withoutNullValues(mapOf(
                        "Source" to source.toString(),
                        "Origin" to origin
                ))
        )
    }

    fun commonClosedApp(): AnalyticsEvent {
        return buildEvent("Common: Closed App")
    }

    fun commonLoggedOut(): AnalyticsEvent {
        return buildEvent("Common: Logged Out")
    }

    fun startParkingSuccess(isCompanyParking: Boolean,
                            parking: Parking,
                            latestZoneSelectionMethod: ZoneSelectionMethod): AnalyticsEvent {
        // The service fee and the distance flag read below come from the session at the moment of
        // the call, not from the Parking object.
        val serviceFee = parkingSession.serviceFee
        // The Int zone code is sent as a string; the Int form is what the pending-origin match
        // uses.
        val zonecode = parking.zonecode.toString()
        val estimatedFee = parking.estimatedFee
        // The parking's zonecode is what gets matched against the session's pending origin zone code,
        // and a match consumes the origin.
        val origin = takePendingOrigin(parking.zonecode)

        // A stop time of 0 means none is set. It becomes null, so the "Stop Time" attribute is
        // left out.
        val stopTime = if (parking.stopTime != 0) DateTime(parking.stopTime * 1000L) else null

        // A start time of 0 likewise becomes null, which drops "Start Time" and forces the
        // duration to -1.
        val startTime = if (parking.starttime != 0)
            DateTime(parking.starttime * 1000L)
        else
            null

        // The duration runs to the end time when one is set, otherwise to the stop time
        val durationEndTime = if (parking.endtime != 0)
            DateTime(parking.endtime * 1000L)
        else
            stopTime

        // Minutes.minutesBetween truncates partial minutes, unlike roundedMinutes. Example: start
        // 1000 s, endtime 0, stop 4630 s gives 3630 s and so 60. When either end is missing the
        // value is -1, which is still sent rather than dropped.
        val durationMinutes = if (startTime != null && durationEndTime != null)
            Minutes.minutesBetween(startTime, durationEndTime).minutes
        else
            -1

        val startTimeString = startTime?.toString("HH:mm")
        // The "Stop Time" string always comes from the stop time, even when an end time set the
        // duration above.
        var endTimeString: String? = null

        if (stopTime != null) {
            endTimeString = stopTime.toString("HH:mm")
        }

        val isLongTime = parking.isLongTime
        // The preference is read when the event is built, so it reports the rate-info state at the
        // time parking started.
        val isRateInfoExpanded = preferencesManager.isShowingZoneDetails
        val isDistanceWarningShown = parkingSession.isFarFromZone

        // Because this when is an expression over the enum, adding a ZoneSelectionMethod constant
        // will not compile until it gets a label here. UNKNOWN is reported as "Other app".
        val zoneChoiceMapping = when (latestZoneSelectionMethod) {
            ZoneSelectionMethod.LAST_USED -> "Last used"
            ZoneSelectionMethod.NEARBY -> "Nearby list"
            ZoneSelectionMethod.RECENT -> "Recent list"
            ZoneSelectionMethod.ZONE_SEARCH -> "Search result"
            ZoneSelectionMethod.MAP_PIN -> "Map item"
            ZoneSelectionMethod.MAP_DETAILS -> "Map details"
            ZoneSelectionMethod.UNKNOWN -> "Other app"
        }

        // Null entries such as the missing start or stop time or an absent origin are dropped.
        // Duration is always present, and Currency is always the fixed "SEK".
        return buildEvent("Start Parking: Started Parking Successfully",
                withoutNullValues(mapOf(
                        "Is Company Parking" to isCompanyParking,
                        "Is Distance Warning Shown" to isDistanceWarningShown,
                        "Zonecode" to zonecode,
                        "Estimated Fee" to estimatedFee,
                        "Duration" to durationMinutes,
                        "Start Time" to startTimeString,
                        "Stop Time" to endTimeString,
                        "Service Fee" to serviceFee,
                        "Is Long Term" to isLongTime,
                        "Is Rate Info Expanded" to isRateInfoExpanded,
                        "Currency" to "SEK",
                        "Zone Component Used" to zoneChoiceMapping,
                        "Origin" to origin
                ))
        )
    }

    fun startParkingFailed(error: ParkingError): AnalyticsEvent {
        return buildEvent("Start Parking: Started Parking Unsuccessfully",
                withoutNullValues(mapOf("Error" to error.toString()))
        )
    }

    fun startParkingStartTapped(): AnalyticsEvent {
        return buildEvent("Start Parking: Tapped Start Parking")
    }

    fun startParkingZoneSelectTapped(zoneState: ItemSelection): AnalyticsEvent {
        // The zone state is sent as its string form.
        return buildEvent("Start Parking: Tapped Select Zone",
                mapOf("Zone State" to zoneState.toString())
        )
    }

    fun startParkingToggleRateInfo(expand: Boolean): AnalyticsEvent {
        // The Boolean is turned into an ExpandToggle so the attribute is its string form, not
        // true or false.
        val toggleAction = if (expand) ExpandToggle.ExpandToggleExpand else ExpandToggle.ExpandToggleCollapse

        return buildEvent("Start Parking: Toggle Rate Info",
                mapOf("Action" to toggleAction.toString())
        )
    }

    fun commonManualEndParkingSuccess(parking: Parking,
                                      distanceToStartPosition: Float?): AnalyticsEvent {
        val amountToPay = parking.fee
        // Unlike startParkingSuccess, there is no zero check here, so a 0 start or end time is
        // converted as the Unix epoch rather than treated as missing.
        val endTime = DateTime(parking.endtime * 1000L)

        val startTime = DateTime(parking.starttime * 1000L)

        // Uses half-minute rounding; for example, a start at 0 s and an end at 5430 s give 90 min
        // 30 s, which reports 91.
        val actualTime = roundedMinutes(Duration(startTime, endTime))
        val stoppedTime = endTime.toString("HH:mm")

        // toInt() truncates toward zero, so 12.7 becomes 12. A null distance drops the attribute.
        val distance = distanceToStartPosition?.toInt()

        return buildEvent("Common: Manually Ended Parking Succesfully",
                withoutNullValues(mapOf(
                        "Actual Time" to actualTime,
                        "Actual Fee" to amountToPay,
                        "Stopped Time" to stoppedTime,
                        "Distance to Start Position" to distance
                ))
        )
    }

    fun parkingSuccessful(isCompanyParking: Boolean,
                          parking: Parking,
                          latestZoneSelectionMethod: ZoneSelectionMethod): AnalyticsEvent {
        // This reuses the attributes of a freshly built startParkingSuccess event, so it also
        // consumes the pending origin. If startParkingSuccess has already run for the same zone,
        // this event has no Origin, and whichever runs first gets it. The inner event's session
        // length is replaced when buildEvent adds it again. The provider list names a single
        // provider.
        return buildEvent("Parking_successful",
                startParkingSuccess(isCompanyParking, parking, latestZoneSelectionMethod).attributes,
                listOf("FirebaseAnalyticsProvider")
        )
    }

    fun migrationConfirmationShown(): AnalyticsEvent {
        return buildEvent("Migration: Confirmation - Shown")
    }

    fun migrationConfirmNumberCancelled(source: ClickTarget): AnalyticsEvent {
        // The click target is sent as the value itself, as in the other migration cancel events.
        return buildEvent("Migration: Confirm Number - Cancelled",
                mapOf("Source" to source)
        )
    }

    fun migrationPinRequestSuccess(status: NumberChange): AnalyticsEvent {
        // The number status is sent as the value itself, while migration errors are sent as
        // strings.
        return buildEvent("Migration: Confirm Number - Requested Pin Successfully",
                mapOf("Number Status" to status)
        )
    }

    fun migrationPinRequestFailed(error: SendError): AnalyticsEvent {
        return buildEvent("Migration: Confirm Number - Request Pin Unsuccessfully",
                mapOf("Error" to error.toString())
        )
    }

    fun migrationVerifyPinSuccess(): AnalyticsEvent {
        return buildEvent("Migration: Verify Number - Entered Pin Successfully")
    }

    fun migrationVerifyPinFailed(error: PinError): AnalyticsEvent {
        return buildEvent("Migration: Verify Number - Entered Pin Unsuccessfully",
                mapOf("Error" to error.toString())
        )
    }

    fun migrationReviewCancelled(source: ClickTarget): AnalyticsEvent {
        return buildEvent("Migration: Review - Cancelled",
                mapOf("Source" to source)
        )
    }

    fun migrationReviewMigratedSuccess(): AnalyticsEvent {
        return buildEvent("Migration: Review - Migrated Successfully")
    }

    fun migrationReviewFailed(error: PinMigrationError): AnalyticsEvent {
        return buildEvent("Migration: Review - Migrated Unsuccessfully",
                mapOf("Error" to error.toString())
        )
    }

    fun migrationVerifyCancelled(source: ClickTarget): AnalyticsEvent {
        return buildEvent("Migration: Verify Number - Cancelled",
                mapOf("Source" to source)
        )
    }

    fun migrationMigrateZoneTapped(zoneCode: String?): AnalyticsEvent {
        // The zone code is optional, and a null removes the attribute so the event may carry only
        // the session length.
        return buildEvent("Migration: Tapped Migrate on Migrated Zone",
                withoutNullValues(mapOf("Zonecode" to zoneCode))
        )
    }

    fun migrationBannerTapped(): AnalyticsEvent {
        return buildEvent("Migration: Tapped on banner")
    }

    fun migrationOpenEasyParkTapped(): AnalyticsEvent {
        return buildEvent("Migration: Confirmation - Tapped Open EasyPark")
    }

    fun migrationContinueSmsParkTapped(): AnalyticsEvent {
        return buildEvent("Migration: Confirmation - Tapped Continue with SMS Park")
    }

    fun migrationOpenEasyParkZoneTapped(zoneCode: String?): AnalyticsEvent {
        return buildEvent("Migration: Tapped Open EasyPark on Migrated Zone",
                withoutNullValues(mapOf("Zonecode" to zoneCode))
        )
    }

    fun migrationReadMoreZoneTapped(zoneCode: String?): AnalyticsEvent {
        return buildEvent("Migration: Tapped Read More on Migrated Zone",
                withoutNullValues(mapOf("Zonecode" to zoneCode))
        )
    }

    fun migrationOnboardingNextTapped(): AnalyticsEvent {
        return buildEvent("Migration: Onboarding - Tapped Next")
    }

    fun migrationOnboardingReadMoreTapped(): AnalyticsEvent {
        return buildEvent("Migration: Onboarding - Tapped Read More")
    }

    fun migrationOnboardingCancelled(source: ClickTarget): AnalyticsEvent {
        return buildEvent("Migration: Onboarding - Cancelled",
                mapOf("Source" to source)
        )
    }

    /**
     * Every event goes through here. The default empty attribute map yields an event that has only
     * the session length. The provider list is passed through untouched.
     */
    private fun buildEvent(eventName: String,
                           attributes: Map<String, Any?> = emptyMap(),
                           targetedProviders: List<String> = emptyList()): AnalyticsEvent {
        // Adding a pair to a Map returns a new map, and an existing "Session length" key is
        // overwritten. The timer is a shared singleton read anew for each event, and its seconds
        // are sent as a string.
        val updatedAttributes = attributes + ("Session length" to UsageTimer.getInstance().elapsedSeconds.toString())

        return SmsParkAnalyticsEvent(
                name = eventName,
                properties = updatedAttributes,
                providers = targetedProviders
        )
    }

    // Whole minutes, rounded up when the remaining seconds reach half a minute
    private fun roundedMinutes(duration: Duration): Long {
        // Example: 150 s is 2 standard minutes with a remainder of 30, so the result is 3. 89 s
        // has a remainder of 29, so the result stays 1.
        val minutesRoundUp = duration.standardSeconds % 60 >= 30

        return duration.standardMinutes + if (minutesRoundUp) 1 else 0
    }

    private fun withoutNullValues(map: Map<String, Any?>): Map<String, Any> {
        // After the filter no value is null, so the cast to Any cannot fail. Both steps return
        // insertion-ordered maps, so the attribute order matches the caller's mapOf.
        return map.filterValues { it != null }.mapValues { it.value as Any }
    }
}
