// Stand-in for the User Messaging Platform (ad consent service), which is not rebuilt here.
// It answers that no consent form is required.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
