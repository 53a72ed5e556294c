/*
 * Receives a chosen flash signal and may return a replacement parameter set; returning null keeps
 * the current one.
 */
package com.selvito.sabikcontrol.view;

import com.selvito.sabikcontrol.ble.parameters.FlashSignal;
import com.selvito.sabikcontrol.ble.parameters.FlashSignalParameter;

public interface FlashSelectionListener {

    FlashSignalParameter resolveSelection(FlashSignal signal, boolean manual);

}
