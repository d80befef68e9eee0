// Stand-in for Google Maps (com.google.android.gms.maps), whose map comes from Google Play services,
// which this machine lacks: a map that renders nothing and keeps its camera, markers, polylines and
// drag listener, so that a run can read them and play a user's drag. As Google's, it hands the map
// over later, from the main thread's queue.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class GoogleMap {
    var cameraTarget: LatLng? = null
        private set
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    var markerDragListener: OnMarkerDragListener? = null
        private set

    /**
     * Only records the target; Google's map moves its view instead and offers no cameraTarget.
     */
    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
    }

    fun addMarker(options: MarkerOptions): Marker? = Marker(options).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options).also { polylines.add(it) }

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {
        markerDragListener = listener
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }
}

class CameraUpdate internal constructor(val target: LatLng)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng)
}
