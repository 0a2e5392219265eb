/*
 * Turns each location fix into navigation output kept in static fields and in TripStats.
 * updateNavigation either measures straight to the target or, when the route list has points,
 * snaps to the nearest track point and aims at a point ahead of it; it then derives the turn
 * angle, speaks turn and distance cues and checks for arrival. All state is static and shared
 * across calls, so call order matters: reset clears the look-ahead index, last bearing and speech
 * memory before a new trip, while lastTotalKm and lastDisplayed keep their values.
 */
package app.navigation;

import app.event.ArrivedEvent;
import app.event.ConfirmEvent;

import org.greenrobot.eventbus.EventBus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;

import app.compass.SettingsPrefs;

import com.lanrivel.gpscompassnavigator.R;
import com.lanrivel.gpscompassnavigator.ui.navigator.Track;
import com.lanrivel.gpscompassnavigator.ui.navigator.TripStats;

import java.text.DecimalFormat;
import java.util.List;

import geo.GeoUtils;

public abstract class NavigationCalculator
{
    /**
     * Prints at most one decimal with the default locale's symbols, so 2.34 becomes "2.3" and 3.0
     * becomes "3".
     */
    public static DecimalFormat distanceFormat = new DecimalFormat("#.#");
    /**
     * Text of the last spoken direction; announceDirection speaks again only when the new text
     * differs, unless the 25-second repeat applies.
     */
    private static String lastSpoken = "";
    public static boolean speechPending = true;
    public static Location previousLocation;
    public static boolean shownArrival = false;
    public static double turnAngle;
    private static long lastSpeechTime;
    private static double lastBearing;
    /**
     * Highest look-ahead index reached on the route; snapToTrack never aims at a lower index, so
     * it has to return to 0 through reset before a new route.
     */
    private static int furthestIndex = 0;
    private static String lastDisplayed;
    /**
     * pathDistance in km at the previous announceDistance call, used to spot when a whole km or
     * mile boundary is crossed.
     */
    private static double lastTotalKm = 0;

