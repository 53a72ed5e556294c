package com.selvito.sabikcontrol.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ble.ScanListener;
import app.ble.Scanner;
import app.ble.ScannerFactory;
import ble.selvito.BleUtils;
import app.ble.device.BleDevice;
import app.device.PeriodicTimer;
import app.device.SortListener;
import app.device.SortSettings;

import com.selvito.sabikcontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

//Displays list of lanterns around us.
public class DeviceListFragment extends ListFragment
        implements AdapterView.OnItemClickListener, SortListener, ScanListener {

  //BLE scans for the specified time, then stops and waits for the specified time:
  private final static int SCAN_DURATION_MILLISECONDS = 60 * 1000; //Time to scan
  /**
   * scanTimer is started with SCAN_DELAY_MILLISECONDS (5 000 ms), and stopScanTask ends the whole
   * cycle after SCAN_DURATION_MILLISECONDS (60 000 ms). The timer itself never stops the scanning.
   */
  private final static int SCAN_DELAY_MILLISECONDS = 5 * 1000; //Time to wait before starting another scan

  private static final String TAG = DeviceListFragment.class.getSimpleName();
  private OnDeviceSelectedListener listener;
  private DeviceListAdapter adapter;
  private LinearLayout progressBarView;

  private ArrayList<DeviceListDevice> devices;
  private Scanner bluetoothScanner;
  private ListView listView;
  private boolean permissionGranted = true;
  /**
   * Created with no Looper argument, so it posts to the thread that constructs the fragment.
   * stopScanTask touches views, so that thread has to be the UI thread.
   */
  private final Handler handler = new Handler(); //Handler to gracefully stop performing periodic scans after a certain time
  private PeriodicTimer scanTimer;
  /** Stops scanning once the scan duration has elapsed */
  private final Runnable stopScanTask = () -> stopScanning();

  /**
   * From Android 12 on, all three permissions must be held. If any is missing this returns false
   * at once, and the request is made only after the explanation dialog is dismissed. The outcome
   * arrives in onRequestPermissionsResult with request code 2.
   */
  @TargetApi(Build.VERSION_CODES.S)
  private boolean checkBluetoothPermissions() {
    boolean locationPermission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean connectPermission = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    boolean scanPermission = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    if (!locationPermission || !connectPermission || !scanPermission) {
      AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
      alert.setTitle(R.string.location_and_bluetooth_access_title);
      alert.setMessage(R.string.location_and_bluetooth_access_message);
      alert.setPositiveButton(android.R.string.ok, null);
      alert.setOnDismissListener(dialog -> requestBluetoothPermissions(dialog));
      alert.show();
    }
    return locationPermission && connectPermission && scanPermission;
  }

  /**
   * Before Android 12 only fine location is needed. The flow is the same as above, with request
   * code 1.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean checkLocationPermission() {
    boolean permission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!permission) {
      AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
      alert.setTitle(R.string.location_access_title);
      alert.setMessage(R.string.location_access_message);
      alert.setPositiveButton(android.R.string.ok, null);
      alert.setOnDismissListener(dialog -> requestLocationPermission(dialog));
      alert.show();
    }

    return permission;
  }

  @TargetApi(Build.VERSION_CODES.M)
  private boolean checkPermissions() {
    // S is tested first because every S device also passes the M test.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return checkBluetoothPermissions();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return checkLocationPermission();
    }

    //No permissions required on this platform.
    return true;
  }

  private void requestBluetoothPermissions(DialogInterface dialog) {
    // The order of this array is relied on: onRequestPermissionsResult reads grantResults[0], [1]
    // and [2] as location, connect and scan.
    String[] elements = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    // Request code 2 must match its case in onRequestPermissionsResult.
    requestPermissions(elements, 2);
  }

  private void requestLocationPermission(DialogInterface dialog) {
    String[] elements = {Manifest.permission.ACCESS_FINE_LOCATION};
    // Request code 1 must match its case in onRequestPermissionsResult.
    requestPermissions(elements, 1);
  }

  /**
   * Runs on every scanTimer tick. Stopping first restarts a running scan instead of starting a
   * second one. Without permission the scanner stays stopped, but stale entries are still pruned.
   */
  private void startScan() {
    bluetoothScanner.stopScan();
    if (permissionGranted)
      bluetoothScanner.startScan();

    // Posted to the UI thread, like every other change to devices and the adapter.
    getActivity().runOnUiThread(() -> removeStaleDevices());
  }

  /**
   * Restarts the 60 s stop deadline from now and empties the list, so only devices heard after the
   * refresh are shown.
   */
  private void refreshDevices(SwipeRefreshLayout layout) {
    // The swipe spinner is dismissed at once; scan progress is shown in the action bar instead.
    layout.setRefreshing(false);
    handler.removeCallbacks(stopScanTask);
    handler.postDelayed(stopScanTask, SCAN_DURATION_MILLISECONDS);

    devices.clear();
    adapter.notifyDataSetChanged();

    //Trigger a new scan
    startScanning();
  }

  /**
   * Devices are matched by address alone. A DeviceListDevice built from just the address must
   * equal the stored one for the update branch to run.
   */
  private void addDevice(String deviceAddress, String deviceName, int rssi, BleDevice.DeviceType deviceType, byte[] scanRecord) {
    DeviceListDevice scannedDevice = new DeviceListDevice(deviceAddress);

    if (devices.contains(scannedDevice)) {
      //This device already exists in our list of devices, just refresh it with the new advertisement data.
      scannedDevice = devices.get(devices.indexOf(scannedDevice));

      // For a known device the name and type are kept; only advertisement data and signal strength
      // are refreshed.
      BleUtils.parseAdvertisement(scannedDevice, scanRecord);
      scannedDevice.addSignalStrength(rssi);
    } else {
      //We have a newly found device, use the advertised data to initialize it.
      scannedDevice.setDeviceName(deviceName);
      scannedDevice.addSignalStrength(rssi);
      scannedDevice.setDeviceType(deviceType);

      BleUtils.parseAdvertisement(scannedDevice, scanRecord);

      devices.add(scannedDevice);
    }

    //Re-apply current sort options so that list is in same order as user expects
    SortSettings sort = SortSettings.getInstance();
    // The whole list is re-sorted on every advertisement so new and updated entries land in place.
    onSortChanged(sort.getSortField(), sort.getSortOrder());
  }

  /**
   * Any scan failure ends the whole periodic cycle. Scanning resumes only through onResume or a
   * swipe refresh.
   */
  private void showScanError(int errorCode) {
    Log.e(TAG, "Bluetooth scanning error occurred: " + errorCode);
    stopScanning();
    Toast.makeText(getActivity(), R.string.error_title, Toast.LENGTH_LONG).show();
  }

  /**
   * The stop deadline is posted only when the timer is not already running, so repeated calls from
   * onResume don't push the 60 s limit back.
   */
  private void startScanning() {
    //Schedule our periodic scans (if they weren't already running)
    if (!scanTimer.isRunning()) {
      //After this time we should gracefully stop scanning (else we scan forever and never stop and become very inefficient)
      scanTimer.start(SCAN_DELAY_MILLISECONDS);
      handler.postDelayed(stopScanTask, SCAN_DURATION_MILLISECONDS);
    }

    //Update UI to show we're scanning
    showScanningStatus(true, R.string.title_scanning_lanterns);
  }

  /**
   * The timer, the pending stop deadline and the scanner are stopped before the isAdded check, so
   * nothing scans after the fragment is removed. The action bar views are touched only while
   * attached.
   */
  private void stopScanning() {
    //Cancel any scans to happen in the future:
    scanTimer.stop();
    handler.removeCallbacks(stopScanTask);

    //Stop any scans that may have started.
    bluetoothScanner.stopScan();
    if (!isAdded())
      return;

    //Update UI to reflect that scanning has stopped:
    showScanningStatus(false, R.string.title_stopped_scanning_lanterns);
  }

  /**
   * Removes stale devices from array list and updates listview
   */
  private void removeStaleDevices() {
    //Remove any devices that are stale
    Iterator<DeviceListDevice> iterator = devices.iterator();
    // Removal must go through the iterator. Removing from devices directly inside this loop throws
    // ConcurrentModificationException.
    while (iterator.hasNext()) {
      if (iterator.next().isStale()) {
        iterator.remove();
      }
    }
    adapter.notifyDataSetChanged();
  }

  //Showing scanning status and progress using a ProgressBar inside of the actonbar.
  private void showScanningStatus(boolean scanning, int text) {
    progressBarView.findViewById(R.id.progress_title).setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
    TextView titleText = progressBarView.findViewById(R.id.main_title);
    titleText.setText(text);
  }

  @Override
  public void onDeviceFound(String deviceAddress, String deviceName, int rssi, BleDevice.DeviceType deviceType, byte[] scanRecord) {
    // Moved onto the UI thread so devices is only modified there.
    getActivity().runOnUiThread(() -> addDevice(deviceAddress, deviceName, rssi, deviceType, scanRecord));
  }

  @Override
  public void onSortChanged(SortSettings.SortField mode, SortSettings.SortOrder direction) {
    //Sort list according to the sort settings.
    Collections.sort(devices, (left, right) -> {
       // Name sorts alphabetically. In ascending order Signal puts the stronger signal first: left
       // -60 and right -80 give -80 - (-60) = -20, so left comes first. Any other field yields 0,
       // and the stable Collections.sort then keeps the current order.
       int result = 0;
       if (mode == SortSettings.SortField.Name)
         result = left.getDeviceName().compareTo(right.getDeviceName());
       else if (mode == SortSettings.SortField.Signal)
         result = right.getSignalStrength() - left.getSignalStrength();

       // Descending reverses the ascending result.
       if (direction == SortSettings.SortOrder.Descending)
         result *= -1;

       return result;
    });

    adapter.notifyDataSetChanged();
  }

  @Override
  public void onScanFailed(int errorCode) {
    getActivity().runOnUiThread(() -> showScanError(errorCode));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // listView is bound in onCreateView, which runs before onActivityCreated.
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The host activity must implement OnDeviceSelectedListener; any other host fails here on
      // attach.
      listener = (OnDeviceSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity + " must implement OnDeviceSelectedListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This list object is shared with the adapter, so it is cleared and changed in place, never
    // replaced.
    devices = new ArrayList<>(1);
    adapter = new DeviceListAdapter(getActivity(), devices);

    //Before scanning let's ensure we have permission to do so on this Android platform.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Checked once at creation. A later grant or refusal updates permissionGranted through
      // onRequestPermissionsResult and takes effect on the next startScan tick.
      permissionGranted = checkPermissions();
    }

    //Register for notifications on sort changes.
    SortSettings.getInstance().setListener(this);

    //Create our scanner
    bluetoothScanner = ScannerFactory.create(getActivity(), this);

    //Configure our periodic scan task
    scanTimer = new PeriodicTimer(() -> startScan());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_devicelist, container, false);

    //Bind list view and it's adapter
    listView = view.findViewById(android.R.id.list);
    listView.setAdapter(adapter);

    View emptyView = listView.getEmptyView();
    if (emptyView instanceof TextView) {
      TextView emptyTextView = (TextView) emptyView;
      emptyTextView.setText(R.string.no_lanterns_within_range);
    }

    //Bind progress bar for showing scanning status and progress:
    ActionBar bar = getActivity().getActionBar();
    if (bar != null) {
      View progressView = inflater.inflate(R.layout.progress_bar_view, null);
      // The title is blanked so only the custom progress view shows.
      bar.setTitle("");
      bar.setCustomView(progressView);
      bar.setDisplayShowCustomEnabled(true);
      progressBarView = (LinearLayout) progressView;
    }

    //Initialize swipe-to-refresh control for manually refreshing device list.
    SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swiperefresh);
    refreshLayout.setOnRefreshListener(() -> refreshDevices(refreshLayout));

    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing the listener makes item clicks after detach do nothing.
    listener = null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    //Notify listener of selected device. It is now responsible for connecting to the device and giving user way to interact with it.
    if (null != listener) {
      // Only the pending 60 s stop is cancelled here. The scan timer keeps running until
      // stopScanning is called, for example from onPause.
      handler.removeCallbacks(stopScanTask);
      // position indexes devices directly, which holds because the adapter shows this same list in
      // this order.
      DeviceListDevice selectedDevice = devices.get(position);
      listener.onDeviceSelected(selectedDevice);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scanning is stopped whenever the fragment pauses and started again in onResume.
    stopScanning();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An interrupted request answers with empty arrays: it is a cancellation, and nothing changes.
    if (grantResults.length == 0)
      return;
    switch (requestCode) {
      case 1: {
        // grantResults follows the order of the requested array, so [0] is fine location.
        permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
          AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
          alert.setTitle(R.string.no_access_title);
          alert.setMessage(R.string.no_access_message);
          alert.setPositiveButton(android.R.string.ok, null);
          alert.show();
        }

        break;
      }
      case 2: {
        boolean locationGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean connectGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
        boolean bluetoothGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
        if (!locationGranted || !bluetoothGranted || !connectGranted) {
          AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
          alert.setTitle(R.string.no_access_title);
          // A message is set only when location alone was refused; otherwise the dialog shows just
          // the title.
          if (bluetoothGranted && connectGranted)
            alert.setMessage(R.string.no_location_or_bluetooth_access_message);

          alert.setPositiveButton(android.R.string.ok, null);
          alert.show();
        }

        // Scanning requires all three grants.
        permissionGranted = locationGranted && bluetoothGranted && connectGranted;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // With Bluetooth off no scan is started here; scanning begins on a later onResume once
    // Bluetooth is on.
    if (!BleUtils.isBluetoothEnabled()) {
      //Bring up the enable bluetooth dialog.
      BleUtils.enableBluetooth(getActivity());
    } else startScanning();
  }

  //Interface which ensures activity hosting this fragment implements necessary behavior for this fragment to work.
  public interface OnDeviceSelectedListener {
    void onDeviceSelected(DeviceListDevice device);
  }
}
