package se.tortenix.smspark.map

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.util.Log
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.gson.JsonElement
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import se.tortenix.analytics.AnalyticsManager
import se.tortenix.smspark.R
import se.tortenix.smspark.analytics.AnalyticsEvents
import se.tortenix.smspark.event.LocationEvent
import se.tortenix.smspark.util.AppUtils
import se.tortenix.smspark.util.DialogUtils
import se.tortenix.smspark.util.ParkingMapUtils
import se.tortenix.smspark.util.SafeRunner
import se.tortenix.smspark.util.getMaximumOccupants
import se.tortenix.smspark.util.getOccupants
import se.tortenix.smspark.util.location.FusedLocationProvider

/**
 *  Parses GeoJSON and displays it, clustered, on a [GoogleMap]
 *
 * @param context [Context] in which the hosting activity is running
 * @param googleMap [GoogleMap] to populate
 * @param listener [MapCallbacks] that this class should forward to
 * @param mapSettings [ClusterOptions] that control map styling
 */
class ClusteredGeoMap(
    val context: Context,
    val googleMap: GoogleMap,
    var listener: MapCallbacks?,
    val mapSettings: ClusterOptions,
    private val analyticsManager: AnalyticsManager,
    private val eventFactory: AnalyticsEvents
) : GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnMyLocationButtonClickListener,
    GoogleMap.OnMapLongClickListener,
    ClusterManager.OnClusterClickListener<ClusterMarkerItem>,
    ClusterManager.OnClusterItemClickListener<ClusterMarkerItem> {

    private var geoJsonCollection: GeoJsonLayer? = null

    // the currently drawn polygons on the map
    private var polygons: List<Polygon> = emptyList()

    // pairs of highlighted polygon and its feature
    private var polygonPairs: List<Pair<Polygon?, GeoJsonFeature?>> = emptyList()

    // items handed to the cluster manager
    private var clusterItems: List<ClusterMarkerItem>? = null
    /**
     * Replaced by populateMap, so listeners are attached again in applyClusterModel.
     */
    private var clusterManager: ClusterManager<ClusterMarkerItem> =
        ClusterManager(context, googleMap)
    private var clusterRenderer: ClusterRenderer? = null

    var selectedFeature: GeoJsonFeature? = null
        private set
    private var selectedMarker: Marker? = null
    /**
     * False until a non-developer camera move or displayLatLng; handleTap ignores taps while
     * false.
     */
    private var gesturesEnabled = false

    // keep track of the current polygon the finger is hovering over
    var currentPolygon: GeoJsonFeature? = null
        /**
         * Set by highlightPolygon to the last highlighted feature; resetPolygons does not clear
         * it.
         */
        private set
    private var previousFeature: GeoJsonFeature? = null

    // true if the camera is currently moving
    private var cameraMoving = false

    // true while camera movements caused by selections should not update the selection
    private var cameraDoNotUpdateForSelections = false
    /**
     * True until a first location has been displayed.
     */
    private var hasCurrentLocation = true

    // Time of the last no-connection alert
    private var lastErrorTime: Long = 0

    // Location of the last broadcast camera position
    private var lastCameraLocation: LatLng? = null

    private val cameraTargets: PublishSubject<LatLng> = PublishSubject.create()
    /**
     * Updated on each camera idle; sets the search radius in handleTap.
     */
    private var zoomLevel: Float = mapSettings.defaultZoom

    // RxDisposable container for cleaning up
    private val subscription: Disposable

    init {
        // register the listeners for movement
        this.googleMap.setOnCameraIdleListener(this)
        this.googleMap.setOnCameraMoveStartedListener(this)
        this.googleMap.setOnCameraMoveListener(this)
        this.googleMap.setOnMyLocationButtonClickListener(this)
        this.googleMap.setOnMapLongClickListener(this)

        // Debounce the camera positions emitted while the map is moving
        this.subscription = cameraTargets.toFlowable(BackpressureStrategy.LATEST)
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.e("ClusteredGeoMap", "Updater crashed", it)
                },
                onNext = {
                    if (!isZoomedOutTooFar()) {
                        // Checked again on emission: the camera may have stopped within the 250 ms
                        // window, and onCameraIdle already handles the final position.
                        if (cameraMoving) {
                            // Exceptions are caught here because one thrown from onNext would
                            // cancel the debounced stream and end all later camera-driven
                            // selection.
                            try {
                                handleTap(it)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            )
    }

    /**
     *  Sets an icon on the currently selected cluster.
     *
     * @param zoomCluster  if we should actually do the zooming on the cluster item.
     */
    private fun animateAndSelectMarker(
        markerItem: ClusterMarkerItem?,
        zoomCluster: Boolean = true
    ) {
        // Reset the old selected marker if another feature is being selected
        if (selectedFeature != null && selectedFeature?.id != markerItem?.geoJsonFeature?.id) {
            resetMarker()
        }
        if (currentPolygon != null) {
            resetPolygons()
        }

        SafeRunner.runSafely {
            // A missing item or property gives 0; a non-numeric value makes toInt throw.
            val occupants =
                markerItem?.geoJsonFeature?.getProperty(MapConstants.FeatureProperty.occupantsKey())
                    ?.toInt() ?: 0
            val maxOccupants =
                markerItem?.geoJsonFeature?.getProperty(MapConstants.FeatureProperty.maximumOccupantsKey())
                    ?.toInt() ?: 0
            // False while the finger drags the map, so only the icon changes and the camera is
            // left alone.
            if (zoomCluster) {
                animateCameraTo(markerItem?.position)
                showFeatureZone(markerItem?.geoJsonFeature)
            }
            val selectedMarker = ParkingMapUtils.getSelectedMarkerIcon(occupants, maxOccupants)
            this.selectedMarker = clusterRenderer?.getMarker(markerItem)
            this.selectedMarker?.title = markerItem?.geoJsonFeature?.id
            this.selectedMarker?.setIcon(selectedMarker)
            this.selectedFeature = markerItem?.geoJsonFeature
        }
    }

    /**
     * Animates the camera to the provided location
     *
     * @param location  [LatLng] to animate the camera to.
     */
    private fun animateCameraTo(location: LatLng?) {
        // The second argument is the animation duration in milliseconds.
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLng(location),
            mapSettings.cameraAnimationMillis,
            object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    listener?.onSelectionUpdated()
                }

                // An interrupted animation does not report a selection.
                override fun onCancel() {
                }
            }
        )
    }

    /**
     * Compares the current zoom level with the predetermined allowed zoom level.
     *
     * @return  true if we are zoomed further out than we are allowed, false otherwise.
     */
    private fun isZoomedOutTooFar(): Boolean {
        val cameraPosition = googleMap.cameraPosition
        val zoom = cameraPosition?.zoom ?: mapSettings.defaultZoom
        // A missing camera position counts as zoomed out too far.
        return cameraPosition == null || zoom < mapSettings.minSelectionZoom
    }

    /**
     * Disables all default map gestures
     */
    private fun disableUiSettings() {
        googleMap.uiSettings.setAllGesturesEnabled(false)
    }

    /**
     *  Highlights the selected polygons and displays them to the user
     *
     * @param filteredPolygons  List of [GeoJsonFeature] found at the selected location.
     * @param shouldZoom  if we should perform the zoom action on the selected polygon.
     * @param pans  if the found zones should also be shown through the listener
     */
    private fun selectFeatures(
        filteredPolygons: List<GeoJsonFeature>,
        shouldZoom: Boolean,
        pans: Boolean
    ) {
        // Find if the current feature still exists in the filteredPolygons.
        val currentHashPolygon =
            filteredPolygons.firstOrNull { it.id == currentPolygon?.id }

        // If the current hover polygon does not exists in filteredPolygons.
        // We will reset the polygons styling
        // as well as notifying the listener to update its state.
        if (currentHashPolygon == null) {
            // The hovered polygon is no longer under the point, so its highlight and zone code are
            // cleared.
            resetPolygons()
            listener?.updateHoverZonecodes(null)
        }

        resetMarker()

        //  Transform the filteredPolygons to a Pair of polygons and highlight the affected ones
        polygonPairs = findPolygons(filteredPolygons)
        if (polygonPairs.any { it.first?.isVisible == true }) {
            // A visible pair implies at least one matching feature, so last() has an element; the
            // last feature's zone code is the one reported.
            filteredPolygons.last().getProperty(MapConstants.FeatureProperty.zoneCodeKey())?.let {
                listener?.updateHoverZonecodes(it, shouldZoom)
            }
            if (pans) {
                showZonesFromList(filteredPolygons)
            }
        }
    }

    /**
     * Displays whatever zones we found at the provided location to the user and highlights the
     * selected ones.
     *
     * @param location  [LatLng] to look for zones at.
     * @param geoJsonLayer  [GeoJsonLayer] that should have all of our zones
     * @param pans  passed on to [displayFeatures]
     */
    private fun displayClicked(
        location: LatLng,
        geoJsonLayer: GeoJsonLayer?,
        pans: Boolean = true
    ) {
        // The feature search runs on the io scheduler at subscription; results are applied on the
        // main thread.
        Single.defer { Single.just(ParkingMapUtils.filterFeaturesAt(location, geoJsonLayer)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e("ClusteredGeoMap", "DisplayClicked failed", it) },
                onSuccess = { displayFeatures(it, pans) }
            )
    }

    /**
     * Displays the provided features to the user and highlights the selected ones.
     *
     * @param features  List of [GeoJsonFeature] to display to the user
     * @param pans  if the found zones should also be shown through the listener
     */
    private fun displayFeatures(features: List<GeoJsonFeature>, pans: Boolean) {
        // Nothing found, or zoomed out too far, clears all highlights, the marker and the zone
        // code.
        if (features.isEmpty() || isZoomedOutTooFar()) {
            resetPolygons()
            resetMarker()
            listener?.updateHoverZonecodes(null)
        } else {
            if (!pans) {
                // With no highlighted feature among the previous pairs, any pair that differs from
                // the current polygon triggers a reset.
                if (polygonPairs.size >= 2) {
                    val highlightedPolygon =
                        polygonPairs.firstOrNull { it.second?.hasProperty(MapConstants.FeatureProperty.HIGHLIGHTED.key) == true }

                    // Without a highlighted polygon, reset the styling if another polygon was current.
                    if (highlightedPolygon == null) {
                        for (pair in polygonPairs) {
                            if (pair.second?.id != currentPolygon?.id && currentPolygon?.id != null) {
                                resetPolygons()
                                // One reset restyles and drops all pairs, so the loop can stop.
                                break
                            }
                        }
                    }
                }
            }
            //  Transform the features to a Pair of polygons and highlight the affected ones
            selectFeatures(
                features,
                features.size > 1,
                pans
            )
        }
    }

    /**
     * Enables the google maps ui settings that are wanted.
     */
    private fun setupUiSettings() {
        googleMap.uiSettings.setAllGesturesEnabled(true)
        googleMap.uiSettings.setMapToolbarEnabled(false)
    }

    /**
     * Handles changes in the camera position
     *
     * @param cameraPosition  current [CameraPosition] that the camera is centering
     * @return true if we broadcast the current location
     */
    private fun handleCameraChange(cameraPosition: CameraPosition?): Boolean {
        // Offline: no broadcast, and the alert shows at most once per 10 s, e.g. shown at 0 s,
        // skipped at 8 s, shown again at 12 s.
        if (!AppUtils.isNetworkConnected(context)) {
            if (System.currentTimeMillis() - lastErrorTime > 10000) {
                lastErrorTime = System.currentTimeMillis()
                DialogUtils.showAlert(
                    context,
                    context.getString(R.string.no_internet_connection_title),
                    context.getString(R.string.no_internet_connection)
                )
            }
            return false
        }
        val target = cameraPosition?.target

        // If we haven't broadcasted a location this session, broadcast the current one
        if (lastCameraLocation == null && target != null) {
            broadcastLocation(target)
            lastCameraLocation = target
            disableUiSettings()
            return true
        }

        // Broadcast the new position if it is more than 10 kilometers away from the last one
        // or if there are no cluster items yet.
        if ((AppUtils.distanceMeters(
                lastCameraLocation,
                target
            ) > 10000 || clusterItems == null) && target != null
        ) {
            broadcastLocation(target)
            lastCameraLocation = target
            return true
        }
        return false
    }

    /**
     *  Goes through the drawn polygons, or else the polygons of the cluster items, and
     *  extracts those that match the given GeoJsonFeatures.
     *
     * @param features list of geoJSON features
     *
     * @return  List of Pair associating Polygon and GeoJsonFeature for items the we have on the map.
     */
    private fun findPolygons(features: List<GeoJsonFeature>): List<Pair<Polygon?, GeoJsonFeature?>> {
        val selectables = ArrayList<Pair<Polygon?, GeoJsonFeature?>>()

        // Drawn polygons are matched first; cluster-item polygons only when none matched. Every
        // match is highlighted at once, so currentPolygon ends as the last match.
        polygons.forEach { polygon ->
            features.forEach { geoJsonFeature ->
                if (polygon?.tag == geoJsonFeature?.id) {
                    selectables.add(Pair(polygon, geoJsonFeature))
                    highlightPolygon(polygon, geoJsonFeature)
                }
            }
        }
        if (selectables.isEmpty()) {
            clusterItems?.forEach { clusterItem ->
                features.forEach { geoJsonFeature ->
                    if (clusterItem.polygon?.tag == geoJsonFeature?.id) {
                        selectables.add(Pair(clusterItem.polygon, geoJsonFeature))
                        highlightPolygon(clusterItem.polygon, geoJsonFeature)
                    }
                }
            }
        }
        return selectables.toList()
    }

    /**
     * Finds the nearest object to location in clusterItems.
     *
     * @param location  [LatLng] to measure distance from
     * @param clusterItems  list of cluster icons to comapre
     * @param zoom  distance to search for a marker
     *
     * @return  the nearest cluster item to the provided location
     */
    private fun findNearestItem(
        location: LatLng?,
        clusterItems: List<ClusterMarkerItem>?,
        zoom: Float
    ): ClusterMarkerItem? {
        if (location != null && clusterItems != null) {
            var distance = Float.MAX_VALUE
            var nearestItem: ClusterMarkerItem? = null
            clusterItems.forEach { item ->
                val newDistance = distanceMeters(item.position, location)
                // Strict comparison, so on equal distances the earlier item in the list wins.
                if (newDistance < distance) {
                    nearestItem = item
                    distance = newDistance
                }
            }
            val clusterRadiusInMeters = clusterRadiusMeters(zoom)
            // Only a nearest item within the pixel-based radius counts; further away the tap is
            // treated as empty.
            if (distance < clusterRadiusInMeters) {
                return nearestItem
            }
        }
        return null
    }

    /**
     * Sends an Eventbus broadcast that gives out the current location of the presented map, can
     * be used to fetch location data from.
     *
     * @param location  [LatLng] to broadcast
     */
    private fun broadcastLocation(location: LatLng) {
        // The third argument is 10000, the same figure handleCameraChange uses as its rebroadcast
        // distance in meters.
        EventBus.getDefault().post(LocationEvent(location.latitude, location.longitude, 10000))
    }

    /**
     * Handles logic that triggers when a tap happens
     *
     * @param tappedPosition  [LatLng] that was tapped
     */
    fun handleTap(tappedPosition: LatLng) {
        // Taps do nothing until a non-developer camera move or displayLatLng enables them.
        if (gesturesEnabled) {
            val item =
                findNearestItem(
                    tappedPosition,
                    this.clusterItems,
                    zoomLevel
                )
            // Order matters: a highlighted item with an icon skips the marker branch and goes on
            // to the hidden and polygon checks.
            if (item == null) {
                handleEmptyTapAndIgnore(tappedPosition)
            } else if (item.hasIcon() && !item.isHighlighted) {
                handleMarkerTap(item)
            } else if (item.isHidden) {
                handleEmptyTap(tappedPosition)
            } else {
                handlePolygonTap(item, tappedPosition)
            }
        }
    }

    /**
     * Logic to handle when the player taps outside of any expected item or marker on the map
     *
     * @param position  [LatLng] that we tapped on
     */
    private fun handleEmptyTap(position: LatLng) {
        // While dragging, features are only highlighted, not shown through the listener.
        if (cameraMoving) {
            displayClicked(position, geoJsonCollection, false)
        } else {
            listener?.onSelectionUpdated()
            displayClicked(position, geoJsonCollection)
        }
    }

    /**
     * Logic to handle when the player taps outside of any expected item or marker on the map,
     * also handles cases where we want to ignore camera events
     *
     * @param position [LatLng] that we tapped on
     */
    private fun handleEmptyTapAndIgnore(position: LatLng) {
        if (cameraMoving) {
            displayClicked(position, geoJsonCollection, false)
        } else {
            // Unlike handleEmptyTap, camera movement caused by this selection is not fed back as
            // new taps.
            cameraDoNotUpdateForSelections = true
            listener?.onSelectionUpdated()
            displayClicked(position, geoJsonCollection)
        }
    }

    /**
     * Logic to handle tap on a polygon
     * @param item [ClusterMarkerItem] representation of the polygon the player tapped
     * @param position [LatLng] the player tapped on
     */
    private fun handlePolygonTap(item: ClusterMarkerItem, position: LatLng) {
        if (cameraMoving) {
            displayClicked(position, geoJsonCollection, false)
            // Remembered during a drag so a later tap on the same feature keeps its zone code.
            this.previousFeature = item.geoJsonFeature
        } else {
            if (previousFeature?.id != item.geoJsonFeature?.id) {
                // Leaving a feature for an item with an unhighlighted icon clears the shown zone
                // code.
                if (item.icon != null && !item.isHighlighted) {
                    listener?.updateHoverZonecodes(null)
                }
            }
            listener?.onSelectionUpdated()
            displayClicked(position, geoJsonCollection)
        }
    }

    /**
     * Logic to handle tap on a marker
     * @param item [ClusterMarkerItem] representation of the polygon the player tapped icon for
     */
    private fun handleMarkerTap(item: ClusterMarkerItem) {
        // While dragging, the marker icon changes without moving the camera.
        if (cameraMoving) {
            animateAndSelectMarker(item, false)
            listener?.updateHoverZonecodes(
                item.geoJsonFeature?.getProperty(
                    MapConstants.FeatureProperty.zoneCodeKey()
                )
            )
        } else {
            // Ignore the camera updates caused by this selection.
            cameraDoNotUpdateForSelections = true
            animateAndSelectMarker(item)
            listener?.updateHoverZonecodes(
                item.geoJsonFeature?.getProperty(MapConstants.FeatureProperty.zoneCodeKey())
            )
        }
    }

    /**
     * Returns the distance in meters that
     * should be the minimum length between items to consider them a cluster based on current
     * zoom level
     *
     * @param zoom  [Float] The current zoom level
     * @return The smallest distance to consider two points to be a cluster at the provided zoom level
     */
    private fun clusterRadiusMeters(zoom: Float): Float {
        val equatorLength = 40075000 // meters
        val widthInPixels = 256 // standard tile size
        // Equator meters per pixel at this zoom, e.g. zoom 15 gives 40075000 / (256 * 32768) ≈
        // 4.78 m/px.
        val metersPerPx =
            equatorLength.toFloat() / (widthInPixels * 2.0.pow(zoom.toDouble())).toFloat()
        val clusterSize = 15
        // The radius equals 15 pixels, e.g. about 71.7 m at zoom 15; this is the equator scale at
        // every latitude.
        return clusterSize * metersPerPx
    }

    /**
     * Sets up our GoogleMap  ClusterManager, and all renderers/listeners with appropriate data
     *
     * @param clusterItems  all of the [ClusterMarkerItem] that should be on map
     * @param polygonCollection  all of the [PolygonOptions] that should be on map
     */
    private fun applyClusterModel(
        clusterItems: MutableList<ClusterMarkerItem>,
        polygonCollection: List<Pair<GeoJsonFeature, PolygonOptions>>
    ) {
        // Drawing first assigns each item's polygon, which findPolygons falls back to when
        // matching features.
        populatePolygons(clusterItems, polygonCollection)
        this.clusterItems = clusterItems

        val clusterRenderer =
            ClusterRenderer(context, googleMap, this, clusterManager)

        clusterManager.addItems(clusterItems)
        clusterManager.cluster()

        clusterManager.renderer = clusterRenderer
        clusterManager.setOnClusterClickListener(this)
        clusterManager.setOnClusterItemClickListener(this)
        this.clusterRenderer = clusterRenderer
        // Marker clicks go to the cluster manager so onClusterClick and onClusterItemClick fire.
        this.googleMap.setOnMarkerClickListener(clusterManager)

        setupUiSettings()
        listener?.onClusterModelApplied()

        val position = googleMap.cameraPosition.target

        // The feature under the current center is selected as soon as data is in, if taps are
        // enabled.
        handleTap(position)
    }

    /**
     * Adds the parsed [PolygonOptions] and those of each [ClusterMarkerItem] to the map.
     * @param clusterItems list of [ClusterMarkerItem] to be added to the map.
     * @param polygonCollection list of Pair<GeoJsonFeature, PolygonOptions> that are parsed from geoJson.
     */
    private fun populatePolygons(
        clusterItems: MutableList<ClusterMarkerItem>,
        polygonCollection: List<Pair<GeoJsonFeature, PolygonOptions>>
    ) {
        // The parsed polygons replace the previously drawn ones
        polygons = polygonCollection.map {
            val zoneOptions = it.second
            googleMap.addPolygon(zoneOptions).apply {
                tag = it.first.id
            }
        }

        clusterItems.forEach { clusterItem ->
            SafeRunner.runSafely {
                clusterItem.polygonOptions?.let { options ->
                    val polygon = googleMap.addPolygon(options)
                    polygon.tag = clusterItem.geoJsonFeature?.id
                    // The item's polygon field receives the drawn polygon, tagged with the feature
                    // id.
                    clusterItem.polygon = polygon
                }
            }
        }
    }

    /**
     * Retrieve the approximate meters between two points
     *
     * @param p1  [LatLng] that constitutes the first point
     * @param p2  [LatLng] that constitutes the second point
     */
    private fun distanceMeters(p1: LatLng, p2: LatLng): Float {
        // meters per degree of longitude at p1's latitude and per degree of latitude
        val lngFactor = 111320 * cos(p1.latitude * Math.PI / 180)
        // Flat-earth approximation: 110574 m per degree of latitude, 111320 * cos(latitude) per
        // degree of longitude, e.g. 0.01° of longitude at 60° is about 557 m.
        val latDiff = abs(p1.latitude - p2.latitude) * 110574
        val lngDiff = abs(p1.longitude - p2.longitude) * lngFactor
        return sqrt(latDiff * latDiff + lngDiff * lngDiff).toFloat()
    }

    /**
     * Resets the texted marker styling.
     */
    private fun resetMarker() {
        SafeRunner.runSafely {
            if (selectedMarker != null) {
                // Only a marker with a tag is restored; otherwise the marker and feature stay
                // selected.
                if (selectedMarker?.tag != null) {
                    // The plain icon is rebuilt from the still-selected feature's counts, so this
                    // must run before selectedFeature is cleared.
                    val occupants =
                        selectedFeature?.let { it.getOccupants() } ?: 0
                    val maxOccupants =
                        selectedFeature?.let { it.getMaximumOccupants() } ?: 0
                    val icon = ParkingMapUtils.getMarkerIcon(occupants, maxOccupants)
                    selectedMarker?.setIcon(icon)
                    selectedMarker = null
                    selectedFeature = null
                }
            }
        }
    }

    /**
     * Resets all polygons styling.
     */
    private fun resetPolygons() {
        SafeRunner.runSafely {
            polygonPairs.forEach { (polygon, feature) ->
                restylePolygon(polygon, feature)
            }
            // Forgets the pairs but leaves currentPolygon as it was.
            polygonPairs = listOf()
        }
    }

    /**
     *  Removes polygon highlight by reverting back the
     *  polygon's styling to idle_state.
     * @param polygon [Polygon] to be restyled.
     * @param feature [GeoJsonFeature] to be restyled.
     */
    private fun restylePolygon(polygon: Polygon?, feature: GeoJsonFeature?) {
        SafeRunner.runSafely {
            if (polygon != null && feature != null) {
                val highlight =
                    feature.getProperty(MapConstants.FeatureProperty.HIGHLIGHTED.key)
                // Mirrors highlightPolygon with the idle settings; Color.parseColor throws for a
                // string it cannot parse.
                if (highlight?.toBoolean() == true) {
                    val color: String =
                        ParkingMapUtils.getFeatureColor(
                            feature,
                            mapSettings.highlightedFillOpacity
                        )
                    polygon.fillColor = Color.parseColor(color)
                } else {
                    polygon.fillColor =
                        ParkingMapUtils.getFeatureFillColor(
                            context,
                            feature,
                            mapSettings.fillOpacity
                        )
                }
                polygon.strokeWidth = mapSettings.strokeWidth
            }
        }
    }

    /**
     * Highlights the currently selected polygon.
     * @param polygon [Polygon] to be restyled.
     * @param feature [GeoJsonFeature] to be restyled.
     */
    private fun highlightPolygon(polygon: Polygon?, feature: GeoJsonFeature?) {
        SafeRunner.runSafely {
            // Set even when polygon is null, so the feature counts as hovered without a drawn
            // shape.
            currentPolygon =
                feature
            if (feature?.getProperty(MapConstants.FeatureProperty.HIGHLIGHTED.key)
                    ?.toBoolean() == true
            ) {
                val color: String =
                    ParkingMapUtils.getFeatureColor(feature, mapSettings.highlightedHoverFillOpacity)
                polygon?.fillColor = Color.parseColor(color)
            } else {
                polygon?.fillColor = ParkingMapUtils.getFeatureFillColor(
                    context,
                    feature,
                    mapSettings.hoverFillOpacity
                )
            }
            polygon?.strokeWidth = mapSettings.hoverStrokeWidth
        }
    }

    /**
     * Pass a single zone through the [MapCallbacks] showZones method
     *
     * @param feature  [GeoJsonFeature] to show zone for
     */
    private fun showFeatureZone(feature: GeoJsonFeature?) {
        val list = if (feature != null) listOf(feature) else emptyList()
        listener?.showZones(list)
    }

    /**
     * Pass a list of zones through the [MapCallbacks] showZones method
     *
     * @param list  List of [GeoJsonFeature] to show
     */
    private fun showZonesFromList(list: List<GeoJsonFeature>?) {
        listener?.showZones(list?.toList() ?: emptyList())
    }

    /**
     * Causes the [MapCallbacks] clearZones method to trigger, forcing the implementation to stop
     * showing zones
     */
    private fun hideZones() {
        listener?.clearZones()
    }

    /**
     * Handles context camera changes and updates polygons and clusters
     */
    override fun onCameraIdle() {
        // Cleared first so any debounced position emitted later is dropped by the moving check.
        cameraMoving = false

        SafeRunner.runSafely {
            cameraDoNotUpdateForSelections = false

            val cameraPosition = googleMap.cameraPosition
            val position = cameraPosition?.target

            zoomLevel = cameraPosition?.zoom ?: mapSettings.defaultZoom

            // Remove all zones and markers if we have zoomed our too far.
            // Else we will give the listener a callback that we have zoomed into the map again.
            if (isZoomedOutTooFar()) {
                listener?.onZoomedOut()
                googleMap.clear()
                // A null list makes handleCameraChange broadcast again on the next zoom-in, even
                // without moving.
                clusterItems = null
                clusterManager.clearItems()
                // With no layer, displayClicked finds no features until populateMap runs again.
                geoJsonCollection = null
                SafeRunner.runSafely {
                    listener?.updateHoverZonecodes(null)
                }
                resetPolygons()
                resetMarker()
                listener?.onSelectionUpdated()
            } else {
                listener?.onZoomedIn()
                if (handleCameraChange(cameraPosition)) {
                    listener?.onZoomChanged()
                }
                // After every idle, the item under the map center is selected as if tapped.
                position?.let { handleTap(it) }
            }
            // setOnCameraIdleListener(this) replaced the manager's own listener, so it must be
            // forwarded here to recluster at the new zoom.
            clusterManager.onCameraIdle()
        }
    }

    /**
     * Handles a tap on a cluster by zooming the map to fit the entire cluster
     *
     * @param cluster  Tapped [Cluster] to zoom to
     */
    override fun onClusterClick(cluster: Cluster<ClusterMarkerItem>?): Boolean {
        // Suppresses selection updates while the camera zooms to the cluster.
        cameraDoNotUpdateForSelections = true
        hideZones()
        listener?.updateHoverZonecodes(null)
        resetMarker()
        resetPolygons()
        cluster?.items?.let { items ->
            val builder = LatLngBounds.builder()
            items.forEach { builder.include(it.position) }
            val bounds = builder.build()
            SafeRunner.runSafely {
                // The second argument to newLatLngBounds is the padding in pixels.
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, mapSettings.clusterBoundsPadding),
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            listener?.onSelectionUpdated()
                        }

                        override fun onCancel() {
                        }
                    }
                )
            }
        }
        // Returning true consumes the click, so the map's default marker behavior does not run.
        return true
    }

    /**
     * Triggers when a [ClusterMarkerItem] is tapped.
     *
     * @param item  Tapped [ClusterMarkerItem] for which we will call animateAndSelectMarker
     */
    override fun onClusterItemClick(item: ClusterMarkerItem?): Boolean {
        // Set even when zoomed out too far, where nothing is selected.
        cameraDoNotUpdateForSelections = true

        if (!isZoomedOutTooFar()) {
            hideZones()
            animateAndSelectMarker(item)

            listener?.updateHoverZonecodes(
                item?.geoJsonFeature?.getProperty(MapConstants.FeatureProperty.zoneCodeKey())
            )
        }
        return true
    }

    /**
     * Controls user interactions and performs necessary actions based on if the user moves the map
     * by their own accord or if it is caused by the system.
     *
     * @param reason  The reason the motion is occurring [GoogleMap.OnCameraMoveStartedListener]
     */
    override fun onCameraMoveStarted(reason: Int) {
        cameraMoving = true

        // Developer animations leave taps disabled; displayLatLng turns them back on after its own
        // move so handleTap still works.
        gesturesEnabled = reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION

        // Only a user drag lifts the suppression set by selections and hides the shown zones.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            cameraDoNotUpdateForSelections = false
            hideZones()
        }
    }

    /**
     * Triggers when the player taps the "current location" button
     *
     */
    override fun onMyLocationButtonClick(): Boolean {
        // Application context, so the provider does not hold the hosting activity.
        val context = context.applicationContext
        val fusedLocationProvider = FusedLocationProvider(context)
        val location = fusedLocationProvider.getLocation()
        try {
            if (location != null) {
                displayLocation(location, animate = true)
            }

            analyticsManager.logEvent(eventFactory.selectZoneCenterMapTapped())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returning true consumes the click, so the map's own move to the user location does not
        // run.
        return true
    }

    /**
     * Triggers when the camera is moved. Pushes the camera target to the debounced tap handling.
     */
    override fun onCameraMove() {
        val position = googleMap.cameraPosition?.target

        // Only user-visible movement while zoomed in and not suppressed reaches the debounced
        // handler.
        if (position != null && !isZoomedOutTooFar() && cameraMoving && !cameraDoNotUpdateForSelections)
            cameraTargets.onNext(position)
    }

    /**
     * Triggers when player holds the map down for a while
     *
     * @param position  [LatLng] that the player pressed
     */
    override fun onMapLongClick(position: LatLng) {
        // The camera animation to the pressed point must not trigger a second selection.
        cameraDoNotUpdateForSelections = true
        hideZones()
        animateCameraTo(position)
        displayClicked(position, geoJsonCollection)
    }

    /**
     * Move the map to the provided [Location]
     *
     * @param location  [Location] to move the camera to
     * @param zoom  [Float] zoom to use when moving the camera
     * @param animate  Should we animate moving the camera
     */
    fun displayLocation(
        location: Location,
        zoom: Float = mapSettings.locationZoom,
        animate: Boolean = false
    ) {
        val latlng = LatLng(location.latitude, location.longitude)
        displayLatLng(latlng, zoom, animate)
    }

    /**
     * Move the map to the provided [LatLng]
     *
     * @param location  [LatLng] to move the camera to
     * @param zoom  [Float] zoom to use when moving the camera
     * @param animate  Should we animate moving the camera
     */
    fun displayLatLng(location: LatLng, zoom: Float, animate: Boolean) {
        SafeRunner.runSafely {
            hideZones()
            listener?.updateHoverZonecodes(null)
            resetMarker()
            resetPolygons()
            // Highlights and the marker are cleared before the move so stale selections don't
            // survive it.
            if (animate) {
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(location, zoom),
                    mapSettings.cameraAnimationMillis,
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            // Set in onFinish because the developer animation's move start had
                            // disabled taps.
                            gesturesEnabled = true
                            handleTap(location)
                            listener?.onSelectionUpdated()
                        }

                        override fun onCancel() {
                        }
                    }
                )
            } else {
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(location, zoom)
                )
                // Same as onFinish: the moveCamera call started a developer move that disabled
                // taps.
                gesturesEnabled = true
                handleTap(location)
                listener?.onSelectionUpdated()
            }
        }
    }

    /**
     * Disposes our Rx subscription so no leaks remain and clears the map
     */
    fun onDestroyView() {
        // Disposed once only; the map is cleared either way.
        if (!subscription.isDisposed) {
            Log.d("onDestroyView", "Disposing...")
            subscription.dispose()
        } else {
            Log.d("onDestroyView", "Already disposed")
        }

        googleMap.clear()
    }

    /**
     * Fire method that gets called when our first location is ready. Moves the map to it
     *
     * @param location  The map's first [Location]
     */
    fun onFirstLocation(location: Location?) {
        // Only the first non-null location moves the map; setFirstLocation can re-arm this.
        if (location != null && hasCurrentLocation) {
            hasCurrentLocation = false
            displayLocation(location)
        }
    }

    /**
     * Creates the cluster model to display on the [GoogleMap] from a [JsonElement] representing a
     * GeoJson collection
     *
     * @param featureCollection  [JsonElement] representing a GeoJson collection
     */
    fun populateMap(featureCollection: JsonElement) {
        // The clear step and the new manager (whose renderer makes a Handler) run on the main
        // thread, and so does the deferred parse subscribed when that completion arrives.
        Completable
            .fromAction {
                resetPolygons()
                googleMap.clear()
                clusterItems = emptyList()
                // The replacement manager has no renderer or click listeners until
                // applyClusterModel sets them.
                clusterManager = ClusterManager(context, googleMap)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .andThen(Single.defer {
                val geojsonObject = JSONObject(featureCollection.toString())
                val layer = GeoJsonLayer(googleMap, geojsonObject)
                // Stored before parsing, so taps search this layer from here on.
                geoJsonCollection = layer
                val collection =
                    GeoJsonMapper().parseLayer(
                        context,
                        layer
                    )
                return@defer Single.just(collection)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Runs on the main thread; any failure in clearing, parsing or applying reaches
                // the single onError below and is only logged.
                applyClusterModel(it.clusterItems.toMutableList(), it.districtPolygons)
            }
            .subscribeBy(onError = {
                Log.e(
                    "ClusteredGeoMap",
                    "Failed to populate map",
                    it
                )
            })
    }

    /**
     * Passing true lets the next onFirstLocation move the map again.
     */
    fun setFirstLocation(isFirstLoad: Boolean) {
        this.hasCurrentLocation = isFirstLoad
    }

    interface MapCallbacks {
        // notifies the implementation that the map zoomed back in
        fun onZoomedIn()

        // notifies the implementation that the map has been populated with a new cluster model
        fun onClusterModelApplied()

        // notifies the implementation that a new camera location was broadcast
        fun onZoomChanged()

        // asks the implementation to show the given zones
        fun showZones(features: List<GeoJsonFeature>)

        // notifies the implementation that no zones should be highlighted on the map
        fun clearZones()

        // notifies the implementation that the user zoomed out from where the map displays suggestions
        fun onZoomedOut()

        // notifies the implementation that the user selected a zone, or a whole cluster
        fun onSelectionUpdated()

        // notifies the implementation that the user tapped a zone
        fun updateHoverZonecodes(zoneCode: String?, scroll: Boolean = false)
    }
}
