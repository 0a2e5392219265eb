// Stand-in for the analytics service, which is not rebuilt here: it records nothing.
package analytics;

public final class AnalyticsTracker {
}
