/*
 * Converts a latitude and longitude in radians to Universal Transverse Mercator on the WGS84
 * ellipsoid, handing the projection to World Wind's TMCoord. convert picks the zone, including the
 * Norway and Svalbard exceptions, and sets the central meridian and hemisphere. It stores the
 * easting and northing in fields and returns a bit mask of error codes, 0 on success. The getters
 * only report what the last convert stored, so convert must run first, and failed range checks
 * leave the fields from an earlier call.
 */
package geo.utm;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.TMCoord;

public class UtmPosition
{
    /**
     * The error flags are distinct powers of two, so convert can OR several together; for example,
     * a bad latitude and a bad longitude return 3.
     */
    private static final long UTM_NO_ERROR_CODE = 0;
    private static final long UTM_LAT_ERROR_CODE = 1;
    private static final long UTM_LON_ERROR_CODE = 2;
    private static final long UTM_EASTING_ERROR_CODE = 4;
    private static final long UTM_NORTHING_ERROR_CODE = 8;
    private static final long UTM_ZONE_OVERRIDE_ERROR_CODE = 64;
    private static final long UTM_CONVERSION_ERROR_CODE = 512;

    private double easting;
    private double northing;
    private String hemisphere;
    private int zone;
    private double centralMeridian;

    private double semiMajorAxis = 6378137.0; // WGS84
    private double flattening = 0.0033528106647474805; // WGS84
    private long forcedZone = 0;

    public long convert(double latitude, double longitude)
    {
        long ret = UTM_NO_ERROR_CODE;
        long longZone = 0;

        // Valid latitudes lie between -82 and 86 degrees
        if (latitude < -1.43116998663535 || latitude > 1.5009831567151233)
        {
            ret = UTM_LAT_ERROR_CODE;
        }

        if (longitude < -Math.PI || longitude > 2.0 * Math.PI)
        {
            ret |= UTM_LON_ERROR_CODE;
        }

        if (ret == UTM_NO_ERROR_CODE)
        {
            // Shift negative longitudes by a little more than 2 * PI
            if (longitude < 0.0d)
                longitude = longitude + 6.283185307279586;
            // Degrees are truncated toward zero. lonDeg is taken after the shift, so western
            // longitudes fall between 180 and 360 and never match the exception ranges below.
            long latDeg = (long) (latitude * 180d / Math.PI);
            long lonDeg = (long) (longitude * 180d / Math.PI);

            // Eastern longitudes map to zones 31 to 60 and shifted western ones to zones from 1
            // upward. For example, -75 degrees becomes about 285, giving 47.5 - 29 = 18.5 and zone
            // 18.
            if (longitude < Math.PI)
            {
                longZone = (long) (31 + ((longitude * 180.0 / Math.PI) / 6));
            }
            else
            {
                longZone = (long) ((longitude * 180.0 / Math.PI) / 6 - 29);
            }
            if (longZone > 60)
                longZone = 1;

            // Special zone for Norway
            if (latDeg > 55 && latDeg < 64 && lonDeg > -1 && lonDeg < 3)
                longZone = 31;
            if (latDeg > 55 && latDeg < 64 && lonDeg > 2 && lonDeg < 12)
                longZone = 32;

            // Special zones for Svalbard
            if (latDeg > 71 && lonDeg > -1 && lonDeg < 9)
                longZone = 31;
            if (latDeg > 71 && lonDeg > 8 && lonDeg < 21)
                longZone = 33;
            if (latDeg > 71 && lonDeg > 20 && lonDeg < 33)
                longZone = 35;
            if (latDeg > 71 && lonDeg > 32 && lonDeg < 42)
                longZone = 37;

            // A nonzero forcedZone replaces the computed zone only when it is the same or
            // adjacent, with 1 and 60 counted as neighbours. Any other value sets the override
            // flag and skips the conversion.
            if (forcedZone != 0)
            {
                // Allow forcing the zone when it is the computed one or a neighbour of it
                if ((longZone == 1 && forcedZone == 60)
                    || (longZone == 60 && forcedZone == 1)
                    || (forcedZone - 1 <= longZone && longZone <= forcedZone + 1))
                    longZone = forcedZone;
                else
                    ret |= UTM_ZONE_OVERRIDE_ERROR_CODE;
            }

            if (ret == UTM_NO_ERROR_CODE)
            {
                if (longZone >= 31)
                {
                    // Central meridian in radians: zone 31 gives 6*31 - 183 = 3 degrees, and zone
                    // 18 gives 6*18 + 177 = 285 degrees, the same meridian as -75.
                    centralMeridian = ((6 * longZone - 183) * Math.PI / 180);
                }
                else
                {
                    centralMeridian = ((6 * longZone + 177) * Math.PI / 180);
                }

                zone = (int) longZone;
                double falseNorthing = 0.0;
                // Southern points get a false northing of 10,000,000 m so that their northings
                // stay positive.
                if (latitude < 0.0)
                {
                    hemisphere = AVKey.SOUTH;
                    falseNorthing = 10000000.0;
                }
                else
                {
                    hemisphere = AVKey.NORTH;
                }

                try
                {
                    // Standard UTM parameters: latitude of origin 0, false easting 500,000 m and
                    // scale factor 0.9996.
                    TMCoord converter = TMCoord.fromLatLon(Angle.fromRadians(latitude), Angle.fromRadians(longitude), null,
                        semiMajorAxis, flattening, Angle.fromRadians(0),
                        Angle.fromRadians(centralMeridian), 500000.0, falseNorthing, 0.9996);

                    easting = converter.getEasting();
                    northing = converter.getNorthing();

                    // Results outside 100 to 900 km easting or 0 to 10,000 km northing are
                    // flagged, but the values are still stored.
                    if (easting < 100000.0 || easting > 900000.0)
                        ret |= UTM_EASTING_ERROR_CODE;
                    if (northing < 0.0 || northing > 10000000.0)
                        ret |= UTM_NORTHING_ERROR_CODE;
                }
                catch (Exception e)
                {
                    // Any exception from the projection is reported as the conversion flag instead
                    // of being thrown.
                    ret |= UTM_CONVERSION_ERROR_CODE;
                }
            }
        }

        return ret;
    }

    public double getCentralMeridian()
    {
        return centralMeridian;
    }

    public double getEasting()
    {
        return easting;
    }

    public String getHemisphere()
    {
        return hemisphere;
    }

    public double getNorthing()
    {
        return northing;
    }

    public int getZone()
    {
        return zone;
    }

}
