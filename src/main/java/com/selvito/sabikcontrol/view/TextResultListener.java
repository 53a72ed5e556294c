package com.selvito.sabikcontrol.view;

public interface TextResultListener {

    /**
     * Delivers the edited value as text together with whether it may be saved.
     */
    void onTextResult(String value, boolean enableSave);

}
