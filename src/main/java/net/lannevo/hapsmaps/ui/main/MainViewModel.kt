/*
 * Decodes bytes from BLE scan advertisements into infoData and formats them, together with the
 * ground-station values in gsData, as display strings. startScan stores a UI callback and passes
 * rxCallback to bleRepo as the ScanResult handler. Each packet with a new timestamp is decoded
 * into infoData, and then the callback runs so the UI can read the string getters. bleRepo must be
 * assigned before startScan, and flgStarted tracks whether a scan was started.
 */
package net.lannevo.hapsmaps.ui.main

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import net.lannevo.hapsmaps.BleRepository

class MainViewModel: ViewModel() {
    /**
     * Must be assigned before startScan is called, or the lateinit access throws.
     */
    lateinit var bleRepo: BleRepository

    var infoData = InfoData(0.0, 0.0, 0.0, 0.0, 0.0, 0)
    var gsData = GsPos(35.7103, 139.4881, 0.0, 10.0)
    /**
     * Only startScan sets this, and rxCallback invokes it, so results must not be delivered before
     * startScan.
     */
    lateinit var uiCallback: () -> Unit

    var scanMode = ScanSettings.SCAN_MODE_LOW_POWER
    var flgStarted = false

    /**
     * Timestamp of the last decoded packet. It starts at 0, so a first packet whose time is 0 is
     * ignored.
     */
    var preTime = 0
    var listHpos = mutableListOf<LatLng>()
    var reqStart = false

    /**
     * Keeps at least one and at most four decimals, so 35.71 formats as "35.71" and 35.0 as
     * "35.0".
     */
    val frmtst4 = DecimalFormat("0.0###") // 小数点以下4桁にしたい
    val frmtst3 = DecimalFormat("0.0##") // 小数点以下3桁にしたい
    val frmtst1 = DecimalFormat("0.0") // 小数点以下1桁にしたい

    fun haps_lat_str(): String {
        return frmtst4.format(infoData.haps_lat)+"\uff9f"
    }
    fun haps_lon_str(): String {
        return frmtst4.format(infoData.haps_lon)+"\uff9f"
    }
    fun haps_alt_str(): String {
        return frmtst1.format(infoData.haps_alt)+"m"
    }
    fun haps_time_str(): String {
        // cur_time is split into hours, minutes and seconds: 3725 gives hh 1, mm 2 and ss 5, shown
        // as "1:02:05".
        var hh = infoData.cur_time / 3600
        var mm = (infoData.cur_time - hh * 3600) / 60
        var ss = (infoData.cur_time - hh * 3600 - mm * 60)

        return String.format("%d:%02d:%02d", hh, mm, ss)
    }
    fun ant_az_str_u(): String {
        return frmtst3.format(infoData.ant_az)+"\uff9f"
    }
    fun ant_el_str_u(): String {
        return frmtst3.format(infoData.ant_el)+"\uff9f"
    }
    fun gs_lat_str_u(): String {
        return gs_lat_str()+"\uff9f"
    }
    fun gs_lon_str_u(): String {
        return gs_lon_str()+"\uff9f"
    }
    fun gs_lat_str(): String {
        return frmtst4.format(gsData.lat)
    }
    fun gs_lon_str(): String {
        return frmtst4.format(gsData.lon)
    }
    fun gs_alt_str_u(): String {
        return frmtst1.format(gsData.alt)+"m"
    }
    fun gs_yaw_str(): String {
        return frmtst3.format(gsData.yaw)+"\uff9f"
    }
    fun gs_snippet(): String {
        return "lat: " + gs_lat_str_u() + "  lon: " + gs_lon_str_u()
    }

    //GroundStation角度からみたアンテナ角度取得
    val antAz: Float get() {
        // Adds the ground-station yaw and wraps the result, so 350 + 20 = 370 becomes 10. A
        // negative sum stays negative.
        return ((infoData.ant_az + gsData.yaw) % 360).toFloat()
    }

    fun rxCallback(result: ScanResult) {
        if (result.scanRecord == null) return
        var rxdata = result.scanRecord!!.bytes
        // Index 30 is the last byte read, so shorter records are dropped.
        if (rxdata.size < 31) return

        var rxBytes = rxdata.sliceArray(27..30)
        // The timestamp is read first, so a repeated advertisement skips both decoding and the UI
        // callback.
        var rxTime = ByteBuffer.wrap(rxBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()
        if(rxTime == preTime) {
            Log.d("debug", "same time return!!!!!!!!!!!!")
            return
        }
        preTime = rxTime
        infoData.cur_time = rxTime

        // Bytes 7..26 hold five consecutive little-endian 4-byte floats, and each one is widened
        // to Double.
        rxBytes = rxdata.sliceArray(7..10)
        var rxFloat = ByteBuffer.wrap(rxBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()
        infoData.haps_lat = rxFloat.toDouble()

        rxBytes = rxdata.sliceArray(11..14)
        rxFloat = ByteBuffer.wrap(rxBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()
        infoData.haps_lon = rxFloat.toDouble()

        rxBytes = rxdata.sliceArray(15..18)
        rxFloat = ByteBuffer.wrap(rxBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()
        infoData.haps_alt = rxFloat.toDouble()

        rxBytes = rxdata.sliceArray(19..22)
        rxFloat = ByteBuffer.wrap(rxBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()
        infoData.ant_az = rxFloat.toDouble()

        rxBytes = rxdata.sliceArray(23..26)
        rxFloat = ByteBuffer.wrap(rxBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat()
        infoData.ant_el = rxFloat.toDouble()

        // Runs only after every field has been written, so the UI sees a complete update.
        uiCallback()
    }

    //BLE scan
    fun startScan(adapter: BluetoothAdapter, ucallback: () -> Unit)
    {
        uiCallback = ucallback
        flgStarted = true

        // This local shadows the field. Any stored mode other than LOW_LATENCY or BALANCED falls
        // back to LOW_POWER.
        var scanMode = ScanSettings.SCAN_MODE_LOW_POWER
        if(this.scanMode == ScanSettings.SCAN_MODE_LOW_LATENCY) {
            scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY
        }
        else if(this.scanMode == ScanSettings.SCAN_MODE_BALANCED) {
            scanMode = ScanSettings.SCAN_MODE_BALANCED
        }

        bleRepo.startScan(adapter, ::rxCallback, scanMode)
    }

    //BLE scan stop
    fun stopScan(adapter: BluetoothAdapter)
    {
        bleRepo.stopScan(adapter)
        flgStarted = false
    }
}
