package com.lanrivel.gpscompassnavigator.ui.navigator;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Single shared wrapper around UMP consent information.
 */
public class GoogleMobileAdsConsentManager {

    public interface ConsentCallback {
        void onResult(FormError formError);
    }

    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;
    /**
     * Set before the form loads, so the form is attempted at most once per instance. Later calls
     * return without invoking the callback.
     */
    private boolean consentShown = false; // Flag to track if the form has been shown

    private GoogleMobileAdsConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Lazily creates the single instance. Only the context from the first call is used.
     */
    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    private void loadAndShowConsentFormIfRequired(Activity activity, ConsentCallback callback) {
        Log.d("Consent->", "Consent shown: " + consentShown);
        if (!consentShown) {
            consentShown = true; // Mark as shown
            Log.d("Consent->", "Loading and showing consent form");
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity,
                    formError -> {
                        if (formError != null) {
                            // Handle the error.
                            Log.e("Consent->", "Error showing consent form: " + formError.getMessage());
                        } else {
                            Log.d("Consent->", "Consent form shown successfully");
                        }
                        // The callback receives null both on success and when no form was
                        // required.
                        callback.onResult(formError);
                    }
            );
        }
    }

    /**
     * Check if we can request ads based on the user's consent.
     * 
     * @return true if ads can be requested
     */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Request consent information and show the consent form if required.
     * 
     * @param activity The activity context required to show the consent form
     * @param callback Callback to handle the result of the consent process
     */
    public void gatherConsent(Activity activity, ConsentCallback callback) {
        // Request consent info from UMP
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // On success the form step follows. On failure the callback gets the error and no form is
        // shown.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> loadAndShowConsentFormIfRequired(activity, callback),
                formError -> {
                    // Handle the error.
                    callback.onResult(formError);
                }
        );
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
