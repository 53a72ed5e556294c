package com.selvito.sabikcontrol.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.ble.device.BleDevice.DeviceType;
import app.device.SortSettings;
import app.device.UnitsSettings;

import com.selvito.sabikcontrol.R;
import com.selvito.sabikcontrol.device.DeviceActivity;

/**
 * The screen showing the login and the device list.
 */
public class MainActivity extends BaseActivity implements
        DeviceListFragment.OnDeviceSelectedListener,
        LoginFragment.LoginViewListener {

    /** The login fragment. */
    private LoginFragment loginFragment;

    /**
     * Replaces the container content without adding it to the back stack, so Back leaves the
     * activity instead of returning to the previous fragment.
     */
    private void showFragment(Fragment fragment) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment
        transaction.replace(R.id.fragment_container, fragment);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * When the login is requested, we switch to the DeviceListFragment.
     */
    @Override
    public void onLoginRequested() {

        this.loggedIn = true;

        // Switch the menu to the list state before the list fragment replaces the login fragment.
        this.updateMenu(Screen.List);

        // Change GUI to the device list view
        showFragment(new DeviceListFragment());
    }

    /**
     * When a device is selected in the list, we move to the DeviceActivity.
     */
    @Override
    public void onDeviceSelected(DeviceListDevice device) {

        // Get the intent to run the DeviceActivity
        final Intent intent = new Intent(this, DeviceActivity.class);

        // Extract the necessary data from the selected device
        String address = device.getDeviceAddress();
        String name = device.getDeviceName();
        DeviceType type = device.getDeviceType();
        int productCode = device.getProductCode();

        // Populate the intent with the name, address, device type and product name
        intent.putExtra("DeviceAddress", address);
        intent.putExtra("DeviceName", name);
        intent.putExtra("DeviceType", type);
        intent.putExtra("DeviceProductName", productCode);

        // Start the activity
        startActivityForResult(intent, 6006);
    }

    /**
     * Called when we come back from an activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // First check the request and result codes
        if (requestCode == 6006 &&
                resultCode == RESULT_OK) {
            // Show login screen when coming back from DeviceActivity
            this.showFragment(this.loginFragment);
            this.loggedIn = false;

            // Force onCreateOptionsMenu to run again
            this.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored after a rotation: the screen starts on the login fragment
        // added below.
        super.onCreate(null);

        // Load the view with a single fragment
        setContentView(R.layout.activity_main);

        this.loggedIn = false;

        // Show the login fragment
        // using a transaction will allow us to reload it later
        this.loginFragment = new LoginFragment();

        // add rather than replace, because the container is empty when the activity is first
        // created.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, this.loginFragment)
                .commit();

        // Load the app settings
        UnitsSettings.getInstance().load(this);
        SortSettings.getInstance().load(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is always built for the login screen. onLoginRequested switches it to the list
        // state afterwards.
        final boolean parent = super.onCreateOptionsMenu(menu);

        // Update the menu based on the new screen
        this.updateMenu(Screen.Login);

        return parent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;

        // Each sort item stores its choice through SortSettings, marks itself checked and consumes
        // the event. Other items go to BaseActivity.
        switch (item.getItemId()) {
            case R.id.menu_item_sort_by_signal:
                SortSettings.getInstance().setSortField(this, SortSettings.SortField.Signal);
                item.setChecked(true);
                ret = true;
                break;
            case R.id.menu_item_sort_by_name:
                SortSettings.getInstance().setSortField(this, SortSettings.SortField.Name);
                item.setChecked(true);
                ret = true;
                break;
            case R.id.menu_item_sort_order_ascending:
                SortSettings.getInstance().setSortOrder(this, SortSettings.SortOrder.Ascending);
                item.setChecked(true);
                ret = true;
                break;
            case R.id.menu_item_sort_order_descending:
                SortSettings.getInstance().setSortOrder(this, SortSettings.SortOrder.Descending);
                item.setChecked(true);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void logout() {
        // The login fragment instance created in onCreate is shown again.
        super.logout();
        showFragment(this.loginFragment);
        this.updateMenu(Screen.Login);
    }
}
