/*
 * Lets the user pick a zone from a list or on a map, each in its own container, with a segmented
 * control choosing between them. Switching flips the two containers with inflated animators, or
 * swaps them at once when restoring on create. The chosen view is saved in preferences as 0 for
 * list or 1 for map. Each fragment is added only the first time its side is shown and is found
 * again later by its tag. The map fragment starts from the last location and radius reported
 * through MapListener.
 */
package se.tortenix.smspark

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.model.LatLng
import info.hoang8f.android.segmented.SegmentedGroup
import org.koin.android.ext.android.inject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.analytics.PreviewToggle
import se.tortenix.smspark.fragment.MapFragment
import se.tortenix.smspark.fragment.MapListener
import se.tortenix.smspark.fragment.ZoneSelectFragment
import se.tortenix.smspark.util.preferences.AppPreferences

class ZoneSelectActivity : AppRegRedirectActivity(), MapListener {

    private val preferences by inject<AppPreferences>()
    private val analytics by inject<AnalyticsManager>()
    private val analyticsEvents by inject<AnalyticsEvents>()

    /**
     * Set through onLocationPicked and onZoomChanged; both are read only when the map fragment is
     * first created, so later changes do not reach a map fragment that already exists.
     */
    private var selectedRadius: Float? = null
    private var selectedLatLng: LatLng? = null

    /**
     * Holds the animators of the latest animated swap, so the next swap can cancel them before
     * both sets act on the same two containers.
     */
    private var runningAnimations = listOf<Animator>()

    /**
     * Runs only for changes made by the user, because checkSegment detaches it while the code
     * checks a segment itself.
     */
    private val segmentListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        when (checkedId) {
            R.id.zoneSelectActivitySegmentsList -> {
                showListFragment()
                analytics.logEvent(analyticsEvents.selectZoneShowListTapped())
            }
            R.id.zoneSelectActivitySegmentsMap -> {
                showMapFragment()
                analytics.logEvent(analyticsEvents.selectZoneShowMapTapped(PreviewToggle.TabToggle))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zone_select)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<SegmentedGroup>(R.id.zoneSelectActivitySegments).setOnCheckedChangeListener(segmentListener)

        // Any stored value other than 0 or 1 falls back to the list.
        when (preferences.zoneDisplayOption) {
            0 -> showListFragment(false)
            1 -> showMapFragment(false)
            else -> showListFragment(false)
        }

        // A larger camera distance flattens the perspective of the rotationY flip on both
        // containers.
        findViewById<FrameLayout>(R.id.zoneSelectActivityContainerList).apply {
            cameraDistance = resources.getDimension(R.dimen.card_animation_flip_distance)
        }
        findViewById<FrameLayout>(R.id.zoneSelectActivityContainerMap).apply {
            cameraDistance = resources.getDimension(R.dimen.card_animation_flip_distance)
        }

    }

    /**
     * Returns true for every item, including ones this method does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                analytics.logEvent(analyticsEvents.selectZoneBackTapped())
                finish()
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The list's LocationGate asked from this activity, so its answer goes on to the list page.
        supportFragmentManager.findFragmentByTag("FragmentList")?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Logs the same event as the toolbar up button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        analytics.logEvent(analyticsEvents.selectZoneBackTapped())
    }

    /**
     * Resetting rotation and alpha gives a view a normal final state even when a cancelled flip
     * left it halfway.
     */
    fun showContainerView(view: View) {
        with(view) {
            rotationY = 0f
            alpha = 1f
            visibility = View.VISIBLE
        }
    }

    fun hideContainerView(view: View) {
        with(view) {
            rotationY = 0f
            alpha = 1f
            visibility = View.INVISIBLE
        }
    }

