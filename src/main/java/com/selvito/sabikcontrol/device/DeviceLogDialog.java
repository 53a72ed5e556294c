/*
 * Shows a device's event log in a dialog. showDeviceLog replaces any earlier dialog carrying the
 * same tag, puts the device, activity and close callback straight into fields, and shows the
 * dialog. The view opens behind a progress overlay that swallows touches. The caller must call
 * setLoaded(true) after the view exists, which hides the overlay and binds the log's dates to the
 * list. Share turns the same dates into tab-separated text and hands it to an ACTION_SEND intent.
 */
package com.selvito.sabikcontrol.device;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import app.ble.device.BleDevice;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.ParameterDateTime;

import java.util.List;

public class DeviceLogDialog extends DialogFragment {
	private BleDevice device;
	private Activity activity;
	private View rootView;
	private DeviceLogAdapter logAdapter;
	private Button shareButton;
	private View progressIndicator;

	/**
	 * Called by Close. The dialog does not dismiss itself there, so closing is left to this
	 * listener, which may call closeDialog.
	 */
	private DeviceLogDialog.OnCloseListener closeListener;

	public interface OnCloseListener {
		void close();
	}

	private void onCloseClicked(View v) {
		if (closeListener != null) {
			closeListener.close();
		}
	}

	private void onShareClicked(View v) {
		shareLog();
	}

	/**
	 * Each log entry becomes one line of the form "date<TAB>event name", joined with the platform
	 * line separator. The button is disabled while the text is built and enabled again right after
	 * startActivity, which returns without waiting for the receiving app.
	 */
	private void shareLog() {
		shareButton.setEnabled(false);
		StringBuilder sb = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		List<ParameterDateTime> list = device.getParameters().getEventLog().getDates();
		for (ParameterDateTime it : list) {
			sb.append(it.formatDateTime()).append("\t").append(it.formatEventName(activity)).append(newLine);
		}
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		sendIntent.setType("text/plain");
		activity.startActivity(sendIntent);
		shareButton.setEnabled(true);
	}

	/**
	 * The device, activity and listener are assigned to fields rather than passed in a Bundle, so
	 * they exist only on this instance.
	 */
	public static DeviceLogDialog showDeviceLog(Activity activity, BleDevice device, DeviceLogDialog.OnCloseListener closeListener) {
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		// Removing a dialog already shown under the same tag, in the same transaction, stops a
		// second log dialog from stacking on top of it.
		Fragment prev = activity.getFragmentManager().findFragmentByTag("DeviceLogViewTag");
		if (prev != null) {
			ft.remove(prev);
		}
		// The transaction goes on the back stack, so Back pops the dialog.
		ft.addToBackStack(null);

		DeviceLogDialog editorDialog = new DeviceLogDialog();
		editorDialog.device = device;
		editorDialog.activity = activity;
		editorDialog.closeListener = closeListener;
		editorDialog.show(ft, "DeviceLogViewTag");
		return editorDialog;
	}

	public void closeDialog() {
		dismiss();
	}

	/**
	 * Requires onCreateView to have run already, since it uses rootView and progressIndicator.
	 * Passing false does nothing and leaves the overlay in place.
	 */
	public void setLoaded(boolean done) {
		if (done) {
			progressIndicator.setVisibility(View.GONE);

			ListView listView = rootView.findViewById(R.id.event_log_list);

			logAdapter = new DeviceLogAdapter(activity, activity.getLayoutInflater());
			logAdapter.setItems(device.getParameters().getEventLog().getDates());
			listView.setAdapter(logAdapter);
			logAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SelvitoDeviceParameterEditorDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_device_log_dialog, container, false);

		Button closeButton = rootView.findViewById(R.id.button_close);
		closeButton.setOnClickListener((v) -> onCloseClicked(v));

		shareButton = rootView.findViewById(R.id.button_share);
		shareButton.setOnClickListener((v) -> onShareClicked(v));

		progressIndicator = rootView.findViewById(R.id.dialog_progress_indicator);
		progressIndicator.setVisibility(View.VISIBLE);
		// Returning true consumes every touch, so the list underneath cannot be used while
		// loading.
		progressIndicator.setOnTouchListener((v, event) -> {
			return true;
		});

		return rootView;
	}
}
