// Stand-in for the User Messaging Platform (ad consent service), which is not rebuilt here.
// It answers that no consent form is required.
package com.google.android.ump;

public final class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
