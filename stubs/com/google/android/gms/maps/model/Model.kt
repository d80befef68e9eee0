// Stand-in for Google Maps' model (com.google.android.gms.maps.model): markers and polylines that keep
// what their options and their setters give them, and icons that keep their bitmap or hue.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Keeps latitude and longitude exactly as given, unlike Google Maps' LatLng, which clamps latitude
 * to -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var snippet: String? = null
    internal var flat = false
    internal var anchorU = 0.5f
    internal var anchorV = 1.0f
    internal var draggable = false
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun flat(flat: Boolean) = apply { this.flat = flat }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun draggable(draggable: Boolean) = apply { this.draggable = draggable }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

class Marker internal constructor(options: MarkerOptions) {
    var position = options.position
    var rotation = 0f
    var snippet = options.snippet
    val title = options.title
    val isFlat = options.flat
    val anchorU = options.anchorU
    val anchorV = options.anchorV
    val isDraggable = options.draggable
    val icon = options.icon
}

class PolylineOptions {
    internal var color = 0xff000000.toInt()
    internal var width = 10.0f

    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline internal constructor(options: PolylineOptions) {
    val color = options.color
    val width = options.width

    // the map draws a copy of the points it is given, as Google Maps does
    var points: List<LatLng> = emptyList()
        set(value) {
            field = value.toList()
        }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val hue: Float?)

object BitmapDescriptorFactory {
    const val HUE_AZURE = 210.0f

    fun defaultMarker() = BitmapDescriptor(null, null)
    fun defaultMarker(hue: Float) = BitmapDescriptor(null, hue)
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap, null)
}
