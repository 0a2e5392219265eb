// Stand-in for the analytics service, which is not rebuilt here: it records nothing.
package analytics;

import android.content.Context;

public final class AnalyticsClient {
    private static AnalyticsClient instance;

    public static AnalyticsClient getInstance(Context context) {
        if (instance == null) instance = new AnalyticsClient();
        return instance;
    }

    public AnalyticsTracker newTracker(int configResId) {
        return new AnalyticsTracker();
    }
}