    private static void checkArrival(Location location, Location target, Context context)
    {
        int distanceToTarget = GeoUtils.distanceBetween(location, target);

        // TripStats.arrived acts as the once-only latch: arrival fires a single time. Setting it
        // also silences announceDirection, which checks !TripStats.arrived.
        if ((distanceToTarget < 25 || distanceToTarget == 0) && !TripStats.arrived)
        {
            TripStats.arrived = true;

            VoiceAlerts.playSound("arrived");

            // A Handler built with no Looper argument binds to the calling thread's Looper, so
            // this has to run on a thread that has one; the spoken message follows the arrival
            // sound by 1200 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    VoiceAlerts.speak(context.getString(R.string.arrived_navigation), context);
                }
            }, 1200);

            // The save prompt is offered only when the path distance exceeds 0.3 km and no track
            // points are stored.
            if (TripStats.pathDistance > 300 && Track.track.size() == 0)
            {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.confirm_save_off_track))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                EventBus.getDefault().post(new ConfirmEvent());
                            }
                        })

                        .setNegativeButton(android.R.string.no, null).show();
            }

            // Posted on every arrival, whether or not the save prompt was shown.
            EventBus.getDefault().post(new ArrivedEvent());
        }
    }

    /**
     * Returns null for an empty list. Otherwise it picks the nearest point, aims at a look-ahead
     * point and updates TripStats.tripDistance. The first point is taken as the nearest until a
     * nearer one is found.
     */
    private static Location snapToTrack(Location origin, List points)
    {
        Location pointOnTrack = null;

        if (points.size() > 0)
        {
            int index = 0;
            int count = points.size();
            double currentDistance = 0;

            for (int i = 0; count > i; i++)
            {
                double distanceToPoint = GeoUtils.distanceBetween(origin, (Location) points.get(i));
                // The i == 0 test is needed because currentDistance starts at 0, which no distance
                // can fall below.
                if (currentDistance > distanceToPoint || i == 0)
                {
                    index = i;
                    currentDistance = distanceToPoint;
                }
            }

            int totalDistance = 0;
            int nextIndex = index;
            // Only within 130 of the nearest point, measured with Location.distanceTo, does the
            // aim move ahead along the track; farther off, the nearest point itself is the
            // candidate.
            if (origin.distanceTo((Location) points.get(index)) < 130)
            {
                nextIndex = findNextIndex(nextIndex, points);
            }

            // The aim never moves back: if furthestIndex is 12 and this call yields 9, the aim
            // stays at point 12; if it yields 15, furthestIndex becomes 15.
            if (nextIndex > furthestIndex)
                furthestIndex = nextIndex;
            else
                nextIndex = furthestIndex;

            pointOnTrack = (Location) points.get(nextIndex);

            // Track distance from the nearest point to the end
            for (int k = index + 1; count > k; k++)
            {
                if (k > 0)
                {
                    totalDistance += GeoUtils.distanceBetween((Location) points.get(k - 1),
                            (Location) points.get(k));
                }
            }

            // The remaining distance is the track length from the nearest point to the last point
            // plus the straight distance from here to the aim point: with the nearest at index 3
            // of 6 points and segments of 50, that is 100 plus the distance to the aim.
            totalDistance += GeoUtils.distanceBetween(origin, pointOnTrack);
            TripStats.tripDistance = totalDistance;

            // initialDistance captures the first distance seen while it is 0.
            if (TripStats.initialDistance == 0)
                TripStats.initialDistance = TripStats.tripDistance;
        }

        return pointOnTrack;
    }

    /**
     * Speed is floored at 22, and the look-ahead is speed * 5: a speed of 10 gives 110. Returns
     * the first index whose accumulated distance from startIndex exceeds that, or the last index
     * when the track ends first. The segment leading into startIndex is not counted.
     */
    private static int findNextIndex(int startIndex, List points)
    {
        int pointCount = points.size();
        // Defaults to the last point, so when little track remains the aim is its end.
        int lookAheadIndex = pointCount - 1;
        double adjustedSpeed = TripStats.speed;
        if (adjustedSpeed < 22) adjustedSpeed = 22;
        double accumulatedDistance = 0;
        int totalPoints = points.size();

        for (int i = startIndex + 1; totalPoints > i; i++)
        {
            if (i > 0)
            {
                accumulatedDistance += GeoUtils.distanceBetween((Location) points.get(i - 1),
                        (Location) points.get(i));

                double lookAheadDistance = adjustedSpeed * 5;

                if (accumulatedDistance > lookAheadDistance)
                {
                    lookAheadIndex = i;
                    break;
                }
            }
        }

        return lookAheadIndex;
    }

    public static Location projectLocation(Location origin, float bearingDegrees, float distanceKm)
    {
        // A bearing of -1 is treated as north, 0 degrees.
        float direction = (bearingDegrees == -1) ? 0 : bearingDegrees;

        Location result = new Location("newLocation");

        double originLat = Math.toRadians(origin.getLatitude());
        double originLng = Math.toRadians(origin.getLongitude());
        double bearing = Math.toRadians(direction);

        final double earthRadiusKm = 6371;

        // Great-circle destination on a sphere of radius 6371 km, where distanceKm / 6371 is the
        // angular distance in radians; the wrap step below then maps a longitude of 3.2 rad to
        // about -3.08.
        double newLatRad = Math.asin(Math.sin(originLat) * Math.cos(distanceKm / earthRadiusKm) +
                Math.cos(originLat) * Math.sin(distanceKm / earthRadiusKm) * Math.cos(bearing));
        double newLngRad = originLng + Math.atan2(Math.sin(bearing) * Math.sin(distanceKm / earthRadiusKm) *
                Math.cos(originLat), Math.cos(distanceKm / earthRadiusKm) -
                Math.sin(originLat) * Math.sin(newLatRad));

        // Wrap the longitude around, on either side of the antimeridian
        newLngRad = (newLngRad + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        if (newLatRad == 0 || newLngRad == 0)
        {
            result.setLatitude(0);
            result.setLongitude(0);
        }
        else
        {
            result.setLatitude(Math.toDegrees(newLatRad));
            result.setLongitude(Math.toDegrees(newLngRad));
        }

        return result;
    }

    /**
     * lastBearing stores bearingToTarget. announceDirection only compares it with -1, the value
     * reset() sets, so directions stay silent until this method runs after a reset.
     */
    public static void updateNavigation(Location currentLocation, Location targetLocation, List route, double bearingToTarget, Context context)
    {
        lastBearing = bearingToTarget;

        if (targetLocation != null)
        {
            // An empty route means straight-line navigation to the target; any points switch to
            // following the track, which also keeps snapToTrack from returning null.
            if (route.size() == 0)
                updateDirectRoute(currentLocation, targetLocation, bearingToTarget, context);
            else
                updateTrackRoute(currentLocation, route, bearingToTarget, context);

            // Arrival is judged against targetLocation even when following a track, and runs after
            // the distances above are refreshed.
            checkArrival(currentLocation, targetLocation, context);
        }

        // Distance cues run on every call, even with no target.
        announceDistance(context, route);
    }

    private static void updateDirectRoute(Location currentLocation, Location targetLocation, double bearingToTarget, Context context)
    {
        // Straight-line distance, replacing any track distance a previous call stored.
        TripStats.tripDistance = GeoUtils.distanceBetween(currentLocation, targetLocation);
        if (TripStats.initialDistance == 0)
            TripStats.initialDistance = TripStats.tripDistance;

        double bearingToDestination = GeoUtils.bearingBetween(currentLocation, targetLocation);
        announceDirection(bearingToTarget, bearingToDestination, context);
        // In direct mode previousLocation is the target itself; in track mode it is the snapped
        // aim point.
        previousLocation = targetLocation;
    }

    private static void updateTrackRoute(Location currentLocation, List route, double bearingToTarget, Context context)
    {
        Location projectedLocation;

        // Divisor for the look-ahead distance
        float distanceKm = 14;
        double updateRate = TripStats.speed;
        if (updateRate < 12) updateRate = 12;
        updateRate = updateRate / 60;
        // Calculate distance in km based on velocity
        distanceKm = (float) updateRate / distanceKm;

        // The projection distance is max(speed, 12) / 60 / 14 km: speed 30 gives 0.5 / 14, about
        // 0.036 km, and any speed under 12 gives about 0.014 km.
        projectedLocation = projectLocation(currentLocation, (float) bearingToTarget, distanceKm);
        Location snappedLocation = snapToTrack(currentLocation, route);

        // Measured from the projected point ahead of the current position, not from the position
        // itself, to the track aim point; Track.bearing receives the same value.
        double bearingToDestination = GeoUtils.bearingBetween(projectedLocation, snappedLocation);
        announceDirection(bearingToTarget, bearingToDestination, context);
        Track.bearing = bearingToDestination;
        previousLocation = snappedLocation;
    }

    public static void reset()
    {
        furthestIndex = 0;
        previousLocation = null;
        lastBearing = -1;
        lastSpoken = "";
        // speechPending true lets the next changed direction be spoken at once.
        speechPending = true;
        lastSpeechTime = 0;
    }

    /**
     * Adding 360 to a negative difference, or taking it from one above 360, brings it into
     * 0..360. Sectors: 335–25 straight, 25–55
     * swing right, 55–180 turn right, 180–295 turn left, 295–335 swing left. Exactly 180 matches
     * none and leaves empty text, which speak ignores.
     */
    private static void announceDirection(double bearingToTarget, double bearingToDestination, Context context)
    {
        // Example: destination bearing 10 with heading 350 gives -340, then 20, which is straight
        // ahead; destination 100 with heading 20 gives 80, a right turn.
        double bearingDifference = bearingToDestination - bearingToTarget;

        if (bearingDifference < 0)
            bearingDifference = bearingDifference + 360;

        if (bearingDifference > 360)
            bearingDifference = bearingDifference - 360;

        // Stored before the speech checks, so turnAngle is current even when speech is off or held
        // back.
        turnAngle = bearingDifference;

        if (SettingsPrefs.speakDirection && !TripStats.arrived && lastBearing != -1)
        {
            // Cues are spoken only above speed 2 and with accuracy under 24, so a slow or poorly
            // fixed position gives none.
            if (TripStats.speed > 2 && TripStats.accuracy < 24)
            {
                String directionText = "";

                if (bearingDifference >= 335 || bearingDifference <= 25)
                    directionText = context.getString(R.string.straight_ahead);

                if (bearingDifference > 25 && bearingDifference < 55)
                    directionText = context.getString(R.string.swing_right);

                if (bearingDifference >= 55 && bearingDifference < 180)
                    directionText = context.getString(R.string.turn_right);

                if (bearingDifference > 180 && bearingDifference < 295)
                    directionText = context.getString(R.string.turn_left);

                if (bearingDifference >= 295 && bearingDifference < 335)
                    directionText = context.getString(R.string.swing_left);

                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - lastSpeechTime;

                // In mode 2, a turn already spoken is not downgraded to a swing in the same
                // direction.
                if (NavigationFlags.mode == 2)
                {
                    if (lastSpoken.equals(context.getString(R.string.turn_right)) && directionText.equals(context.getString(R.string.swing_right)))
                        directionText = context.getString(R.string.turn_right);
                    if (lastSpoken.equals(context.getString(R.string.turn_left)) && directionText.equals(context.getString(R.string.swing_left)))
                        directionText = context.getString(R.string.turn_left);
                }

                // Speaks on a change of text while speechPending is true, or repeats any
                // instruction other than straight ahead once 25000 ms have passed since the last
                // one; "turn right" spoken at 0 s and still current at 26 s is said again.
                if ((!lastSpoken.equals(directionText) && speechPending) || (elapsedTime > 25000 && !directionText.equals(context.getString(R.string.straight_ahead))))
                {
                    VoiceAlerts.speak(directionText, context);
                    lastSpeechTime = currentTime;
                    lastSpoken = directionText;
                }
            }
        }
    }

    private static void announceDistance(Context context, List route)
    {
        if (!SettingsPrefs.speakDistance)
            return;

        // Dividing by 1000 puts both distances in km for the whole-kilometre tests below.
        double currentTotalKm = TripStats.pathDistance / 1000.0;
        double currentTripKm = TripStats.tripDistance / 1000.0;

        String distanceText = "";

        if (!SettingsPrefs.imperialSys)
        {
            int currentInt = (int) currentTotalKm;
            int lastInt = (int) lastTotalKm;

            // Fires when the whole-km part rises: 1.9 then 2.05 gives 2 > 1 and announces 2; a
            // falling value never fires.
            if (currentInt > lastInt && currentInt > 0)
            {
                String kmText = context.getString(R.string.km_left);

                if (currentInt == 1)
                    kmText = context.getString(R.string.one_km_left);

                String remainingKmText = context.getString(R.string.km_left);
                String remainingKmText2 = "";

                // The remaining-trip part is added only when more than 0.1 km of trip distance is
                // left.
                if (currentTripKm > 0.1)
                    remainingKmText2 = context.getString(R.string.remaining_km) + " " + distanceFormat.format(currentTripKm) + " " + remainingKmText;

                distanceText = String.valueOf(currentInt) + " " + kmText + " " + remainingKmText2;
            }
        }
        else
        {
            String mileText = context.getString(R.string.mile_left);
            // Singular or plural is chosen from the previous call's whole km in miles: lastTotalKm
            // 2.4 gives 2 * 0.621 = 1.24, so the plural is used.
            double lastMiles = ((int) lastTotalKm) * 0.621371192;

            if (lastMiles > 1)
                mileText = context.getString(R.string.miles_left);

            String remainingMileText = context.getString(R.string.miles_left);
            double currentMiles = currentTotalKm * 0.621371192 * 100;
            double lastMilesRounded = Math.round(lastTotalKm * 0.621371192 * 100);

            // Both sides are whole miles taken from hundredths: 3.3 km is 2.05 mi, 205 hundredths,
            // so 2; a previous 3.1 km is 1.93 mi, 193, so 1; 2 > 1 announces 2.
            if (((int) Math.round(currentMiles)) / 100 > ((int) lastMilesRounded) / 100 && ((int) Math.round(currentMiles)) / 100 > 0)
            {
                String remainingMileText2 = "";

                if (currentTripKm > 0.1)
                    remainingMileText2 = context.getString(R.string.remaining_mile) + " " + distanceFormat.format(currentTripKm * 0.621371192) + " " + remainingMileText;

                distanceText = String.valueOf(((int) Math.round(currentMiles)) / 100) + " " + mileText + " " + remainingMileText2;
            }
        }

        // Only a change of text is passed on; a call with no crossing sends the empty text once,
        // which speakOrQueue ignores, and resets lastDisplayed to empty.
        if (!distanceText.equals(lastDisplayed))
        {
            // pending true lets the cue wait for the current utterance instead of being dropped.
            VoiceAlerts.speakOrQueue(distanceText, context, true);

            lastDisplayed = distanceText;
        }

        // Updated on every call, so the next crossing test compares with this call's value.
        lastTotalKm = currentTotalKm;
    }
}
