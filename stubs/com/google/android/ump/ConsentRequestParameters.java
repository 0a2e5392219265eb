// Stand-in for the User Messaging Platform (ad consent service), which is not rebuilt here.
// It answers that no consent form is required.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