    /**
     * Only an AnimatorSet gets the target and listener; any other animator type is returned
     * without a target. The view is kept visible while the animation runs and made invisible when
     * it ends or is cancelled.
     */
    private fun createHideAnimator(containerView: View, resId: Int): Animator {
        return AnimatorInflater.loadAnimator(this, resId).apply {
            if (this is AnimatorSet) {
                setTarget(containerView)
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animator: Animator) {
                        hideContainerView(containerView)
                    }

                    override fun onAnimationCancel(animator: Animator) {
                        hideContainerView(containerView)
                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }

                    override fun onAnimationStart(animator: Animator) {
                        containerView.visibility = View.VISIBLE
                    }

                })
            }
        }
    }

    /**
     * Mirror of createHideAnimator, except that the view ends visible.
     */
    private fun createShowAnimator(containerView: View, resId: Int): Animator {
        return AnimatorInflater.loadAnimator(this, resId).apply {
            if (this is AnimatorSet) {
                setTarget(containerView)
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animator: Animator) {
                        showContainerView(containerView)
                    }

                    override fun onAnimationCancel(animator: Animator) {
                        showContainerView(containerView)
                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }

                    override fun onAnimationStart(animator: Animator) {
                        containerView.visibility = View.VISIBLE
                    }

                })
            }
        }
    }

    /**
     * The listener is removed around check so this programmatic change neither switches fragments
     * again nor logs a tap.
     */
    private fun checkSegment(segment: Int) {
        findViewById<SegmentedGroup>(R.id.zoneSelectActivitySegments).run {
            setOnCheckedChangeListener(null)
            check(segment)
            setOnCheckedChangeListener(segmentListener)
        }
    }

    private fun swapContainers(
        containerView1: View,
        containerView2: View,
        resId1: Int,
        resId2: Int,
        animate: Boolean
    ) {
        // Cancelling first lets the old listeners set their end states before the new animators
        // start. For example, flipping map then quickly back to list: the pending hide of the list
        // is cancelled and makes it invisible, then the new show animator makes it visible again
        // when it starts.
        if (animate) {
            val animators = listOf(
                createShowAnimator(containerView1, resId1),
                createHideAnimator(containerView2, resId2)
            )
            cancelAnimations(runningAnimations)
            startAnimations(animators)
            runningAnimations = animators
        } else {
            // The outgoing view is hidden before the incoming one is shown, so exactly one
            // container ends visible.
            hideContainerView(containerView2)
            showContainerView(containerView1)
        }
    }

    private fun showListFragment(animate: Boolean = true) {
        // The tag lookup keeps an existing or restored list fragment instead of replacing it.
        if (supportFragmentManager.findFragmentByTag("FragmentList") == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.zoneSelectActivityContainerList, ZoneSelectFragment(), "FragmentList")
                .commit()
        }

        val listContainerView = findViewById<FrameLayout>(R.id.zoneSelectActivityContainerList)
        val mapContainerView = findViewById<FrameLayout>(R.id.zoneSelectActivityContainerMap)
        swapContainers(
            listContainerView,
            mapContainerView,
            R.animator.flip_right_in,
            R.animator.flip_right_out,
            animate = animate
        )
        checkSegment(R.id.zoneSelectActivitySegmentsList)
        preferences.zoneDisplayOption = 0
    }

    fun showMapFragment(animate: Boolean = true) {
        // Unlike the list path, the map container is made visible here, before its fragment is
        // committed and before the swap runs.
        findViewById<FrameLayout>(R.id.zoneSelectActivityContainerMap).visibility = View.VISIBLE

        // selectedLatLng and selectedRadius are still null if nothing has been reported yet.
        if (supportFragmentManager.findFragmentByTag("FragmentMap") == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.zoneSelectActivityContainerMap, MapFragment.newInstance(selectedLatLng, selectedRadius), "FragmentMap")
                .commit()
        }

        val mapContainerView = findViewById<FrameLayout>(R.id.zoneSelectActivityContainerMap)
        val listContainerView = findViewById<FrameLayout>(R.id.zoneSelectActivityContainerList)
        swapContainers(
            mapContainerView,
            listContainerView,
            R.animator.flip_left_in,
            R.animator.flip_left_out,
            animate = animate
        )

        checkSegment(R.id.zoneSelectActivitySegmentsMap)
        preferences.zoneDisplayOption = 1
    }

    fun startAnimations(animations: List<Animator>) {
        animations.forEach {
            it.start()
        }
    }

    fun cancelAnimations(animations: List<Animator>) {
        // Only running animators are cancelled, and each cancel fires its listener, which sets the
        // view's end state.
        animations.filter {
            it.isRunning
        }.forEach {
            it.cancel()
        }
    }

    override fun onLocationPicked(latLng: LatLng) {
        // Kept for a map fragment created later.
        selectedLatLng = latLng
    }

    override fun onZoomChanged(radius: Float?) {
        // A null radius is ignored, so the last known radius stays.
        radius?.let { selectedRadius = it }
    }
}
