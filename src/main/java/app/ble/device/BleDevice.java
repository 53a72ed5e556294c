/*
 * Base class for a BLE peripheral connection that runs all GATT operations one at a time through a
 * shared command queue. Subclasses add BleCommand entries to commandQueue and implement
 * executeCommand. Once startQueueThread has started it, a background thread posts processQueue to
 * the main looper every 100 ms. processQueue starts the head command after the previous one has
 * been marked done through markCommandHandled, normally from a GATT callback. connectWith opens
 * the link and moves the state to CONNECTING, and disconnect stops both threads, empties the queue
 * and closes the link. State changes, values, page reads, messages and errors go to every
 * registered DeviceListener.
 */
package app.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ble.selvito.BleCommand;
import ble.selvito.BleCommand.CommandType;
import ble.selvito.DeviceError;
import ble.selvito.DeviceListener;
import ble.selvito.DeviceState;

import app.device.AppSettings;
import app.device.BleUuids;

import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameters;
import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.IntegerParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public abstract class BleDevice {
    private static final String TAG = "BleDevice";
    private final String address;
    public final DeviceType deviceType;
    public final int productCode;
	protected ArrayList<DeviceListener> listeners;
	private Context context;
	protected BluetoothGatt gatt;
	protected BluetoothGattCallback gattCallback;
	/**
	 * Starts UNDEFINED and changes only through setDeviceState, which tells listeners only about
	 * real changes.
	 */
	protected DeviceState deviceState = DeviceState.DEVICE_STATE_UNDEFINED;
	/**
	 * Gate for processQueue: no command is started until this is true, and disconnect clears it
	 * again.
	 */
	protected boolean ready = false;
	private Thread queueThread, rssiThread;
	/**
	 * Pending GATT operations in order. Index 0 is the command being executed or the next to run,
	 * and it is removed only after it has been marked done. enableNotifications inserts at the
	 * front instead of the end.
	 */
	public ArrayList<BleCommand> commandQueue;
	/**
	 * Page of the last complete parameter seen during the initial read, used by the subclass to
	 * detect page boundaries. It is null until the first status-page parameter arrives.
	 */
	DeviceParameterPage pendingPage = null;
	/**
	 * Number of page boundaries seen during the initial read; isPageAvailable compares it with a
	 * threshold for each page.
	 */
	protected int pageChangeCount = 0;
	
	protected BleDevice(Context context, String address, DeviceType deviceType, int productCode) {
		this.context = context;
		this.address = address;
		this.deviceType = deviceType;
		this.productCode = productCode;
		this.listeners = new ArrayList<>(1);
		this.commandQueue = new ArrayList<>(1);
	}
	
	private synchronized void notifyStateChanged(){
		for (DeviceListener listener : listeners) {
			listener.onStateChanged(deviceState);
        }
	}
	
	private void stopQueueThread() {
		if (queueThread != null) {
			queueThread.interrupt();
			queueThread = null;
		}
	}
	
	private void stopRssiThread() {
		if (rssiThread != null) {
			rssiThread.interrupt();
			rssiThread = null;
		}
	}
	
	private void scheduleProcessQueue() {
		// Posting to the main looper makes processQueue run on the main thread instead of the poll
		// thread. A new Handler is created on every call.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(this::processQueue);
	}
	
	private void clearQueue() {
		commandQueue.clear();
	}
	
	private BleCommand peekCommand() {
		return commandQueue.size() > 0 ? commandQueue.get(0) : null;
	}
	
	/**
	 * Runs on queueThread until it is interrupted. Every 100 ms it schedules one processQueue
	 * pass, so a finished command is replaced by the next within about one tick. An interrupt
	 * during the sleep ends the loop through the catch.
	 */
	private void pollLoop() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
				
				//Process commands
				scheduleProcessQueue();
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	/**
	 * Requests an RSSI reading every 2000 ms while gatt exists. The value arrives later through
	 * the callback's onReadRemoteRssi, not as a return value here.
	 */
	private void rssiLoop() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(2000);
				
				//Read RSSI
				if (gatt != null) {
					gatt.readRemoteRssi();
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	/**
	 * Advances the queue by at most one command per pass, and only while gatt exists and ready is
	 * true. Example: with [A done, B new], A is removed and B is marked and executed in the same
	 * pass. With [A in progress, B] the pass returns at once, logging if A is older than 5000 ms.
	 * With [A new], A is started.
	 */
	private void processQueue() {
		if (gatt != null && ready) {
			BleCommand command = commandQueue.size()>0? commandQueue.get(0) : null;
			if (command != null) {
				if (command.isDone()) {
					Log.d(TAG, "QUEUE - Command handled: " + command.getCommandType());
					commandQueue.remove(command); //remove it
					command = commandQueue.size() > 0 ? commandQueue.get(0) : null; //get the next one
				} else if (command.isInProgress()) {
					//This command is busy. Log that it is still busy and ignore the call.
					if (command.getAgeMillis() > 5000) {
						Log.d(TAG, "QUEUE - Command is still being processed after 5 seconds: " + command.getCommandType());
					}
					return;
				}
			}

			// Here command is either a fresh head or the successor of a removed finished command;
			// null means the queue is empty.
			if (command != null) {
				//Mark this as being processed and execute it
				command.markInProgress();
				executeCommand(command);
			}
		}
	}
	
	public abstract void sendCommand(String command);
	public abstract void writeFlashPattern(final FlashSignal signal);
	public abstract void writeFlashSignal(final FlashSignal signal);
	public abstract void writeParameterValue(final IntegerParameter param, String value);
	public abstract void reset();
	public abstract void stopReadingAll();
	public abstract boolean connect();
	public abstract void startReadingAll();
	
	public abstract DeviceParameters getParameters();
	public abstract int getLedMaxIntensity();
	/**
	 * Called on the main thread by processQueue, with the head command already marked in progress.
	 * The command must later be marked done, for example through markCommandHandled, or the queue
	 * stays blocked on it.
	 */
	protected abstract void executeCommand(final BleCommand command);
	public boolean supportsReset() { return false; }
	
	public synchronized void notifyParameterValue(final DeviceParameter param) {
		for (DeviceListener listener : listeners) {
			listener.onParameterValue(param);
		}
	}
	
	protected synchronized void notifyReady() {
		for (DeviceListener listener : listeners) {
			listener.onReady();
		}
	}
	
	protected void notifyMessage(String command, boolean finished) {
		for (DeviceListener listener : listeners) {
			listener.onMessage(command, finished);
		}
	}
	
	protected synchronized void notifyPageRead(final DeviceParameterPage page) {
		for (DeviceListener listener : listeners) {
			listener.onPageRead(page);
		}
	}
	
	protected void notifyRssi(int rssi) {
		for (DeviceListener listener : listeners) {
			listener.onRssi(rssi);
		}
	}
	
	public void startReading() {
		setDeviceState(DeviceState.DEVICE_STATE_READING);
	}
	
	/**
	 * Looks up a public method named refresh on the runtime GATT object by reflection and invokes
	 * it. Any exception from the lookup or the call is caught and logged, and false is returned.
	 * Requires gatt to be non-null.
	 */
	protected boolean refreshCache() {
		boolean refreshed = false;
		try {
			final Method method = gatt.getClass().getMethod("refresh");
			if (method != null) {
				refreshed = (boolean)method.invoke(gatt);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "GATT - An exception occurred while attempting to refresh device cache");
		}
		Log.d(TAG, "Refreshed device cache:" + refreshed);
		
		return refreshed;
	}
	
	public void addListener(DeviceListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	protected void setDeviceState(DeviceState state) {
		if (state != deviceState) {
			deviceState = state;
			notifyStateChanged();
        }
	}
	
	/**
	 * Calling this again while the thread exists does nothing. The thread runs pollLoop until
	 * stopQueueThread interrupts it.
	 */
	protected void startQueueThread() {
		if (queueThread == null) {
			queueThread = new Thread(this::pollLoop);
			queueThread.start();
        }
	}
	
	protected void startRssiThread() {
		if (rssiThread == null) {
			rssiThread = new Thread(this::rssiLoop);
			rssiThread.start();
		}
	}
	
	public void updateState(DeviceState deviceState) {
		setDeviceState(deviceState);
	}
	
	public void removeListener(DeviceListener listener) {
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns false without writing when the service or the characteristic is not found on gatt.
	 * Otherwise it returns whether the write was accepted for sending; the outcome arrives later
	 * through the callback. withResponse true uses the default write type, false the no-response
	 * type. gatt must be non-null.
	 */
	protected boolean writeCharacteristic(UUID service, UUID characteristic, byte[] data, boolean withResponse) {
		boolean success = false;
		final BluetoothGattService gattService = gatt.getService(service);
		if(gattService != null) {
			BluetoothGattCharacteristic gattCharacteristic;
			gattCharacteristic = gattService.getCharacteristic(characteristic);
			if (gattCharacteristic != null){
				gattCharacteristic.setValue(data);
				gattCharacteristic.setWriteType(withResponse? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				success = gatt.writeCharacteristic(gattCharacteristic);
			}else{
				Log.e(TAG, "writeToCharacteristic() - Characteristic is null! " +service +" - "+characteristic);
			}
		}else{
			Log.e(TAG, "writeToCharacteristic() - Service is null! " +service);
		}
		
		return success;
	}
	
	/**
	 * The poll thread is stopped before the queue is cleared, so no new pass is scheduled for a
	 * closing link. Clearing ready and gatt also makes any already posted processQueue call do
	 * nothing. deviceState is left unchanged.
	 */
	public synchronized void disconnect() {
		stopQueueThread();
		clearQueue();
		stopRssiThread();
		ready = false;

		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}
	
	/**
	 * Ignored, returning false, while the state is CONNECTING, CONNECTED or READING. Otherwise any
	 * earlier GATT instance is closed first and the callback is kept. A setting records whether
	 * this is the first DeviceType value, and connectGatt is issued with autoConnect false. Also
	 * returns false when there is no default adapter or no address.
	 */
	protected boolean connectWith(BluetoothGattCallback gattCallback) {
		boolean issued = false;
		if (deviceState == DeviceState.DEVICE_STATE_CONNECTING
				|| deviceState == DeviceState.DEVICE_STATE_CONNECTED
				|| deviceState == DeviceState.DEVICE_STATE_READING) {
			Log.d(TAG, "GATT - Already CONNECTING or CONNECTED -> Connection attempt ignored");
		}else{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if(adapter != null && address != null) {
				if (gatt != null) {
					Log.d(TAG, "GATT - Closing existing GATT instance...");
					gatt.close();
					gatt=null;
				}
				// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
				this.gattCallback = gattCallback;
				AppSettings.setSelvitoDevice(context, deviceType == DeviceType.DEVICE_TYPE_SELVITO);
				
				BluetoothDevice device = adapter.getRemoteDevice(address);
				gatt = device.connectGatt(context, false, this.gattCallback);
				issued = true;
				// Runs right after connectGatt, on the freshly created GATT object.
				refreshCache();
				setDeviceState(DeviceState.DEVICE_STATE_CONNECTING);
			}else{
				Log.w(TAG, "GATT - Adapter not initialized or unspecified address.");
			}
		}
		
		return issued;
	}
	
	/**
	 * Notifications are enabled locally at once, but the descriptor write that informs the
	 * peripheral is queued at the head, ahead of anything already waiting. Several calls in a row
	 * therefore run their descriptor writes in reverse call order. The characteristic must carry
	 * the client configuration descriptor.
	 */
	protected void enableNotifications(BluetoothGattCharacteristic characteristic) {
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		BleCommand cmd = new BleCommand(CommandType.COMMAND_TYPE_WRITE_DESCRIPTOR, descriptor);
		commandQueue.add(0, cmd);
	}
	
	public Context getContext() {
		return context;
	}
	
	public DeviceState getState() { return this.deviceState; }
	public boolean isConnected() {
		return deviceState == DeviceState.DEVICE_STATE_CONNECTED;
	}
	
	protected boolean isCurrentCommand(CommandType type) {
		BleCommand cmd = peekCommand();
		return (cmd != null && cmd.getCommandType() == type);
	}
	
	/**
	 * Thresholds on pageChangeCount: STATUS needs 1, CONFIG 2, COMMANDS and ABOUT 3, and any other
	 * page 0. Example: after the subclass has counted two page boundaries, STATUS and CONFIG are
	 * available but COMMANDS is not.
	 */
	public boolean isPageAvailable(DeviceParameterPage page) {
		int requiredChanges = 3;
		switch (page) {
			default:
				requiredChanges = 0;
				break;
			case DEVICE_PARAMETER_PAGE_STATUS:
				requiredChanges = 1;
				break;
			case DEVICE_PARAMETER_PAGE_CONFIG:
				requiredChanges = 2;
				break;
			case DEVICE_PARAMETER_PAGE_COMMANDS:
			case DEVICE_PARAMETER_PAGE_ABOUT:
				requiredChanges = 3;
				break;
		}
		
		return (pageChangeCount >= requiredChanges);
	}
	
	/**
	 * Completes the head command, which processQueue removes on its next pass. A false result
	 * still marks it done, so the queue moves on; it also logs and reports
	 * DEVICE_ERROR_COMMAND_FAILED. Does nothing on an empty queue.
	 */
	protected void markCommandHandled(boolean wasHandled) {
		BleCommand cmd = peekCommand();
		if (cmd != null) {
			cmd.markDone(wasHandled);
			if (!wasHandled) {
				Log.e(TAG, "markCurrentCommandAsHandled " + cmd.getCommandType() + " : " + cmd.isInProgress() + " : " + cmd.getCharacteristicUuid() + " : " + cmd.getServiceUuid());
				notifyError(DeviceError.DEVICE_ERROR_COMMAND_FAILED);
			}
		}
	}
	
	protected synchronized void notifyError(DeviceError error) {
		Log.e(TAG, "Device Error: " + error);
		for (DeviceListener listener : listeners) {
			listener.onError(error);
		}
	}
	
	public enum DeviceType {DEVICE_TYPE_SELVITO, DEVICE_TYPE_CARMANAH}
}
