/*
 * Checks that the launcher's intents and its dispatcher agree. Intents from createParkingIntent,
 * createOngoingParkingsIntent and createParkingDetailsIntent are turned back into bundles and
 * passed to dispatchParkingAction. A Recorder then shows which listener method fired and with
 * which arguments. A bundle without a start view dispatches nothing.
 */
package se.tortenix.smspark

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkingActivityLauncherTest {
    private val context = AppHost.start("")

    /**
     * Records each listener call as one string, so a test can compare the whole sequence of calls
     * with a single list equality.
     */
    private class Recorder : ParkingStartListener {
        val calls = mutableListOf<String>()
        override fun onParkingDetails(parkingNumber: String?) { calls += "details $parkingNumber" }
        override fun onOngoingParkings() { calls += "ongoing" }
        override fun onStartParkingInZone(zoneCode: Int, origin: String?) { calls += "start $zoneCode $origin" }
    }

    /**
     * Uses a fresh Recorder for each call, so the returned list holds only this bundle's calls.
     */
    private fun dispatch(bundle: Bundle) = Recorder().also { ParkingActivityLauncher.dispatchParkingAction(bundle, it) }.calls

    @Test
    fun theParkingIntentCarriesTheZoneCodeAsANumberAndCopiesOnlyTheGivenExtras() {
        val intent = ParkingActivityLauncher.createParkingIntent(context, Bundle().apply {
            putString("zonecode", "4101")
            putString("return_action", "back")
        })
        assertEquals("param_start", intent.getStringExtra("arg_start_view"))
        assertEquals(4101, intent.getIntExtra("zonecode", 0))
        assertEquals("back", intent.getStringExtra("return_action"))
        // Only the extras that were given are copied, so with no origin passed none appears.
        assertFalse(intent.hasExtra("origin"))
        // A zone code given as an int passes through unchanged, just as a string one is turned
        // into an int.
        assertEquals(7, ParkingActivityLauncher.createParkingIntent(context, Bundle().apply { putInt("zonecode", 7) })
                .getIntExtra("zonecode", 0))
    }

    @Test
    fun dispatchStartsAParkingOnlyWithAZoneCodeAndGivesAReturnActionItsOrigin() {
        // Int values go in with putInt; any other value must be a String or the cast fails.
        fun start(vararg extras: Pair<String, Any>) = dispatch(ParkingActivityLauncher.createParkingIntent(context, Bundle().apply {
            extras.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) }
        }).extras!!)
        assertEquals(listOf("start 4101 qr"), start("zonecode" to 4101, "origin" to "qr"))
        assertEquals(listOf("start 4101 null"), start("zonecode" to 4101))
        // With a return action and no origin, the origin passed on is "falup" rather than null.
        assertEquals(listOf("start 4101 falup"), start("zonecode" to 4101, "return_action" to "back"))
        // Without a zone code no start is dispatched, even though the start view is set.
        assertEquals(emptyList<String>(), start("origin" to "qr"))
    }

    @Test
    fun dispatchOpensOngoingParkingsOrDetailsAndIgnoresABundleWithoutAStartView() {
        assertEquals(listOf("ongoing"), dispatch(ParkingActivityLauncher.createOngoingParkingsIntent(context).extras!!))
        assertEquals(listOf("details 77"), dispatch(ParkingActivityLauncher.createParkingDetailsIntent(context, "77").extras!!))
        // A bundle with a zone code but no start view extra is ignored.
        assertEquals(emptyList<String>(), dispatch(Bundle().apply { putInt("zonecode", 4101) }))
    }
}
