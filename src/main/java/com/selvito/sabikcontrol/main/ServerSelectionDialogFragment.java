package com.selvito.sabikcontrol.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.selvito.sabikcontrol.R;

//Presents a server address entry dialog.
public class ServerSelectionDialogFragment extends DialogFragment {
  public interface ServerSelectionListener {
    void onServerAddressEntered(DialogFragment dialog, CharSequence address);
    void onSelectionCancelled(DialogFragment dialog);
  }

  private ServerSelectionListener listener;
  private EditText addressText;

  private void onSaveClicked(DialogInterface dialog, int which) {
    // The raw text is passed on and may be empty; an empty address means revert to the default
    // server.
    if (null != listener)
      listener.onServerAddressEntered(this, addressText.getText());
  }

  private void onCancelClicked(DialogInterface dialog, int which) {
    ServerSelectionDialogFragment.this.getDialog().cancel();
    if (null != listener)
      listener.onSelectionCancelled(this);
  }

  /**
   * The listener is a plain field and is not restored if the fragment is recreated. The null
   * checks then drop the callbacks.
   */
  public void setListener(ServerSelectionListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    View dialogView = inflater.inflate(R.layout.dialog_server_selection, null);

    // Build Dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(dialogView)
            .setPositiveButton(R.string.button_save, (dialog, which) -> onSaveClicked(dialog, which))
            .setNegativeButton(R.string.button_cancel, (dialog, which) -> onCancelClicked(dialog, which));

    // Create the AlertDialog object and return it
    final AlertDialog dialog = builder.create();

    //Bind and intialize dialog views
    addressText = dialogView.findViewById(R.id.server_address_text);

    //If an address has already been entered; re-populate it (the only argument this dialog takes is the current entered address)
    String address = getArguments().getString("ServerAddress");
    // Arguments must be set before the dialog is shown; a null "ServerAddress" leaves the field
    // empty. The pre-fill comes before the watcher is attached, so it never calls onTextChanged
    // before the buttons exist.
    if (null != address)
      addressText.setText(address);

    //Ensure cursor is at the end position in the edittext
    addressText.setSelection(addressText.getText().length());

    //Hook into text changes (enable 'positive' button only when an address is entered - don't allow them to save an invalid one)
    addressText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Validity is checked only on edits, so Save starts enabled. The pre-filled value is
        // either empty or the current non-default base URL.
        boolean isValidUrl = Patterns.WEB_URL.matcher(s).matches();
        boolean isEmpty = s.length() == 0; //Empty is OKAY - this means they want to revert back to the default server address.

        // getButton is non-null here because edits can only happen once the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidUrl || isEmpty);
      }
    });

    return dialog;
  }
}
