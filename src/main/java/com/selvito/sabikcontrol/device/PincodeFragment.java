/*
 * Shows a full-screen four-digit PIN pad as a dialog and reports through a callback when the
 * entered digits match the expected PIN. The static show method creates the dialog and sets the
 * expected PIN and callback before it is displayed. onCreateView then binds the dot images, the
 * error view and the keypad buttons. Each digit key goes through appendDigit, which redraws the
 * dots and checks the PIN once four digits are held; delete trims one digit and cancel dismisses.
 */
package com.selvito.sabikcontrol.device;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvito.sabikcontrol.R;

public class PincodeFragment extends DialogFragment{


    /**
     * Receives the success notification; the dialog dismisses itself before calling it.
     */
    public interface PincodeCallback{
        void onPincodeCorrect();
    }

    /**
     * Digits typed so far, as characters; its length drives the dots and the check at four digits.
     */
    private String enteredPin = "";
    /**
     * Compared with enteredPin by exact string equality, so only a four-character value can ever
     * match through the keypad.
     */
    private String expectedPin = "";

    private PincodeCallback callback = null;

    private View errorView;
    private ImageView pincodeDot1;
    private ImageView pincodeDot2;
    private ImageView pincodeDot3;
    private ImageView pincodeDot4;

    private void onButton0Click(View view) {
        appendDigit(0);
    }

    /**
     * Runs after a wrong entry: empties the digits, resets all four dots and hides the error
     * again.
     */
    private void clearPin() {
        enteredPin = "";
        updateDots();
        errorView.setVisibility(View.GONE);
    }

    /**
     * Fills one dot per entered digit from the left; with two digits, dots 1 and 2 show the set
     * image and dots 3 and 4 the empty one.
     */
    private void updateDots() {
        int len = enteredPin.length();
        this.pincodeDot1.setImageResource(len >= 1 ? R.drawable.pincode_set : R.drawable.pincode_empty);
        this.pincodeDot2.setImageResource(len >= 2 ? R.drawable.pincode_set : R.drawable.pincode_empty);
        this.pincodeDot3.setImageResource(len >= 3 ? R.drawable.pincode_set : R.drawable.pincode_empty);
        this.pincodeDot4.setImageResource(len >= 4 ? R.drawable.pincode_set : R.drawable.pincode_empty);
    }

    /**
     * Shows the pincode dialog.
     *
     * @param activity the parent activity.
     * @param correctPin the pincode that has to be entered.
     * @param callback called when the correct pincode has been entered.
     * @return the back stack entry id of the committed transaction.
     */
    public static int show(Activity activity, String correctPin, PincodeCallback callback) {
        // Any earlier dialog with the same tag is removed in this same transaction, so only one
        // PIN pad is on screen.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

        // Remove a pincode dialog that is already shown
        Fragment oldFragment = activity.getFragmentManager().findFragmentByTag("PincodeFragmentTag");
        if (oldFragment != null) {
            transaction.remove(oldFragment);
        }

        // Add the new fragment
        transaction.addToBackStack(null);
        // The expected PIN and callback are assigned straight to the fields before show commits
        // the transaction.
        PincodeFragment newFragment = new PincodeFragment();

        newFragment.expectedPin = correctPin;
        newFragment.callback = callback;

        // DialogFragment.show adds the fragment under the tag, commits the transaction and returns
        // its back stack id.
        return newFragment.show(transaction, "PincodeFragmentTag");
    }

    private void verifyPin() {
        Log.d("Pincode", "checkpincode()");
        if(expectedPin.equals(enteredPin)) {
            //pincode correct
            if(callback != null) {
                // Dismissed first, then notified; when no callback is set, a correct PIN leaves
                // the dialog open.
                dismiss();
                callback.onPincodeCorrect();
            }
        }
        else {
            //wrong pincode
            errorView.setVisibility(View.VISIBLE);
            // The error stays visible for 1500 ms, then resetAfterError clears the digits so the
            // next attempt starts from empty.
            errorView.postDelayed(this::resetAfterError, 1500);
        }
    }

    private void deleteDigit() {
        // Guards the empty case, where substring would get an end index of -1 and throw.
        if (enteredPin.length() > 0) {
            enteredPin =  enteredPin.substring(0, enteredPin.length() - 1);
            updateDots();
        }
    }

    private void resetAfterError() {
        clearPin();
    }

    private void onButton1Click(View view) {
        appendDigit(1);
    }

    private void onButton2Click(View view) {
        appendDigit(2);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onDeleteClick(View view) {
        deleteDigit();
    }

    private void onButton3Click(View view) {
        appendDigit(3);
    }

    private void onButton4Click(View view) {
        appendDigit(4);
    }

    private void onButton5Click(View view) {
        appendDigit(5);
    }

    private void onButton6Click(View view) {
        appendDigit(6);
    }

    private void onButton7Click(View view) {
        appendDigit(7);
    }

    private void onButton8Click(View view) {
        appendDigit(8);
    }

    private void onButton9Click(View view) {
        appendDigit(9);
    }

    public void appendDigit(int digit){
        // String concatenation adds the digit as its decimal character, e.g. "12" plus 3 gives
        // "123".
        enteredPin += digit;
        updateDots();

        // The check runs only when the length is exactly four, so the fourth key press triggers
        // it.
        if(enteredPin.length() == 4){
            verifyPin();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the back key close the dialog without calling the callback; the style makes it full
        // screen with no title bar.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pincode, container, true);

        this.pincodeDot1 = v.findViewById(R.id.pincode_image_1);
        this.pincodeDot2 = v.findViewById(R.id.pincode_image_2);
        this.pincodeDot3 = v.findViewById(R.id.pincode_image_3);
        this.pincodeDot4 = v.findViewById(R.id.pincode_image_4);
        this.errorView = v.findViewById(R.id.pincode_error);

        // Each digit button forwards its digit to appendDigit; cancel dismisses and delete removes
        // the last digit.
        v.findViewById(R.id.pincode_button_1).setOnClickListener(this::onButton1Click);
        v.findViewById(R.id.pincode_button_2).setOnClickListener(this::onButton2Click);
        v.findViewById(R.id.pincode_button_3).setOnClickListener(this::onButton3Click);
        v.findViewById(R.id.pincode_button_4).setOnClickListener(this::onButton4Click);
        v.findViewById(R.id.pincode_button_5).setOnClickListener(this::onButton5Click);
        v.findViewById(R.id.pincode_button_6).setOnClickListener(this::onButton6Click);
        v.findViewById(R.id.pincode_button_7).setOnClickListener(this::onButton7Click);
        v.findViewById(R.id.pincode_button_8).setOnClickListener(this::onButton8Click);
        v.findViewById(R.id.pincode_button_9).setOnClickListener(this::onButton9Click);
        v.findViewById(R.id.pincode_button_0).setOnClickListener(this::onButton0Click);
        v.findViewById(R.id.pincode_button_cancel).setOnClickListener(this::onCancelClick);
        v.findViewById(R.id.pincode_button_delete).setOnClickListener(this::onDeleteClick);

        return v;
    }
}
