/*
 * Shows a map with a ground station marker, a HAPS marker and its path line, and drives a
 * Bluetooth LE scan whose received data moves them. The shared view model holds the ground station
 * position, the last received position, the path points and the scan flags. Settings are loaded
 * into the view model from the default SharedPreferences. A scan request sets reqStart, then
 * passes a Bluetooth-enabled check and a coarse-location permission check before startScan runs.
 * Either check may hand off to the system and resume in onActivityResult or the permission
 * callback. Map objects exist only after onMapReady, so the drawing helpers check that they are
 * initialized first.
 */
package net.lannevo.hapsmaps.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import net.lannevo.hapsmaps.BitmapHelper
import net.lannevo.hapsmaps.BleRepository
import net.lannevo.hapsmaps.MainApplication
import net.lannevo.hapsmaps.R
import net.lannevo.hapsmaps.SettingsActivity
import net.lannevo.hapsmaps.databinding.MainFragmentBinding

/**
 * getMapAsync in onViewCreated passes this fragment as the callback, so the map comes back through
 * onMapReady.
 */
class MainFragment : Fragment(), OnMapReadyCallback {

    companion object {
        fun newInstance() = MainFragment()
        /**
         * Both request codes are matched in onActivityResult to tell which started activity
         * returned.
         */
        const val REQUEST_SETTINGS = 200
        const val REQUEST_ENABLE_BT = 201
    }

    private val viewModel: MainViewModel by activityViewModels()
    /**
     * These three are assigned only in onMapReady, so any code that can run earlier must check
     * isInitialized first.
     */
    private lateinit var markerHaps: Marker
    private lateinit var markerGs: Marker
    private lateinit var lineHaps: Polyline

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private lateinit var bleRepo: BleRepository

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    private var _binding: MainFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws on
     * the null.
     */
    private val binding get() = _binding!!

    // Lazyプロパティ
    private val arrowIcon: BitmapDescriptor by lazy {
        // Built on first use in onMapReady, when the fragment has a context to tint the vector
        // drawable with.
        val clr = ContextCompat.getColor(requireContext(), R.color.colorIconGs)
        BitmapHelper.vectorToBitmap(requireContext(), R.drawable.ic_navigation_black_40dp, clr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("debug", "onCreate !!!")
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        //アダプターを初期化
        val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // A null adapter means the device has no Bluetooth; the enable check then reads it as
        // disabled and stopScan skips it.
        mBluetoothAdapter = bluetoothManager.adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(activity, "Not support BLE", Toast.LENGTH_SHORT).show()
        }

        //バックグラウンドスレッド用Executorとメインスレッド用Handlerをアプリケーションクラスから引き取る
        val mainApplication = requireActivity().application as MainApplication
        bleRepo = BleRepository(mainApplication.executorService,mainApplication.getMainHandler())
        // The view model keeps the repository so that its scan calls survive the fragment being
        // recreated.
        viewModel.bleRepo = bleRepo

        //preferenceから設定値を取得
        getPreferences()
    }

    override fun onAttach(context: Context) {
        Log.d("debug", "onAttach !!!")
        super.onAttach(context)

        //位置情報のpermission取得のリクエストを登録
        requestPermissionLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    // Only continues if a start is still requested, because the permission dialog
                    // can be raised from either the menu or onResume.
                    if(viewModel.reqStart) startScan()
                } else {
                    Toast.makeText(requireActivity(), "Cannot use BLE", Toast.LENGTH_SHORT).show()
                    // Clearing reqStart stops onResume from asking for the permission again on
                    // every return.
                    viewModel.reqStart = false
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?, ): View? {
        Log.d("debug", "onCreateView !!!")

        _binding = MainFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun getPreferences() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val str = sharedPref.getString("gs_latitude","35.7103")
        str?.let {
            val d = str.toDoubleOrNull()
            if (d != null) viewModel.gsData.lat = d
        }

        val str2 = sharedPref.getString("gs_longitude","139.4881")
        str2?.let {
            val d = str2.toDoubleOrNull()
            if (d != null) viewModel.gsData.lon = d
        }

        val str3 = sharedPref.getString("gs_yaw","0.0")
        str3?.let {
            val d = str3.toDoubleOrNull()
            if (d != null) viewModel.gsData.yaw = d
        }

        //受信モード
        val str4 = sharedPref.getString("scan_mode","0")
        // For example, "2" becomes 2, while a missing or non-numeric value falls back to the
        // low-power scan mode.
        viewModel.scanMode = str4?.toIntOrNull() ?: ScanSettings.SCAN_MODE_LOW_POWER
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map is a child fragment; if it is not found, the safe cast yields null and the map
        // is never set up.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    private fun showGsPos() {
        //グラウンド局の位置表示 (マップ準備前はonMapReadyで表示)
        if (!::markerGs.isInitialized) return
        val posGs = LatLng(viewModel.gsData.lat, viewModel.gsData.lon)
        markerGs.position = posGs
        markerGs.rotation = viewModel.antAz
    }

