package com.selvito.sabikcontrol.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.ApiUrls;
import app.auth.AuthManager;
import app.auth.UserSession;

import com.selvito.sabikcontrol.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

//Login Section for the application.

public class LoginFragment extends Fragment implements AuthManager.LoginListener, ServerSelectionDialogFragment.ServerSelectionListener {

  private LoginViewListener listener;
  private EditText usernameText;
  private EditText passwordText;
  private TextView serverAddressText;
  private Button loginButton;
  private CircularProgressBar progressBar;
  private AuthManager accountManager;
  private ApiUrls serverManager;

  //Attempt login when the login button is clicked.
  private void onLoginClicked(View view) {
    attemptLogin();
  }

  private void onServerAddressClicked(View view) {
    ServerSelectionDialogFragment dialog = new ServerSelectionDialogFragment();
    dialog.setListener(this);

    Bundle args = new Bundle();
    //If server address currently set to something not-default pass it to dialog:
    args.putString("ServerAddress", !serverManager.isDefaultBaseUrl() ? serverManager.getBaseUrl() : null);
    dialog.setArguments(args);

    dialog.show(getFragmentManager(), "ServerSelectionDialogFragment");
  }

  private void updateServerAddressText() {
    String serverAddress = serverManager.isDefaultBaseUrl() ? getString(R.string.default_server) : serverManager.getBaseUrl();
    serverAddressText.setText(serverAddress);
  }

  @Override
  public void onLoginSuccess() {
    //User logged in successfully - notify the hosting activity
    if (listener != null)
      listener.onLoginRequested();
  }

  @Override
  public void onServerAddressEntered(DialogFragment dialog, CharSequence address) {
    String serverBaseUrl = address.toString();
    // An empty entry, which the dialog allows, resets to the default server without any
    // connectivity check.
    if (serverBaseUrl == null || serverBaseUrl.equals("")) {
      serverManager.resetBaseUrl(); //Set to default:
      updateServerAddressText();
    } else {
      //User provided server address - ensure it is accessible and valid
      ProgressDialog progress = new ProgressDialog(getActivity());
      progress.setMessage(getResources().getString(R.string.please_wait));
      // Not cancelable, so the dialog goes away only through onSuccess or onError.
      progress.setCancelable(false);
      progress.show();

      // The new address is stored only after checkVersion succeeds. On error the previous address
      // stays in effect.
      serverManager.checkVersion(serverBaseUrl, new ApiUrls.VersionListener() {
        @Override
        public void onSuccess() {
          serverManager.setBaseUrl(serverBaseUrl);
          updateServerAddressText();
          progress.dismiss();
        }

        @Override
        public void onError() {
          Toast.makeText(getActivity(), R.string.error_unable_to_connect_to_server, Toast.LENGTH_LONG).show();
          progress.dismiss();
        }
      });
    }
  }

  @Override
  public void onLoginError(String message) {
    // Restores the form so the user can retry after a failed login.
    progressBar.setVisibility(View.GONE);
    loginButton.setEnabled(true);

    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onSelectionCancelled(DialogFragment dialog) {
    //Don't need to do anything
  }

  /**
   * The username is trimmed but the password is taken as typed. Both must be non-empty or no login
   * is attempted.
   */
  public void attemptLogin() {
    //Get username and password
    String username = usernameText.getText().toString().trim();
    String password = passwordText.getText().toString();

    //If username and password has been entered then we can attempt to login
    if (username.length() > 0 && password.length() > 0) {
      // Disabled to prevent a second login while one is in flight; onLoginError enables it again.
      loginButton.setEnabled(false);

      //Hide the keyboard
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

      //Start showing the progress bar
      progressBar.setVisibility(View.VISIBLE);

      //Attempt to login the user
      accountManager.login(username, password);
    } else {
      Toast.makeText(getActivity(), R.string.username_password_required, Toast.LENGTH_LONG).show();
    }

    // The password field is cleared in both branches, after its value has been read for the login
    // call.
    passwordText.setText("");
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      //Ensure the hosting activity implements the listener this fragment needs
      listener = (LoginViewListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity + " must implement LoginViewListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with no parent, so the root layout parameters from the XML are not applied.
    View loginView = inflater.inflate(R.layout.fragment_login, null);

    //Binding references to widgets of interest
    usernameText = loginView.findViewById(R.id.username_text);
    passwordText = loginView.findViewById(R.id.password_text);
    loginButton = loginView.findViewById(R.id.loginButton);
    loginButton.setOnClickListener(v -> onLoginClicked(v));

    //Initialize server managers:
    serverManager = ApiUrls.getInstance(getActivity());
    serverAddressText = loginView.findViewById(R.id.server_address);
    updateServerAddressText();
    serverAddressText.setOnClickListener(v -> onServerAddressClicked(v));

    //Init progress bar
    progressBar = loginView.findViewById(R.id.login_progress);

    //Get instance of the account manager and see if we have saved login credentials
    accountManager = AuthManager.getInstance(getActivity());
    // This fragment receives the login success and error callbacks.
    accountManager.setListener(this);
    // Saved credentials only pre-fill the form; the user still has to press login.
    if (accountManager.isLoggedIn()) {
      //Pre-fill username and password
      UserSession session = accountManager.getSavedSession();
      if (session != null) {
        usernameText.setText(session.getUsername());
        passwordText.setText(session.getPassword());
      }
    }

    //Just set the title in the action bar:
    ActionBar bar = getActivity().getActionBar();
    if(bar != null) {
      bar.setTitle(R.string.app_name);
      // Turns off the custom progress view that the device list installs in the action bar.
      bar.setDisplayShowCustomEnabled(false);
    }

    return loginView;
  }

  public interface LoginViewListener {
    void onLoginRequested();
  }
}
