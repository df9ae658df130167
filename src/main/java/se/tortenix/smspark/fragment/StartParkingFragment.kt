package se.tortenix.smspark.fragment

import android.view.View
import io.reactivex.functions.BiPredicate
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import se.tortenix.smspark.api.model.MigrationStatus
import se.tortenix.smspark.api.model.MigrationStatusResponse
import se.tortenix.smspark.api.model.migration.text.MigratedZoneTexts
import se.tortenix.smspark.api.model.migration.text.MigrationBannerTexts
import se.tortenix.smspark.model.ZoneState
import se.tortenix.smspark.util.AppUtils

class StartParkingFragment : BaseFragment() {

    /**
     * Unwraps the status from the response; nothing else in the response is kept.
     */
    internal object MigrationStatusExtractor : Function<MigrationStatusResponse, MigrationStatus> {

        override fun apply(response: MigrationStatusResponse): MigrationStatus {
            return response.status
        }
    }

    internal object MigratedNewZoneTextFilter : Predicate<MigratedZoneTexts> {

        /**
         * Lets through only texts that carry a new-zone text, so the mapper below can cast without
         * a null check.
         */
        override fun test(texts: MigratedZoneTexts): Boolean = texts.textNewZoneInEP != null
    }

    internal object MigratedNewZoneTextMapper : Function<MigratedZoneTexts, String> {

        /**
         * Only safe after MigratedNewZoneTextFilter; a null text here throws on the cast.
         */
        override fun apply(texts: MigratedZoneTexts): String = texts.textNewZoneInEP as String
    }

    internal object ZoneTransferVisibilityMapper : Function<Pair<MigrationStatus, Boolean>, Int> {

        override fun apply(input: Pair<MigrationStatus, Boolean>) = visibilityFor(input)

        /**
         * Flagged always shows the zone transfer control; NotStarted shows it only when the zone
         * is migratable; every other status hides it.
         */
        fun visibilityFor(pair: Pair<MigrationStatus, Boolean>): Int {
            val (status, isMigratable) = pair
            return when {
                status is MigrationStatus.Flagged -> View.VISIBLE
                status is MigrationStatus.NotStarted && isMigratable -> View.VISIBLE
                else -> View.GONE
            }
        }

    }

    internal object MigratedZoneStateFilter : Predicate<ZoneState> {

        /**
         * Passes only a selected zone that has been migrated, which is what the cast in
         * EasyParkZoneCodeMapper relies on.
         */
        override fun test(state: ZoneState): Boolean = state is ZoneState.Selected && state.zone.isMigrated
    }

    internal object EasyParkZoneCodeMapper : Function<ZoneState, Int?> {

        /**
         * Throws unless the state is ZoneState.Selected, so it must follow
         * MigratedZoneStateFilter.
         */
        override fun apply(state: ZoneState): Int? = (state as ZoneState.Selected).zone.easyParkZoneCode
    }

    internal object ZoneCodeTextFormatter : Function<Pair<String, Int?>, String> {

        override fun apply(parts: Pair<String, Int?>) = formatText(parts)

        fun formatText(parts: Pair<String, Int?>): String {
            val template = parts.first
            val code = parts.second

            // A blank template or a code of -1 gives an empty text. Otherwise "Zone [zonecode]"
            // with code 123 becomes "Zone 123".
            return if (template.isBlank() || code != null && code == -1) {
                ""
            } else {
                template.replace("[zonecode]", code!!.toString())
            }
        }
    }

    internal object TextVisibilityMapper : Function<String, Int> {

        /**
         * Only the exact empty string hides the view; a text of spaces stays visible.
         */
        override fun apply(text: String): Int = if (text != "") View.VISIBLE else View.GONE
    }

    internal object ButtonTextsPairMapper : Function<MigratedZoneTexts, Pair<String?, String?>> {

        /**
         * The first text is for a known zone code and the second is for no zone.
         * ButtonTextSelector depends on this order.
         */
        override fun apply(texts: MigratedZoneTexts): Pair<String?, String?> =
                Pair(texts.buttonOpenEasyPark, texts.buttonOpenEasyparkNoZone)
    }

