/*
 * Lets the user pick an EVC option from the current zone's list. refreshOptions rebuilds the
 * spinner with a placeholder at position 0 and sets evcOptionId. It restores the stored id when
 * there are several options, forces the single option when there is one, and otherwise clears it.
 * onItemSelected writes the user's later choice, or null for the placeholder. showOverlay and
 * hideOverlay toggle a highlight whose border onDraw paints.
 */
package se.tortenix.smspark.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import se.tortenix.smspark.ParkingSessionState
import se.tortenix.smspark.R
import se.tortenix.smspark.ResourceIds
import se.tortenix.smspark.adapters.EvcOptionAdapter
import se.tortenix.smspark.api.model.EVCOption
import se.tortenix.smspark.api.model.EVCOptionStatus
import se.tortenix.smspark.util.ViewUtils
import se.tortenix.smspark.util.ViewAnimations.animateBackgroundColor

/**
 * Spinner of EVC options for the current zone; the chosen option's id is written to
 * parkingSession.evcOptionId, and the view hides itself when the zone has no options.
 */
class EVCView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), AdapterView.OnItemSelectedListener,
    KoinComponent {
    /**
     * Read by onDraw. showOverlay sets it, and hideOverlay or a real selection clears it.
     */
    private var overlayVisible: Boolean = false
    private var overlayDrawer: BorderDrawer? = null
    private var adapter:EvcOptionAdapter ? = null

    /**
     * Shared session state: this view both reads the zone and writes evcOptionId.
     */
    private val parkingSession: ParkingSessionState by inject()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_evc, this, true)
        orientation = VERTICAL
        overlayDrawer = BorderDrawer(context)

        findViewById<Spinner>(ResourceIds.evcSpinner).onItemSelectedListener = this

        // Runs during construction, so the spinner reflects whatever zone the injected session
        // holds at that moment.
        refreshOptions()
    }

    /**
     * Clears the overlay and rebuilds the spinner, which can reset evcOptionId.
     */
    fun hideOverlay() {
        overlayVisible = false
        refreshOptions()
    }

    fun showOverlay() {
        animateBackgroundColor(this, R.color.faded_sms_park_red, R.color.white)
        // Only sets the flag. The border appears on a later onDraw pass.
        overlayVisible = true
    }

    fun refreshOptions() {
        val zone = parkingSession.zone
        if(zone !=null && zone.evcOptions!=null && zone.evcOptions.size > 0){
            // Copies the list so that inserting the placeholder does not change zone.evcOptions.
            val listOptions :MutableList<EVCOption> = ArrayList(zone.evcOptions)
            // The placeholder shifts real options up by one. For example, options A and B become
            // [select, A, B], so A sits at position 1.
            listOptions.add(0,EVCOption(context.getString(R.string.evc_spinner_select),EVCOptionStatus.INACTIVE))
            adapter = EvcOptionAdapter(context, listOptions)
            findViewById<Spinner>(ResourceIds.evcSpinner).adapter = adapter
            var selectSpinner = false
            if (zone.evcOptions.size > 1) { // restore the option already stored in the parking session
                // The loop does not stop at the first match. If several rows share the stored id,
                // the last one is selected.
                for(i in 0 until  listOptions.size) {
                    if(parkingSession.evcOptionId != null &&parkingSession.evcOptionId == listOptions[i].id){
                        findViewById<Spinner>(ResourceIds.evcSpinner).setSelection(i)
                        selectSpinner = true
                    }
                }
            } else if (zone.evcOptions.size == 1){
                // With one option, it is chosen automatically and shown at position 1, just after
                // the placeholder.
                parkingSession.evcOptionId = zone.evcOptions[0].id
                findViewById<Spinner>(ResourceIds.evcSpinner).setSelection(1)
                selectSpinner = true
            }

            // If no row matched the stored id, it is cleared, so the session never keeps an id
            // that is not among this zone's options.
            if(!selectSpinner){
                parkingSession.evcOptionId = null
            }
            ViewUtils.showViews(this)
        } else {
            // A missing zone or an empty option list clears the choice and hides the whole view.
            parkingSession.evcOptionId = null
            ViewUtils.hideViews(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (overlayVisible) {
            overlayDrawer?.draw(canvas)
        }
    }

    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Spinner calls this for setSelection as well as for user taps. Any exception here is
        // caught and only printed.
        try {
            val evcOption = adapter?.getItem(position)

            findViewById<Spinner>(ResourceIds.evcSpinner).selectedView.findViewById<LinearLayout>(ResourceIds.llItemSeparatorEVC).visibility = View.INVISIBLE

            // Position 0 is the placeholder, so picking it, or finding no item, clears the stored
            // id.
            if (evcOption != null &&  position != 0) {
                overlayVisible = false
                parkingSession.evcOptionId = evcOption.id


                // The collapsed spinner row shows only tvSelectedEVC in black and hides the
                // option's name and description.
                findViewById<Spinner>(ResourceIds.evcSpinner).selectedView.findViewById<TextView>(ResourceIds.tvSelectedEVC).visibility = View.VISIBLE
                findViewById<Spinner>(ResourceIds.evcSpinner).selectedView.findViewById<TextView>(ResourceIds.tvNameEVC).visibility = View.INVISIBLE
                findViewById<Spinner>(ResourceIds.evcSpinner).selectedView.findViewById<TextView>(ResourceIds.tvDescriptionEVC).visibility = View.INVISIBLE
                findViewById<Spinner>(ResourceIds.evcSpinner).selectedView.findViewById<TextView>(ResourceIds.tvSelectedEVC).setTextColor(
                    Color.BLACK)
            } else {
                parkingSession.evcOptionId = null
            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {
    }
}
