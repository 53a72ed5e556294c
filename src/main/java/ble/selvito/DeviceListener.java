package ble.selvito;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.status.ResultCode;

/**
 * Callbacks for one device: connection state, parameter values and page reads, command messages,
 * errors, readiness, signal strength and control-point errors.
 */
public interface DeviceListener {
    void onStateChanged(DeviceState newState);
    void onParameterValue(DeviceParameter parameter);
    void onMessage(String command, boolean finished);
    void onError(DeviceError errorCode);
    void onReady();
    void onRssi(int rssi);
    void onControlPointError(String uuid, String operationLabel, int opCode, ResultCode resultCode);
    void onPageRead(DeviceParameterPage page);
}