    private fun showHapsLine() {
        //ラインの描写
        if (::lineHaps.isInitialized) lineHaps.points = viewModel.listHpos
    }

    //メニュー生成時に呼ばれる
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
    }

    //メニュー表示時に呼ばれる
    override fun onPrepareOptionsMenu(menu: Menu) {
        // flgStarted decides the state, so Start and Stop are never both enabled.
        if (viewModel.flgStarted) {
            menu.findItem(R.id.action_start).isEnabled = false
            menu.findItem(R.id.action_stop).isEnabled = true
        } else {
            menu.findItem(R.id.action_start).isEnabled = true
            menu.findItem(R.id.action_stop).isEnabled = false
        }
        super.onPrepareOptionsMenu(menu)
    }

    //マップ準備できたらコールされる
    override fun onMapReady(googleMap: GoogleMap) {
        Log.d("debug", "onMapReady !!!")

        //指定した位置へ移動
        val posGs = LatLng(viewModel.gsData.lat, viewModel.gsData.lon)
        // The camera is centred on the ground station and not on the HAPS position.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(posGs))

        //Gsのマーカ生成
        markerGs = googleMap.addMarker(MarkerOptions()
            .position(posGs)
            .title("GS")
            .flat(true)
            .anchor(0.5f, 0.5f)
            .snippet(viewModel.gs_snippet())
            .draggable(true)
            .icon(arrowIcon)
        )!!

        //マーカ生成
        val posHaps = LatLng(viewModel.infoData.haps_lat, viewModel.infoData.haps_lon)
        // Placed at the last received position held in the view model, so a recreated view shows
        // it where it was.
        markerHaps = googleMap.addMarker(MarkerOptions()
            .position(posHaps)
            .title("HAPS")
            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        )!!
        markerHaps.position = posHaps

        //ライン表示用
        val polylineOptions = PolylineOptions()
            .color(Color.BLUE)
            .width(8.0f)
        // Starts with no points and is filled from listHpos, so a path recorded before the view
        // was recreated is drawn again.
        lineHaps = googleMap.addPolyline(polylineOptions)
        showHapsLine()
        // Also applies the antenna azimuth as the rotation of the flat arrow marker.
        showGsPos()

        //GS位置のマーカドラッグイベント
        val dragListener: GoogleMap.OnMarkerDragListener = object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {

                val pos = marker.position
                // Rounds to four decimals; for example, 35.712345 times 10000 is 357123.45, which
                // rounds to 357123 and becomes 35.7123.
                viewModel.gsData.lat = Math.round(pos.latitude * 10000)/10000.0
                viewModel.gsData.lon = Math.round(pos.longitude * 10000)/10000.0

                // The map has already moved the dragged marker, so only its snippet text needs
                // refreshing.
                markerGs.snippet = viewModel.gs_snippet()   //markerは別更新済み

                //表示値をpreferenceへ保存
                val editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                editor.putString("gs_latitude",viewModel.gs_lat_str())
                editor.putString("gs_longitude",viewModel.gs_lon_str())
                // commit writes synchronously, so a later getPreferences reads the dragged
                // position and not the old setting.
                editor.commit()
            }
        }
        googleMap.setOnMarkerDragListener(dragListener)
    }

    //BLE機能が使用可能かチェックして、不可能ならインテントを投げる
    private fun requestBluetoothFeature() = if (mBluetoothAdapter?.isEnabled == true) true else { startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT) ; false }

    //位置情報が許可されているかチェックして、未許可ならダイアログでリクエストする
    private fun checkPermission(): Boolean {
        // Returns true only if permission is already granted; otherwise it launches the request,
        // returns false, and the launcher callback continues the start.
        val permission = ContextCompat.checkSelfPermission(requireActivity(),Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permission == PackageManager.PERMISSION_GRANTED) return true else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            return false
        }
    }

    private fun dataCallback() {

        //ドローン位置表示
        val posHaps = LatLng(viewModel.infoData.haps_lat, viewModel.infoData.haps_lon)
        // Data can arrive before the map is ready; the point is still added to the list so the
        // line shows it later.
        if (::markerHaps.isInitialized) markerHaps.position = posHaps

        //ライン表示の座標追加
        viewModel.listHpos.add(posHaps)
        showHapsLine()

        //方位を表示
        if (::markerGs.isInitialized) markerGs.rotation = viewModel.antAz

        //InfoFragmentへ更新要求
        val infoFragment = childFragmentManager.findFragmentById(R.id.info) as InfoFragment?
        infoFragment?.redrawData()
    }

    private fun startScan() {
        // dataCallback is passed as a function reference for the view model to call on each
        // update.
        viewModel.startScan(mBluetoothAdapter!!,::dataCallback)
        // Refreshes the menu so that Start and Stop swap their enabled state.
        requireActivity().invalidateOptionsMenu() //onPrepareOptionsMenuを呼び出す
    }

    private fun stopScan() {
        mBluetoothAdapter?.let { viewModel.stopScan(it) }
        requireActivity().invalidateOptionsMenu() //onPrepareOptionsMenuを呼び出す
    }

    override fun onResume() {
        Log.d("debug", "onResume !!!")
        super.onResume()

        //スキャン開始時に復帰する場合
        if(viewModel.reqStart) {
            // Each check may start an asynchronous request and return false; the start then
            // continues from onActivityResult or the permission callback.
            if (requestBluetoothFeature()) if (checkPermission()) startScan()
        }
    }

    override fun onPause() {
        Log.d("debug", "onPause !!!")
        // The scan stops on every pause, but reqStart stays set, so onResume starts it again.
        super.onPause()

        //スキャン停止
        stopScan()
    }

    //メニュー選択時に呼ばれる
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_start) {

            //スキャン開始要求を記録
            viewModel.reqStart = true

            if (requestBluetoothFeature()) //OSのBluetoothの使用可否チェック
            {
                if (checkPermission())  //アクセス権のチェック
                {
                    startScan()
                }
            }
            return true
        }
        else if(item.itemId == R.id.action_stop)
        {
            stopScan()
            // Cleared after stopping so that onResume does not restart the scan.
            viewModel.reqStart = false
            return true
        }
        else if(item.itemId == R.id.action_clear_line)
        {
            // Only the drawn path is cleared; new updates keep appending to the same list.
            viewModel.listHpos.clear()
            showHapsLine()
            return true
        }
        else if(item.itemId == R.id.action_settings)
        {
            val intent = Intent(requireActivity(), SettingsActivity::class.java)
            // On return, the REQUEST_SETTINGS branch of onActivityResult reloads the settings.
            startActivityForResult(intent, REQUEST_SETTINGS)
            return true
        }
        else if(item.itemId == R.id.action_about)
        {
            activity?.let {
                AlertDialog.Builder(it).apply {
                    setMessage("Hapsmaps Ver 1.0 (2022/01/27)")
                    setTitle("About")
                }.create().show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    //他のアクティビティの実行結果のコールバック
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code is not checked here, so preferences are reloaded and the ground station
        // marker redrawn whenever settings returns.
        if (requestCode == REQUEST_SETTINGS) {

            //設定値を再取得
            getPreferences()

            //マーカを再表示
            showGsPos()
        }
        else if (requestCode == REQUEST_ENABLE_BT)
        {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now on, so the permission check is the last step before the scan
                // starts.
                if (checkPermission()) startScan()
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(requireActivity(), "Cannot enable BLE",Toast.LENGTH_SHORT).show()
                // A refused enable request also drops the pending start, so onResume will not ask
                // again.
                viewModel.reqStart = false
            }
        }
    }
}
