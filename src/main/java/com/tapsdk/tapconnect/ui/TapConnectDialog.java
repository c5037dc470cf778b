/*
 * A DialogFragment whose only addition is a dismissal callback. The listener is optional and runs
 * after the framework's own dismiss handling.
 */
package com.tapsdk.tapconnect.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * The panel that a click on the floating ball opens. It tells its listener when it is dismissed.
 */
public class TapConnectDialog extends DialogFragment {

    public interface ShowStateListener {
        void onDismiss();
    }

    private ShowStateListener showStateListener;

    public void setShowStateListener(ShowStateListener showStateListener) {
        this.showStateListener = showStateListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calling super first lets the fragment finish its own dismissal before the listener
        // reacts.
        super.onDismiss(dialog);
        if (showStateListener != null) {
            showStateListener.onDismiss();
        }
    }
}
