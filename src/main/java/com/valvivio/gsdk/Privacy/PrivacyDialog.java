package com.valvivio.gsdk.Privacy;

import android.app.Dialog;
import android.content.Context;

import com.valvivio.gsdk.R;

/**
 * The consent dialog of the first launch: the privacy text with its two links, the agree box,
 * exit and enter. It can only be left through its buttons.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        setContentView(R.layout.dialog_privacy_sdk);
        // Both back and outside taps do nothing, so the user has to choose exit or enter.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
