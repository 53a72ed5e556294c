package ble.selvito;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.status.ResultCode;

/**
 * Callbacks for one device: connection state, parameter and status reads, flags, errors, and scan
 * results.
 */
public interface DeviceListener {
    void onStateChanged(DeviceState newState);
    void onParametersRead(DeviceParameter parameter);
    void onDeviceFlag(String service, boolean isSet);
    void onError(DeviceError errorCode);
    void onScanComplete();
    void onProgress(int status);
    void onDeviceDiscovered(String deviceAddress, String deviceName, int rssi, ResultCode resultCode);
    void onStatusReceived(DeviceParameterPage statusParam);
}
