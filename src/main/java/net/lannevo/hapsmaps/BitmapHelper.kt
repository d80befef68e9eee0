/*
 * Turns a vector drawable resource into a tinted bitmap marker icon for Google Maps, or returns
 * the default marker when the resource cannot be loaded.
 */
package net.lannevo.hapsmaps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

object BitmapHelper {
    fun vectorToBitmap(
        context: Context,
        id: Int, color: Int
    ): BitmapDescriptor {
        val drawable = ResourcesCompat.getDrawable(context.resources, id, null)
        // A missing resource is logged and replaced by the default marker instead of throwing, so
        // callers always get a usable descriptor.
        if (null == drawable) {
            Log.e("BitmapHelper", "Resource not found")
            return BitmapDescriptorFactory.defaultMarker()
        }

        // The bitmap takes the drawable's intrinsic size, and ARGB_8888 keeps the transparent area
        // around the shape.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // A drawable's bounds start empty, so without this it would draw nothing onto the canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        DrawableCompat.setTint(drawable, color)
        drawable.draw(canvas)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
