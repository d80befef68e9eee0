/*
 * Runs a Bluetooth LE scan limited to one fixed device address and passes each result to a
 * callback supplied by the caller. startScan stores the callback, raises the scanning flag and
 * registers leScanCallback. stopScan lowers the flag and unregisters that same callback object.
 * Because the flag gates delivery, results that arrive after stopScan are dropped.
 */
package net.lannevo.hapsmaps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executor

class BleRepository(private val executor: Executor, private val resultHandler: Handler) {

    /**
     * Set just before the scan starts and cleared before it stops, and read by onScanResult.
     */
    private var scanning = false
    /**
     * This must be assigned by startScan before any result arrives, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mcallback: (result: ScanResult) -> Unit

    /**
     * One instance is reused so that stopScan unregisters exactly the scan that startScan
     * registered.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (scanning) {
                Log.d("scanResult:", result.device.address)
                mcallback(result)
            }
            Log.d("debug","isMainThread2 : ${Thread.currentThread() == Looper.getMainLooper().thread}")
        }
    }

    fun startScan(adapter: BluetoothAdapter, callback: (result: ScanResult) -> Unit, scanMode: Int) {
        mcallback=callback
        val bleScanner = adapter.bluetoothLeScanner
        // bluetoothLeScanner is null while Bluetooth is off, and then no scan starts and scanning
        // stays false.
        if (null != bleScanner) {
            // フィルター
            val scanFilter = ScanFilter.Builder()
                .setDeviceAddress("DC:A6:32:D9:C2:57")
                .build()
            val scanFilterList: MutableList<ScanFilter> = ArrayList()
            scanFilterList.add(scanFilter)

            // スキャン設定
            val scanSettings = ScanSettings.Builder()
                .setScanMode(scanMode)
                .build()
            // Paired with the log in onScanResult, so the thread that starts the scan can be
            // compared with the thread that delivers results.
            Log.d("debug","isMainThread : ${Thread.currentThread() == Looper.getMainLooper().thread}")

            // The flag is raised before the scan is registered so the first result is not dropped.
            scanning = true
            bleScanner.startScan(scanFilterList, scanSettings, leScanCallback)
        }
    }

    fun stopScan(adapter: BluetoothAdapter) {
        val bleScanner = adapter.bluetoothLeScanner
        if (null != bleScanner) {
            scanning = false
            bleScanner.stopScan(leScanCallback)
        }
    }
}
