package com.example.staffcamera

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time and date texts for the watermark, and the place: location updates from the platform's
 * LocationManager, each fix turned into coordinates text and, through Geocoder, a one-line address.
 */
object LocationHelper {
    private var listener: LocationListener? = null

    // The geocoder that turns this tracking's fixes into addresses.
    internal var geocoder: Geocoder? = null

    // Locale.US keeps the digits ASCII; the date is in the dd/MM/yyyy form that parseTagDate reads.
    fun getCurrentTime(): String = SimpleDateFormat("HH:mm", Locale.US).format(Date())

    fun getCurrentDate(): String = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date())

    private fun formatCoordinates(latitude: Double, longitude: Double): String =
        String.format(Locale.US, "%.6f, %.6f", latitude, longitude)

    /**
     * Replaces any earlier tracking. The last known fix, if any, is delivered at once, then every
     * new one. onPlace runs on the main thread with a null address when the geocoder has none.
     */
    @SuppressLint("MissingPermission")
    fun startTracking(context: Context, onPlace: (address: String?, coordinates: String) -> Unit) {
        stopTracking(context)
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        geocoder = Geocoder(context, Locale.getDefault())
        val newListener = LocationListener { deliver(it, onPlace) }
        listener = newListener
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!manager.isProviderEnabled(provider)) continue
            manager.requestLocationUpdates(provider, 5000L, 5f, newListener, Looper.getMainLooper())
            manager.getLastKnownLocation(provider)?.let { deliver(it, onPlace) }
        }
    }

    fun stopTracking(context: Context) {
        val current = listener ?: return
        context.getSystemService(LocationManager::class.java)?.removeUpdates(current)
        listener = null
    }

    private fun deliver(location: Location, onPlace: (String?, String) -> Unit) {
        val coordinates = formatCoordinates(location.latitude, location.longitude)
        // The geocoder may go to the network, so it runs off the main thread.
        val geocoder = geocoder
        Thread {
            val address = try {
                @Suppress("DEPRECATION")
                geocoder?.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                null
            }
            Handler(Looper.getMainLooper()).post { onPlace(address, coordinates) }
        }.start()
    }
}