    internal object MigratedZoneStateEventFilter : Predicate<ZoneState> {
        override fun test(state: ZoneState): Boolean = state is ZoneState.Selected && state.zone.isMigrated
    }

    internal object EasyParkZoneCodeExtractor : Function<ZoneState, Int?> {
        override fun apply(state: ZoneState): Int? = (state as ZoneState.Selected).zone.easyParkZoneCode
    }

    internal object ButtonTextSelector : Function<Pair<Pair<String?, String?>, Int?>, String> {

        override fun apply(input: Pair<Pair<String?, String?>, Int?>) = selectText(input)

        private fun selectText(input: Pair<Pair<String?, String?>, Int?>): String {
            val (buttonTexts, easyParkZoneCode) = input

            // A code of -1 picks the no-zone text; a null or any other code picks the regular one.
            // A missing text becomes "".
            return when (easyParkZoneCode?.toString()) {
                "-1" -> buttonTexts.second
                else -> buttonTexts.first
            } ?: ""
        }
    }

    private object MigrationStatusChangeComparator : BiPredicate<MigrationStatus, MigrationStatus> {
        /**
         * Two statuses count as equal when their string properties match, even if they are
         * different instances.
         */
        override fun test(prev: MigrationStatus, curr: MigrationStatus): Boolean = prev.stringProperty() == curr.stringProperty()
    }

    internal object BannerStateMapper : Function<Pair<MigrationBannerTexts?, MigrationStatus>, StatusItem> {

        override fun apply(input: Pair<MigrationBannerTexts?, MigrationStatus>) = buildBannerState(input)

        private fun buildBannerState(input: Pair<MigrationBannerTexts?, MigrationStatus>): StatusItem {
            val (texts, status) = input
            // Only Flagged, DataSent and Finished have a banner title. Other statuses, or missing
            // texts, still produce an item, with an empty title.
            val title = when (status) {
                is MigrationStatus.Flagged -> texts?.bannerFlagged
                is MigrationStatus.DataSent -> texts?.bannerDataSent
                is MigrationStatus.Finished -> texts?.bannerFinished
                else -> null
            } ?: ""
            return StatusItem.factory.create(title, status)
        }
    }

    internal object BannerStateChangeComparator : BiPredicate<StatusItem, StatusItem> {
        /**
         * Items are equal only when they are the same subclass and have the same title.
         */
        override fun test(prev: StatusItem, curr: StatusItem): Boolean =
                prev::class.simpleName == curr::class.simpleName && prev.title == curr.title
    }

    internal object MigrationStatusPropertyMapper : Function<MigrationStatus, String> {

        override fun apply(status: MigrationStatus): String = status.stringProperty()
    }

    internal object OnViewCreated5 : Function1<Throwable, Unit> {
        /**
         * Error handlers only log with the fragment tag; they do not rethrow.
         */
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migrationStatusUserProperty failed", it)
        }
    }

    internal object OnViewCreated7 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "showingMigratedZoneCode failed", it)
        }
    }

    internal object OnViewCreated9 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "showMigratedZoneView failed", it)
        }
    }

    internal object OnViewCreated11 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "zoneTransferButtonVisibility failed", it)
        }
    }

    internal object OnViewCreated13 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migrationBannerViewState failed", it)
        }
    }

    internal object OnViewCreated15 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneTextsSubject failed", it)
        }
    }

    internal object OnViewCreated17 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneNewZoneTextObservable failed", it)
        }
    }

    internal object OnViewCreated19 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneNewZoneVisibilityObservable failed", it)
        }
    }

    internal object OnViewCreated21 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "migratedZoneOpenEPTextObservable failed", it)
        }
    }

    internal object OnViewCreated23 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "Observable failed", it)
        }
    }

    internal object OnViewCreated25 : Function1<Throwable, Unit> {
        override fun invoke(it: Throwable) {
            AppUtils.logError("StartParkingFragment", "Observable failed", it)
        }
    }
}
