/*
 * Robolectric tests that start MainActivity from its launcher intent and drive it through menu
 * clicks, lifecycle steps and activity results, with the Bluetooth adapter and permissions set
 * through shadows. Each test gets the map first: launch() builds and resumes the activity, then
 * takeMap() finds the map fragment inside MainFragment and idles the main looper so the posted map
 * callback fills the lateinit map field. advertise() builds advertisements as raw bytes and hands
 * them to every scan callback the shadow scanner holds, so they reach the app only while a scan
 * runs. Assertions read markers, polylines, camera, info panel text, toasts, dialogs and stored
 * preferences.
 */
package net.lannevo.hapsmaps

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.lannevo.hapsmaps.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own instance of this class, so these fields and the shadow state set on
     * them start over for every test.
     */
    private val adapter: BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Reassigned when a test destroys and rebuilds the activity; activity and map must then be
     * refreshed through takeMap().
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var map: GoogleMap

    /**
     * Runs before every test; a test that needs Bluetooth off or the permission denied changes
     * that in its body before launch().
     */
    @Before
    fun bluetoothOnAndAllowed() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // starts the manifest's launcher activity, as the launcher does
    private fun launch() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Checks the manifest as well: the launcher intent has to name MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        takeMap()
    }

    // the screen's map, once Google Maps has handed it over
    private fun takeMap() {
        activity = controller.get()
        val mainFragment = activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment
        val mapFragment = mainFragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map is handed over from the main looper's queue, so the field stays unset until the
        // idle on the next line runs that task.
        mapFragment.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() fails when no marker, or more than one, has the title, so each lookup also checks
     * that exactly one such marker exists.
     */
    private fun marker(title: String): Marker = map.markers.single { it.title == title }

    // what the info panel shows: the HAPS latitude, longitude and altitude, the antenna's azimuth and elevation, the time
    private fun infoPanel() = listOf(R.id.textLat, R.id.textLon, R.id.textAlt, R.id.textAz, R.id.textEl, R.id.textTime)
        .map { activity.findViewById<TextView>(it)!!.text.toString() }

    /**
     * An empty set means no scan is running.
     */
    private fun scanCallbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun menuEnabled(id: Int): Boolean {
        // Runs work queued on the main thread before the menu item's state is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).optionsMenu.findItem(id).isEnabled
    }

    // Android hands the answer to a permission request back as an activity result
    private fun answerPermissionRequest(grantResult: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // Exactly one permission, coarse location, must have been asked for.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions.single())
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(grantResult))
        // The result code is RESULT_OK either way; grantResult in the extras carries the actual
        // answer.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, answer)
    }

    // an advertisement as the ground station sends it: flags, then manufacturer data whose payload starts at byte 7
    private fun advertise(lat: Float, lon: Float, alt: Float, az: Float, el: Float, time: Int, size: Int = 31) {
        // Layout: a flags structure (length 2, type 1), then a structure of length 27 with type
        // 0xff and two id bytes, then 24 bytes of payload, five little-endian floats (20) and an
        // int (4). 7 + 24 = 31 fills the buffer exactly.
        val buffer = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(2, 1, 6, 27, 0xff.toByte(), 0xff.toByte(), 0xff.toByte()))
            .putFloat(lat).putFloat(lon).putFloat(alt).putFloat(az).putFloat(el).putInt(time)
        // copyOf(size) drops trailing bytes: with size 30 the last byte of the time stamp is gone
        // while the length byte still claims 27.
        val record = ScanRecord.parseFromBytes(buffer.array().copyOf(size))
        val result = ScanResult(adapter.getRemoteDevice("DC:A6:32:D9:C2:57"), record, -60, 0L)
        // With no scan running the set is empty and the record goes nowhere.
        scanCallbacks().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    @Test
    fun startShowsMapCentredOnGroundStationAndEmptyInfoPanel() {
        launch()
        // The default ground station; the camera and the GS marker both start on it.
        val gs = LatLng(35.7103, 139.4881)
        assertEquals(gs, map.cameraTarget)
        val gsMarker = marker("GS")
        assertEquals(gs, gsMarker.position)
        assertEquals("lat: 35.7103\uff9f  lon: 139.4881\uff9f", gsMarker.snippet)
        assertTrue(gsMarker.isDraggable)
        assertEquals(0f, gsMarker.rotation)
        assertNotNull(gsMarker.icon!!.bitmap)
        // Before any telemetry the HAPS marker sits at 0, 0 and the track has no points.
        assertEquals(LatLng(0.0, 0.0), marker("HAPS").position)
        assertTrue(map.polylines.single().points.isEmpty())
        assertEquals(listOf("0.0\uff9f", "0.0\uff9f", "0.0m", "0.0\uff9f", "0.0\uff9f", "0:00:00"), infoPanel())
    }

    @Test
    fun startScansForTheGroundStationAndStopEndsIt() {
        launch()
        assertTrue(menuEnabled(R.id.action_start))
        assertFalse(menuEnabled(R.id.action_stop))

        shadowOf(activity).clickMenuItem(R.id.action_start)
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        // The scan is filtered to the one device address that advertise() also uses.
        assertEquals("DC:A6:32:D9:C2:57", scan.scanFilters().single().deviceAddress)
        // Without a scan_mode preference the low-power mode is expected.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings()!!.scanMode)
        assertFalse(menuEnabled(R.id.action_start))
        assertTrue(menuEnabled(R.id.action_stop))

        shadowOf(activity).clickMenuItem(R.id.action_stop)
        // Stop must unregister the callback, not just leave it idle.
        assertTrue(scanCallbacks().isEmpty())
        assertTrue(menuEnabled(R.id.action_start))
        assertFalse(menuEnabled(R.id.action_stop))
    }

    @Test
    fun pauseStopsTheScanAndResumeStartsItAgain() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_start)
        controller.pause()
        assertTrue(scanCallbacks().isEmpty())
        controller.resume()
        // Resume must restart the scan it had to stop on pause.
        assertEquals(1, scanCallbacks().size)
    }

    @Test
    fun telemetryMovesTheHapsExtendsTheTrackAndTurnsTheGsArrow() {
        // commit() writes synchronously, so the value is in place before the activity reads it at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gs_yaw", "100").commit()
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_start)
        // The time 3723 s is 1 h 2 min 3 s, shown below as "1:02:03".
        advertise(35.5f, 139.25f, 20000.5f, 300.5f, 45.25f, 3723)

        val haps = LatLng(35.5, 139.25)
        assertEquals(haps, marker("HAPS").position)
        assertEquals(listOf(haps), map.polylines.single().points)
        // The expected 40.5 equals azimuth 300.5 plus yaw 100, less 360.
        assertEquals(40.5f, marker("GS").rotation)
        val shown = listOf("35.5\uff9f", "139.25\uff9f", "20000.5m", "300.5\uff9f", "45.25\uff9f", "1:02:03")
        assertEquals(shown, infoPanel())

        // a repeated time stamp and a short record change nothing
        advertise(36f, 140f, 1f, 1f, 1f, 3723)
        // This time stamp is new, so only the cut record can be why it is ignored.
        advertise(36f, 140f, 1f, 1f, 1f, 3724, size = 30)
        assertEquals(haps, marker("HAPS").position)
        assertEquals(listOf(haps), map.polylines.single().points)
        assertEquals(shown, infoPanel())

        // Start pressed and a record received while the map is still loading: the map shows them once ready
        controller.pause().stop().destroy()
        // Built without setup() or an idle, so the map has not been handed over yet when Start is
        // pressed.
        controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        // The activity field still holds the destroyed activity, hence controller.get().
        shadowOf(controller.get()).clickMenuItem(R.id.action_start)
        advertise(35.25f, 139.5f, 1f, 1f, 1f, 3725)
        // Refreshes activity and map to the new ones, and the idle delivers the map after the
        // record arrived.
        takeMap()
        assertEquals(LatLng(35.25, 139.5), marker("HAPS").position)
        assertEquals(listOf(LatLng(35.25, 139.5)), map.polylines.single().points)
    }

    @Test
    fun clearLineEmptiesTheTrack() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_start)
        advertise(35.5f, 139.25f, 100f, 0f, 0f, 1)
        // One record gives a track of one point.
        assertEquals(1, map.polylines.single().points.size)
        shadowOf(activity).clickMenuItem(R.id.action_clear_line)
        assertTrue(map.polylines.single().points.isEmpty())
    }

    @Test
    fun bluetoothOffAsksToEnableItAndGoesOnOrGivesUp() {
        shadowOf(adapter).setEnabled(false)
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_start)
        // With the adapter off, Start must ask the system to turn Bluetooth on.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // A refusal yields a toast and no scan.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Cannot enable BLE", ShadowToast.getTextOfLatestToast())
        controller.pause().resume()
        // After a refusal, a pause and resume must not ask again on their own.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        shadowOf(activity).clickMenuItem(R.id.action_start)
        val again = shadowOf(activity).nextStartedActivityForResult
        // Turned on before the OK arrives, so the app finds the adapter ready and starts scanning.
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertEquals(1, scanCallbacks().size)
    }

    @Test
    fun withoutLocationPermissionItAsksAndScansOnlyWhenGranted() {
        // Overrides the grant made in bluetoothOnAndAllowed().
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_start)
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        assertEquals("Cannot use BLE", ShadowToast.getTextOfLatestToast())
        val refused = shadowOf(activity).lastRequestedPermission
        controller.pause().resume()
        // The same request object means resume made no new permission request after the refusal.
        assertSame(refused, shadowOf(activity).lastRequestedPermission)
        assertTrue(scanCallbacks().isEmpty())

        // A second Start asks again, and this time the grant leads to one scan.
        shadowOf(activity).clickMenuItem(R.id.action_start)
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        assertEquals(1, scanCallbacks().size)
    }

    @Test
    fun settingsEditTheGroundStationAndScanModeAndTheMapReadsThemOnReturn() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The settings screen is built from the exact intent the main screen started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val latitude = screen.findPreference<EditTextPreference>("gs_latitude")!!
        assertEquals("35.7103", latitude.text)
        // An unparsable latitude; the GS marker below keeps the old latitude 35.7103 while taking
        // the new longitude 139.5.
        latitude.text = "not a number"
        screen.findPreference<EditTextPreference>("gs_longitude")!!.text = "139.5"
        screen.findPreference<EditTextPreference>("gs_yaw")!!.text = "30"
        screen.findPreference<ListPreference>("scan_mode")!!.value = "1"
        settings.finish()
        // the map screen was made anew meanwhile: the answer comes before its map is ready
        val state = Bundle()
        // The saved state lets the new activity be created with a non-null bundle, so MainActivity
        // does not add a fresh MainFragment.
        controller.pause().stop().saveInstanceState(state).destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).create(state).start()
        // Delivered after create and start but before resume and before the map is handed over;
        // the settings activity set no result, hence RESULT_CANCELED.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        takeMap()

        assertEquals(LatLng(35.7103, 139.5), marker("GS").position)
        // With a yaw of 30 and no telemetry, the GS arrow turns by the yaw alone.
        assertEquals(30f, marker("GS").rotation)
        shadowOf(activity).clickMenuItem(R.id.action_start)
        // The stored scan_mode "1" must reach the scan settings as mode 1.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanSettings()!!.scanMode)
    }

    @Test
    fun aboutShowsTheVersion() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("About", dialog.title)
        // Title and message are compared as exact strings.
        assertEquals("Hapsmaps Ver 1.0 (2022/01/27)", dialog.message)
    }

    @Test
    fun draggingTheGsMarkerSavesItsRoundedPosition() {
        launch()
        val gsMarker = marker("GS")
        // The map renders nothing, so a drag is played by moving the marker and calling the
        // listener's drag-end directly.
        gsMarker.position = LatLng(35.123456, 139.987654)
        map.markerDragListener!!.onMarkerDragEnd(gsMarker)
        // Four decimals: 35.123456 rounds to 35.1235 and 139.987654 to 139.9877, and the same
        // rounded strings are stored.
        assertEquals("lat: 35.1235\uff9f  lon: 139.9877\uff9f", gsMarker.snippet)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals("35.1235", preferences.getString("gs_latitude", null))
        assertEquals("139.9877", preferences.getString("gs_longitude", null))
    }
}
