package com.selvito.sabikcontrol.device;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ble.selvito.DeviceError;
import ble.selvito.DeviceListener;
import ble.selvito.DeviceState;
import app.auth.AuthManager;
import app.auth.UserSession;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameter;
import com.selvito.sabikcontrol.ble.parameters.DeviceParameterPage;
import com.selvito.sabikcontrol.ble.parameters.status.ResultCode;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows one parameter page of the device. It routes edits and commands through pincode
 * confirmation and reacts to device callbacks on the UI thread.
 */
public class ParameterListFragment
    extends DeviceFragment
    implements DeviceListener
{
    /**
     * Becomes true after the first confirmed action. From then on the global pincode is not asked
     * again for this fragment instance.
     */
    private boolean confirmed = false;

    private ParameterListAdapter adapter;
    private StickyListHeadersListView listView;

    private View readingDialog;

    private List<DeviceParameter> parameters;

    private ParameterListFragmentListener listener;

    /**
     * Show reading dialog.
     */
    private void showReadingDialog() {
        setReadingDialogVisible(true);
    }

    /**
     * Refresh parameter list content.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Set reading dialog visibility state.
     *
     * @param state True to show dialog, false to hide it.
     */
    private void setReadingDialogVisible(boolean state) {
        readingDialog.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Execute action with or without pincode if it is required.
     *
     * @param parameter Device parameter which was executed
     * @param callback Callback to execute with or without pincode confirmation
     */
    private void runWithConfirmation(DeviceParameter parameter, PincodeFragment.PincodeCallback callback) {

        // if password protection is enabled in parameter
        if (parameter.isPincodeEnabled()) {

            PincodeFragment.show(getActivity(), device.getParameters().getPincodeValue(), callback);

        } else if (device.getParameters().isPinCodeRequired()) {

            // if global password is enabled
            if (confirmed) {
                // if password was already entered, execute action
                callback.onPincodeCorrect();
            } else {
                // if password wasn't yet entered, show password dialog
                PincodeFragment.show(getActivity(), device.getParameters().getPincodeValue(), callback);
            }

        } else {
            // execute command w/o pincode confirmation
            callback.onPincodeCorrect();
        }
    }

    /**
     * Event handler for parameter command click event.
     *
     * @param parameter Device parameter to execute parameters on.
     */
    private void onCommandClick(DeviceParameter parameter) {
        runWithConfirmation(parameter, () -> executeCommand(parameter));
    }

    /**
     * Event handler for parameter edit click event.
     *
     * @param parameter Device parameter to edit.
     */
    private void onEditClick(DeviceParameter parameter) {
        runWithConfirmation(parameter, () -> openParameterEditor(parameter));
    }

    /**
     * Execute command.
     *
     * @param parameter Device parameter to execute.
     */
    private void executeCommand(DeviceParameter parameter) {

        // Set only after the pincode check passed or was not needed.
        this.confirmed = true;

        device.sendCommand(parameter.getName());
    }

    /**
     * Open edit dialog for device parameter.
     *
     * @param parameter Device parameter to edit.
     */
    private void openParameterEditor(DeviceParameter parameter) {

        this.confirmed = true;

        ParameterEditorDialog.showEditor(getActivity(), device, parameter);
    }

    private void blinkParameter(DeviceParameter parameter) {

        // Only parameters on this fragment's page have rows in this list.
        if (parameter.getPage() == devicePage) {

            // refresh list before looking up the parameter view
            adapter.notifyDataSetChanged();
            final View parameterView = findParameterView(parameter);
            if (parameterView != null) {

                final View background = parameterView.findViewById(R.id.group_item_background);
                if (background != null) {

                    ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator
                            (getActivity(), R.animator.property_blink);

                    animator.setEvaluator(new ArgbEvaluator());
                    animator.setTarget(background);
                    animator.start();
                }
            }
        }
    }

    private void onParameterStateChanged(DeviceParameterPage page) {

        if (page == this.devicePage) {

            // update page content
            this.adapter.notifyDataSetChanged();

            // hide reading dialog
            this.setReadingDialogVisible(false);
        }
    }

    private void hideReadingDialogAndRefresh() {

        // update page content
        this.adapter.notifyDataSetChanged();

        // hide reading dialog
        this.setReadingDialogVisible(false);
    }

    // DeviceListener interface methods

    @Override
    public void onParameterValue(DeviceParameter parameter) {

        // Device callbacks may arrive off the main thread; views must be touched on it.
        getActivity().runOnUiThread(() -> blinkParameter(parameter));

    }

    @Override
    public void onMessage(String command, boolean finished) {

    }

    @Override
    public void onControlPointError(String uuid, String operationLabel, int opCode, ResultCode resultCode) {

    }

    @Override
    protected void refreshDeviceData() {

        // The adapter must be notified on the main thread.
        getActivity().runOnUiThread(() -> refreshList());

    }

    @Override
    public void onRssi(int rssi) {
    }

    @Override
    public void onError(DeviceError error) {
    }

    @Override
    public void onReady() {

        getActivity().runOnUiThread(() -> hideReadingDialogAndRefresh());

    }

    @Override
    public void onStateChanged(DeviceState state) {
        switch (state) {
            case DEVICE_STATE_READING:
                // Only the reading state shows the dialog. It is hidden again by onReady or
                // a status for this page.
                getActivity().runOnUiThread(() -> showReadingDialog());
                break;
        }
    }


    @Override
    public void onPageRead(DeviceParameterPage page) {

        getActivity().runOnUiThread(() -> onParameterStateChanged(page));

    }

    public interface ParameterListFragmentListener {
        void onTabVisibilityChanged(DeviceParameterPage page, boolean visible);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter is built here, before onCreateView attaches it to the list view.
        this.adapter = new ParameterListAdapter(activity, activity.getLayoutInflater(), new ParameterListAdapter.GroupActionListener() {
            @Override
            public void onEditRequested(DeviceParameter parameter) {
                onEditClick(parameter);
            }

            @Override
            public void onActionRequested(DeviceParameter parameter) {
                onCommandClick(parameter);
            }
        });

        // The adapter shares this list, and findParameterView looks up indices in it.
        this.parameters = device.getParameters().getParametersForPage(devicePage);
        this.adapter.setItems(parameters);
        this.adapter.setSession(device);

        UserSession session = AuthManager.getInstance(activity).getSavedSession();
        if (session != null) {
            // Without a saved session the adapter stays editable.
            this.adapter.setReadOnly(session.isReadOnlyRank());
        }

        // initialize fragment listener
        try {
            // The host activity must implement ParameterListFragmentListener; a failed cast is
            // rethrown with a clearer message.
            this.listener = (ParameterListFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement DeviceParameterListFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parameterlist, null);

        listView = view.findViewById(R.id.list);
        listView.setDividerHeight(1);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);

        readingDialog = view.findViewById(R.id.reading_dialog);

        // show reading dialog in case require
        // when page is not loaded & bt is still reading
        if (device.getState() == DeviceState.DEVICE_STATE_READING && !device.isPageAvailable(devicePage)) {
            setReadingDialogVisible(true);
        } else if (device.getState() == DeviceState.DEVICE_STATE_CONNECTING) {
            setReadingDialogVisible(false);
        } else {
            setReadingDialogVisible(false);
        }

        return view;
    }

    /**
     * Find parameter view.
     *
     * @param parameter Device parameter to find view for.
     * @return View if found, null otherwise.
     */
    public View findParameterView(DeviceParameter parameter) {
        if (adapter.isVisible(parameter)) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            int parameterIndex = parameters.indexOf(parameter);
            // Array index minus hidden rows up to it gives the list position. Example: index 5
            // with 2 hidden rows is position 3; with first visible 1 that is child 2.
            int position = parameterIndex - adapter.countHiddenUpTo(parameterIndex);

            // Only rows currently on screen have a child view.
            if (position >= first && position <= last) {
                return listView.getListChildAt(position - first);
            }
        }
        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Can be called before onAttach sets the listener.
        if (listener != null) {
            listener.onTabVisibilityChanged(devicePage, isVisibleToUser);
        }
    }
}
