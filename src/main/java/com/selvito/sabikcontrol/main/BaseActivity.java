/*
 * Supplies the options menu shared by the screens that extend this activity. onCreateOptionsMenu
 * inflates the menu and keeps it, and updateMenu later uses that stored menu to show items for the
 * given Screen and to tick the current unit and sort choices, so it must run after
 * onCreateOptionsMenu. onOptionsItemSelected handles the about, disconnect, logout and unit items.
 * Logout goes through a confirmation dialog whose OK button calls logout(), which signs out
 * through AuthManager, clears loggedIn and rebuilds the menu.
 */
package com.selvito.sabikcontrol.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.auth.AuthManager;
import app.device.AppUtils;
import app.device.SortSettings;
import app.device.UnitsSettings;

import com.selvito.sabikcontrol.R;

//Contains all menu for the application.
public class BaseActivity extends Activity {
  /**
   * Null until onCreateOptionsMenu runs; updateMenu dereferences it without a check.
   */
  private Menu optionsMenu;
  /**
   * Read by updateMenu to decide whether logout is shown; this class only ever sets it to false.
   */
  protected boolean loggedIn;
  protected Context context;

  //Different screens that can be shown in this activity.
  public enum Screen {
    Login, List, Device
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_activity_actions, menu);
    optionsMenu = menu;
    return super.onCreateOptionsMenu(menu);
  }

  private void showAboutDialog() {
    Toast.makeText(this, getString(R.string.app_name) + " " + AppUtils.getVersionName(this), Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_about: {
        showAboutDialog();
        break;
      }
      //Disconnect from current LED lantern and return to list of devices.
      case R.id.action_disconnect: {
        Toast.makeText(this, R.string.disconnected, Toast.LENGTH_LONG).show();
        // Ends this activity; updateMenu shows this item only on the Device screen.
        finish();
        break;
      }
      //Logout action item.
      case R.id.action_logout: {
        context = this;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle(getString(R.string.action_logout));
        alertDialog.setMessage(getString(R.string.action_logout_text));
        // Only OK leads to logout; CANCEL just dismisses, leaving the session untouched.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                (dialog, which) -> onLogoutConfirmed(dialog, which));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
        // Unlike the other handled items, which return true, this case returns whatever the
        // superclass reports.
        result = super.onOptionsItemSelected(item);
        break;
      }
      //Choosing  units.
      case R.id.menu_item_unit_metric: {
        // The unit choice is stored through the settings singleton, with this activity passed as
        // the context.
        UnitsSettings.getInstance().setUnits(this, UnitsSettings.UnitSystem.Metric);
        item.setChecked(true);
        break;
      }
      case R.id.menu_item_unit_imperial: {
        UnitsSettings.getInstance().setUnits(this, UnitsSettings.UnitSystem.Imperial);
        item.setChecked(true);
        break;
      }
      default: {
        result = super.onOptionsItemSelected(item);
        break;
      }
    }

    return result;
  }

  //Confirmation dialog for logout.
  private void onLogoutConfirmed(DialogInterface dialog, int which) {
    dialog.dismiss();
    logout();
  }

  protected void logout() {
    //Log out of the application
    AuthManager manager = AuthManager.getInstance(this);
    manager.logout();

    //Mark the user as logged out.
    loggedIn = false;

    //Updating menu to reflect user logged out state
    invalidateOptionsMenu();
  }

  /**
   * For example, on List the units and both sort menus are shown, disconnect is hidden, and logout
   * appears only while loggedIn is true; on Login every one of these items is hidden.
   */
  protected void updateMenu(Screen activeScreen) {
    //Dynamically update menu according to what screen is shown
    optionsMenu.findItem(R.id.action_menu_units).setVisible(activeScreen != Screen.Login);
    optionsMenu.findItem(R.id.action_menu_sort_by).setVisible(activeScreen == Screen.List);
    optionsMenu.findItem(R.id.action_menu_sort_order).setVisible(activeScreen == Screen.List);
    optionsMenu.findItem(R.id.action_disconnect).setVisible(activeScreen == Screen.Device);
    optionsMenu.findItem(R.id.action_logout).setVisible(loggedIn && activeScreen != Screen.Login);

    //Update our menu to reflect which setting is enabled / disabled
    UnitsSettings units = UnitsSettings.getInstance();
    // Any unit other than Imperial ticks the metric item; the sort ticks below likewise fall back
    // to name and ascending.
    int menuItemToCheck = units.getUnits() == UnitsSettings.UnitSystem.Imperial ? R.id.menu_item_unit_imperial : R.id.menu_item_unit_metric;
    optionsMenu.findItem(menuItemToCheck).setChecked(true);

    SortSettings sort = SortSettings.getInstance();
    SortSettings.SortOrder direction = sort.getSortOrder();
    SortSettings.SortField sortField = sort.getSortField();
    int sortByMenuItemToCheck = sortField == SortSettings.SortField.Signal ? R.id.menu_item_sort_by_signal : R.id.menu_item_sort_by_name;
    optionsMenu.findItem(sortByMenuItemToCheck).setChecked(true);
    int sortOrderMenuItemToCheck = direction == SortSettings.SortOrder.Descending ? R.id.menu_item_sort_order_descending : R.id.menu_item_sort_order_ascending;
    optionsMenu.findItem(sortOrderMenuItemToCheck).setChecked(true);
  }
}
