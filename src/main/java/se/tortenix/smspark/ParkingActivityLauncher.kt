package se.tortenix.smspark

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Helper class to use to start [ParkingActivity]. Use this class when you want to
 * launch [ParkingActivity] from a context.
 *
 *  It's simpler and less error-prone to use this factory's methods to create the
 *  correct [Intent] and then use [Context.startActivity] or [Context.startActivities].
 *
 *  From an activity:
 *  e.g.<code>
 *      val intent = createParkingIntent(this, extras)
 *      startActivity(intent)
 *  </code>
 *
 *  <code>
 *      val intent = createOngoingParkingsIntent(this)
 *      startActivity(intent)
 *  </code>
 *
 *
 * To dispatch what view to start after the [ParkingActivity] has launched, use the following
 *  to dispatch the appropriate method on the implemented [ParkingStartListener]
 *  <code>
 *
 *      override fun onCreate(savedInstanceState: Bundle?) {
 *
 *              ....
 *
 *              dispatchParkingAction(intent.extras)
 *
 *          }
 *
 *      private  fun dispatchParkingAction(bundle: Bundle?) {
 *
 *              if(bundle == null) {
 *                  return
 *              }
 *
 *              ParkingActivityLauncher.dispatchParkingAction(bundle, this)
 *
 *         }
 *
 *      override fun onStartParkingInZone(zoneCode: Int, origin: String?) {
 *              // use zonecode and optional origin to start the parking process
 *          }
 *
 *      override fun onOngoingParkings() {
 *              // start the ongoing parkings view
 *          }
 *
 *      override fun onParkingDetails(parkingNumber: String?) {
 *              // start the parking details view
 *          }
 * </code>
 */
class ParkingActivityLauncher {

    companion object {

        /**
         * Create a launch intent to start the parking view with arguments from extras (zone code etc)
         */
        @JvmStatic
        fun createParkingIntent(context: Context, externalExtras: Bundle): Intent {
            // Always marks the start view, so dispatchParkingAction takes the "param_start" branch
            // for this intent.
            val intent = Intent(context, ParkingActivity::class.java)
            intent.putExtra("arg_start_view", "param_start")

            // Keys are copied only when present, so an absent extra stays absent in the launched
            // intent.
            if (externalExtras.containsKey("return_action")) {
                val returnAction = externalExtras.getString("return_action")
                intent.putExtra("return_action", returnAction)
            }
            // zonecode may arrive as a String or an Int. Either way the intent carries an Int
            // (e.g. "1234" becomes 1234), matching getInt in dispatchParkingAction.
            if (externalExtras.containsKey("zonecode")) {
                val zonecode = externalExtras.get("zonecode")
                if (zonecode != null && zonecode is String) {
                    // A String that is not a whole number makes toInt throw NumberFormatException
                    // here.
                    intent.putExtra("zonecode", zonecode.toString().toInt())
                } else {
                    // ok to be null (returns 0)
                    intent.putExtra("zonecode", externalExtras.getInt("zonecode", 0))
                }
            }
            if (externalExtras.containsKey("origin")) {
                val origin = externalExtras.getString("origin")
                intent.putExtra("origin", origin)
            }

            return intent
        }

        /**
         * Create a launch intent for starting the basic view
         */
        @JvmStatic
        fun createStartIntent(context: Context): Intent {
            val intent = Intent(context, ParkingActivity::class.java)
            intent.putExtra("arg_start_view", "param_start")
            return intent
        }

        /**
         * Creates a launch intent to start the ongoing parkings view
         */
        @JvmStatic
        fun createOngoingParkingsIntent(context: Context): Intent {
            val intent = Intent(context, ParkingActivity::class.java)
            intent.putExtra("arg_start_view", "param_ongoing_parkings")
            return intent
        }

        /**
         * parkingNumber is read back by dispatchParkingAction under the same "parking_number" key.
         */
        fun createParkingDetailsIntent(context: Context, parkingNumber: String): Intent {
            val intent = Intent(context, ParkingActivity::class.java)
            intent.putExtra("arg_start_view", "param_parking_details")
            intent.putExtra("parking_number", parkingNumber)
            return intent
        }

        /**
         * Dispatch the intent from the [ParkingActivity]
         */
        @JvmStatic
        fun dispatchParkingAction(bundle: Bundle, listener: ParkingStartListener) {

            // A bundle without "arg_start_view" dispatches nothing, and an unrecognised value
            // matches no branch.
            if (bundle.containsKey("arg_start_view")) {
                // The default applies only when the stored value is null, because the key is known
                // to exist.
                when(bundle.getString("arg_start_view", "param_start")) {
                    "param_start" -> {
                        val returnAction = bundle.getString("return_action", null)
                        val zonecode = bundle.getInt("zonecode", 0)
                        val origin = bundle.getString("origin")

                        // A zone code of 0 means none was given, and nothing starts. With a return
                        // action, origin falls back to a fixed non-null placeholder. Without one,
                        // origin may be passed as null.
                        if (returnAction != null && zonecode != 0) {
                            listener.onStartParkingInZone(zonecode, origin ?: "falup")
                        } else if (zonecode != 0) {
                            listener.onStartParkingInZone(zonecode, origin)
                        }
                    }
                    "param_ongoing_parkings" -> {
                        listener.onOngoingParkings()
                    }
                    "param_parking_details" -> {
                        // parking_number may be missing, so the listener can receive null.
                        listener.onParkingDetails(bundle.getString("parking_number"))
                    }
                }
            }
        }
    }
}
