package com.selvito.sabikcontrol.view;

public interface TextResultListener {

    /**
     * Delivers a title string together with whether the operation succeeded.
     */
    void onTextResult(String title, boolean success);

}
