/*
 * Builds a modal privacy-policy dialog with a fixed theme and layout that neither back press nor
 * outside touch can dismiss.
 */
package com.valvivio.gsdk.Privacy;

import android.app.Dialog;
import android.content.Context;

import com.valvivio.gsdk.R;

public class PrivacyPolicyDialog extends Dialog {

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        setContentView(R.layout.dialog_web_policy_sdk);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
