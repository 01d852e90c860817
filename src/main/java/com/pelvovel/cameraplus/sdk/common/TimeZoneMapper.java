/*
 * Maps a latitude and longitude to a time zone id without any network or platform lookup.
 * fromLocation measures every row of the city table by great-circle distance and keeps the
 * closest; if that city lies within the cut-off its zone is returned, otherwise a whole-hour zone
 * is derived from the longitude alone. The only state is the static table, which is never
 * modified, so calls share no mutable state and no instance is needed. The returned id is meant
 * for TimeZone.getTimeZone, which yields GMT rather than an error for an id it does not recognise.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.Locale;

/**
 * Offline mapping from coordinates to a time zone id. The zone is that of the nearest reference
 * city in the table below; far from every city (open sea) it is the nautical zone of the
 * longitude, e.g. "Etc/GMT-9" for 135 degrees east.
 */
public final class TimeZoneMapper {

    /**
     * Beyond this distance from every city the nautical zone is used.
     */
    private static final double MAX_CITY_DISTANCE_KM = 1500;
    /**
     * Mean Earth radius; it fixes the unit of every distance here, so the cut-off is compared in
     * kilometres too. One degree of latitude thus spans 2 × 6371 × asin(sin 0.5°), about 111.2 km.
     */
    private static final double EARTH_RADIUS_KM = 6371;

    /**
     * One table row: a reference point in degrees and the zone id returned when that point is the
     * nearest.
     */
    private static final class City {
        final double latitude;
        final double longitude;
        final String zone;

        City(double latitude, double longitude, String zone) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.zone = zone;
        }
    }

    /**
     * Short factory so each row of the table fits on a line; it only forwards to the constructor.
     */
    private static City c(double latitude, double longitude, String zone) {
        return new City(latitude, longitude, zone);
    }

    // Several cities per zone where a zone is large, so that points near zone borders find the
    // right neighbour.
    private static final City[] CITIES = {
            // North America
            c(40.71, -74.01, "America/New_York"), c(25.76, -80.19, "America/New_York"),
            c(33.75, -84.39, "America/New_York"), c(42.36, -71.06, "America/New_York"),
            c(38.91, -77.04, "America/New_York"), c(35.23, -80.84, "America/New_York"),
            c(40.44, -79.99, "America/New_York"), c(30.33, -81.66, "America/New_York"),
            c(27.95, -82.46, "America/New_York"), c(39.96, -82.99, "America/New_York"),
            c(42.33, -83.05, "America/Detroit"), c(39.77, -86.16, "America/Indiana/Indianapolis"),
            c(38.25, -85.76, "America/Kentucky/Louisville"),
            c(43.65, -79.38, "America/Toronto"), c(45.42, -75.70, "America/Toronto"),
            c(45.50, -73.57, "America/Toronto"), c(46.81, -71.21, "America/Toronto"),
            c(41.88, -87.63, "America/Chicago"), c(29.76, -95.37, "America/Chicago"),
            c(32.78, -96.80, "America/Chicago"), c(44.98, -93.27, "America/Chicago"),
            c(29.95, -90.07, "America/Chicago"), c(39.10, -94.58, "America/Chicago"),
            c(38.63, -90.20, "America/Chicago"), c(36.16, -86.78, "America/Chicago"),
            c(35.15, -90.05, "America/Chicago"), c(29.42, -98.49, "America/Chicago"),
            c(35.47, -97.52, "America/Chicago"), c(41.26, -95.93, "America/Chicago"),
            c(43.04, -87.91, "America/Chicago"), c(46.88, -96.79, "America/Chicago"),
            c(49.90, -97.14, "America/Winnipeg"), c(50.45, -104.62, "America/Regina"),
            c(39.74, -104.99, "America/Denver"), c(40.76, -111.89, "America/Denver"),
            c(35.08, -106.65, "America/Denver"), c(31.76, -106.49, "America/Denver"),
            c(46.59, -112.04, "America/Denver"), c(43.62, -116.20, "America/Boise"),
            c(33.45, -112.07, "America/Phoenix"), c(32.22, -110.97, "America/Phoenix"),
            c(53.55, -113.49, "America/Edmonton"), c(51.05, -114.07, "America/Edmonton"),
            c(34.05, -118.24, "America/Los_Angeles"), c(37.77, -122.42, "America/Los_Angeles"),
            c(47.61, -122.33, "America/Los_Angeles"), c(45.52, -122.68, "America/Los_Angeles"),
            c(36.17, -115.14, "America/Los_Angeles"), c(32.72, -117.16, "America/Los_Angeles"),
            c(38.58, -121.49, "America/Los_Angeles"), c(40.80, -124.16, "America/Los_Angeles"),
            c(49.28, -123.12, "America/Vancouver"),
            c(61.22, -149.90, "America/Anchorage"), c(64.84, -147.72, "America/Anchorage"),
            c(21.31, -157.86, "Pacific/Honolulu"),
            c(44.65, -63.58, "America/Halifax"), c(47.56, -52.71, "America/St_Johns"),
            c(64.18, -51.72, "America/Nuuk"),
            c(19.43, -99.13, "America/Mexico_City"), c(20.67, -103.35, "America/Mexico_City"),
            c(25.69, -100.32, "America/Monterrey"), c(32.51, -117.04, "America/Tijuana"),
            c(21.16, -86.85, "America/Cancun"), c(29.07, -110.96, "America/Hermosillo"),
            c(28.63, -106.07, "America/Chihuahua"), c(23.25, -106.41, "America/Mazatlan"),
            c(14.63, -90.51, "America/Guatemala"), c(13.69, -89.22, "America/El_Salvador"),
            c(14.07, -87.19, "America/Tegucigalpa"), c(12.11, -86.24, "America/Managua"),
            c(9.93, -84.08, "America/Costa_Rica"), c(8.98, -79.52, "America/Panama"),
            c(23.11, -82.37, "America/Havana"), c(17.97, -76.79, "America/Jamaica"),
            c(18.59, -72.31, "America/Port-au-Prince"), c(18.49, -69.93, "America/Santo_Domingo"),
            c(18.47, -66.11, "America/Puerto_Rico"), c(10.65, -61.51, "America/Port_of_Spain"),
            // South America
            c(4.71, -74.07, "America/Bogota"), c(10.48, -66.90, "America/Caracas"),
            c(-12.05, -77.04, "America/Lima"), c(-2.17, -79.92, "America/Guayaquil"),
            c(-0.18, -78.47, "America/Guayaquil"), c(-16.50, -68.15, "America/La_Paz"),
            c(-33.45, -70.67, "America/Santiago"), c(-34.60, -58.38, "America/Argentina/Buenos_Aires"),
            c(-31.42, -64.18, "America/Argentina/Cordoba"), c(-34.90, -56.16, "America/Montevideo"),
            c(-25.26, -57.58, "America/Asuncion"), c(-23.55, -46.63, "America/Sao_Paulo"),
            c(-22.91, -43.17, "America/Sao_Paulo"), c(-15.79, -47.88, "America/Sao_Paulo"),
            c(-30.03, -51.23, "America/Sao_Paulo"), c(-12.97, -38.50, "America/Bahia"),
            c(-3.73, -38.53, "America/Fortaleza"), c(-8.05, -34.88, "America/Recife"),
            c(-1.46, -48.49, "America/Belem"), c(-3.12, -60.02, "America/Manaus"),
            c(-15.60, -56.10, "America/Cuiaba"), c(-8.76, -63.90, "America/Porto_Velho"),
            c(-9.97, -67.81, "America/Rio_Branco"), c(5.85, -55.20, "America/Paramaribo"),
            c(4.92, -52.31, "America/Cayenne"), c(6.80, -58.16, "America/Guyana"),
            // Europe
            c(51.51, -0.13, "Europe/London"), c(53.48, -2.24, "Europe/London"),
            c(55.95, -3.19, "Europe/London"), c(53.35, -6.26, "Europe/Dublin"),
            c(38.72, -9.14, "Europe/Lisbon"), c(41.15, -8.61, "Europe/Lisbon"),
            c(64.15, -21.94, "Atlantic/Reykjavik"), c(28.12, -15.43, "Atlantic/Canary"),
            c(37.74, -25.67, "Atlantic/Azores"),
            c(40.42, -3.70, "Europe/Madrid"), c(41.39, 2.17, "Europe/Madrid"),
            c(37.39, -5.98, "Europe/Madrid"), c(43.26, -2.93, "Europe/Madrid"),
            c(48.86, 2.35, "Europe/Paris"), c(43.30, 5.37, "Europe/Paris"),
            c(45.76, 4.84, "Europe/Paris"), c(44.84, -0.58, "Europe/Paris"),
            c(47.22, -1.55, "Europe/Paris"), c(50.85, 4.35, "Europe/Brussels"),
            c(52.37, 4.90, "Europe/Amsterdam"), c(49.61, 6.13, "Europe/Luxembourg"),
            c(52.52, 13.40, "Europe/Berlin"), c(48.14, 11.58, "Europe/Berlin"),
            c(53.55, 9.99, "Europe/Berlin"), c(50.11, 8.68, "Europe/Berlin"),
            c(50.94, 6.96, "Europe/Berlin"), c(47.38, 8.54, "Europe/Zurich"),
            c(46.20, 6.14, "Europe/Zurich"), c(48.21, 16.37, "Europe/Vienna"),
            c(41.90, 12.50, "Europe/Rome"), c(45.46, 9.19, "Europe/Rome"),
            c(40.85, 14.27, "Europe/Rome"), c(38.12, 13.36, "Europe/Rome"),
            c(35.90, 14.51, "Europe/Malta"), c(55.68, 12.57, "Europe/Copenhagen"),
            c(59.91, 10.75, "Europe/Oslo"), c(60.39, 5.32, "Europe/Oslo"),
            c(69.65, 18.96, "Europe/Oslo"), c(59.33, 18.07, "Europe/Stockholm"),
            c(57.71, 11.97, "Europe/Stockholm"), c(65.58, 22.15, "Europe/Stockholm"),
            c(60.17, 24.94, "Europe/Helsinki"), c(65.01, 25.47, "Europe/Helsinki"),
            c(59.44, 24.75, "Europe/Tallinn"), c(56.95, 24.11, "Europe/Riga"),
            c(54.69, 25.28, "Europe/Vilnius"), c(52.23, 21.01, "Europe/Warsaw"),
            c(50.06, 19.94, "Europe/Warsaw"), c(50.08, 14.44, "Europe/Prague"),
            c(48.15, 17.11, "Europe/Bratislava"), c(47.50, 19.04, "Europe/Budapest"),
            c(46.06, 14.51, "Europe/Ljubljana"), c(45.81, 15.98, "Europe/Zagreb"),
            c(44.79, 20.45, "Europe/Belgrade"), c(43.86, 18.41, "Europe/Sarajevo"),
            c(42.43, 19.26, "Europe/Podgorica"), c(41.33, 19.82, "Europe/Tirane"),
            c(41.99, 21.43, "Europe/Skopje"), c(42.70, 23.32, "Europe/Sofia"),
            c(44.43, 26.10, "Europe/Bucharest"), c(47.01, 28.86, "Europe/Chisinau"),
            c(37.98, 23.73, "Europe/Athens"), c(40.64, 22.94, "Europe/Athens"),
            c(35.17, 33.36, "Asia/Nicosia"), c(41.01, 28.98, "Europe/Istanbul"),
            c(39.93, 32.86, "Europe/Istanbul"), c(38.42, 27.14, "Europe/Istanbul"),
            c(50.45, 30.52, "Europe/Kiev"), c(46.48, 30.72, "Europe/Kiev"),
            c(49.84, 24.03, "Europe/Kiev"), c(53.90, 27.56, "Europe/Minsk"),
            c(55.76, 37.62, "Europe/Moscow"), c(59.93, 30.34, "Europe/Moscow"),
            c(56.33, 44.00, "Europe/Moscow"), c(45.04, 38.98, "Europe/Moscow"),
            c(54.71, 20.51, "Europe/Kaliningrad"), c(53.20, 50.15, "Europe/Samara"),
            c(48.71, 44.51, "Europe/Volgograd"),
            // Russia east of the Urals
            c(56.84, 60.61, "Asia/Yekaterinburg"), c(54.99, 73.37, "Asia/Omsk"),
            c(55.01, 82.93, "Asia/Novosibirsk"), c(56.01, 92.85, "Asia/Krasnoyarsk"),
            c(52.29, 104.30, "Asia/Irkutsk"), c(62.03, 129.73, "Asia/Yakutsk"),
            c(43.12, 131.89, "Asia/Vladivostok"), c(59.56, 150.80, "Asia/Magadan"),
            c(53.02, 158.65, "Asia/Kamchatka"),
            // Africa
            c(30.04, 31.24, "Africa/Cairo"), c(33.57, -7.59, "Africa/Casablanca"),
            c(36.75, 3.06, "Africa/Algiers"), c(36.81, 10.18, "Africa/Tunis"),
            c(32.89, 13.19, "Africa/Tripoli"), c(15.50, 32.56, "Africa/Khartoum"),
            c(9.03, 38.74, "Africa/Addis_Ababa"), c(-1.29, 36.82, "Africa/Nairobi"),
            c(-6.79, 39.21, "Africa/Dar_es_Salaam"), c(0.35, 32.58, "Africa/Kampala"),
            c(-1.95, 30.06, "Africa/Kigali"), c(6.52, 3.38, "Africa/Lagos"),
            c(9.08, 7.40, "Africa/Lagos"), c(5.60, -0.19, "Africa/Accra"),
            c(5.36, -4.01, "Africa/Abidjan"), c(14.72, -17.47, "Africa/Dakar"),
            c(12.64, -8.00, "Africa/Bamako"), c(13.51, 2.11, "Africa/Niamey"),
            c(12.13, 15.06, "Africa/Ndjamena"), c(4.05, 9.77, "Africa/Douala"),
            c(-4.44, 15.27, "Africa/Kinshasa"), c(-11.66, 27.48, "Africa/Lubumbashi"),
            c(-8.84, 13.23, "Africa/Luanda"), c(-15.39, 28.32, "Africa/Lusaka"),
            c(-17.83, 31.05, "Africa/Harare"), c(-25.97, 32.57, "Africa/Maputo"),
            c(-26.20, 28.05, "Africa/Johannesburg"), c(-33.92, 18.42, "Africa/Johannesburg"),
            c(-29.86, 31.02, "Africa/Johannesburg"), c(-22.56, 17.08, "Africa/Windhoek"),
            c(-24.63, 25.92, "Africa/Gaborone"), c(-18.88, 47.51, "Indian/Antananarivo"),
            c(-20.16, 57.50, "Indian/Mauritius"), c(2.05, 45.32, "Africa/Mogadishu"),
            c(11.59, 43.15, "Africa/Djibouti"),
            // Middle East and Asia
            c(31.77, 35.22, "Asia/Jerusalem"), c(32.09, 34.78, "Asia/Jerusalem"),
            c(31.95, 35.93, "Asia/Amman"), c(33.89, 35.50, "Asia/Beirut"),
            c(33.51, 36.29, "Asia/Damascus"), c(33.31, 44.36, "Asia/Baghdad"),
            c(24.71, 46.68, "Asia/Riyadh"), c(21.49, 39.19, "Asia/Riyadh"),
            c(29.38, 47.99, "Asia/Kuwait"), c(25.29, 51.53, "Asia/Qatar"),
            c(26.23, 50.59, "Asia/Bahrain"), c(25.20, 55.27, "Asia/Dubai"),
            c(23.59, 58.41, "Asia/Muscat"), c(12.79, 45.03, "Asia/Aden"),
            c(35.69, 51.39, "Asia/Tehran"), c(29.59, 52.58, "Asia/Tehran"),
            c(34.56, 69.21, "Asia/Kabul"), c(24.86, 67.01, "Asia/Karachi"),
            c(31.55, 74.34, "Asia/Karachi"), c(28.61, 77.21, "Asia/Kolkata"),
            c(19.08, 72.88, "Asia/Kolkata"), c(12.97, 77.59, "Asia/Kolkata"),
            c(13.08, 80.27, "Asia/Kolkata"), c(22.57, 88.36, "Asia/Kolkata"),
            c(6.93, 79.86, "Asia/Colombo"), c(27.72, 85.32, "Asia/Kathmandu"),
            c(23.81, 90.41, "Asia/Dhaka"), c(27.47, 89.64, "Asia/Thimphu"),
            c(16.87, 96.20, "Asia/Yangon"), c(13.76, 100.50, "Asia/Bangkok"),
            c(18.79, 98.98, "Asia/Bangkok"), c(17.98, 102.63, "Asia/Vientiane"),
            c(11.56, 104.92, "Asia/Phnom_Penh"), c(10.82, 106.63, "Asia/Ho_Chi_Minh"),
            c(21.03, 105.85, "Asia/Ho_Chi_Minh"), c(3.14, 101.69, "Asia/Kuala_Lumpur"),
            c(1.55, 110.34, "Asia/Kuching"), c(1.35, 103.82, "Asia/Singapore"),
            c(-6.21, 106.85, "Asia/Jakarta"), c(-7.25, 112.75, "Asia/Jakarta"),
            c(3.60, 98.67, "Asia/Jakarta"), c(-5.15, 119.43, "Asia/Makassar"),
            c(-8.65, 115.22, "Asia/Makassar"), c(-2.53, 140.72, "Asia/Jayapura"),
            c(14.60, 120.98, "Asia/Manila"), c(7.19, 125.46, "Asia/Manila"),
            c(31.23, 121.47, "Asia/Shanghai"), c(39.90, 116.40, "Asia/Shanghai"),
            c(23.13, 113.26, "Asia/Shanghai"), c(30.57, 104.07, "Asia/Shanghai"),
            c(45.80, 126.53, "Asia/Shanghai"), c(36.06, 103.83, "Asia/Shanghai"),
            c(29.65, 91.17, "Asia/Shanghai"), c(43.83, 87.62, "Asia/Urumqi"),
            c(22.32, 114.17, "Asia/Hong_Kong"), c(25.03, 121.57, "Asia/Taipei"),
            c(37.57, 126.98, "Asia/Seoul"), c(35.18, 129.08, "Asia/Seoul"),
            c(39.04, 125.76, "Asia/Pyongyang"), c(35.68, 139.69, "Asia/Tokyo"),
            c(34.69, 135.50, "Asia/Tokyo"), c(43.06, 141.35, "Asia/Tokyo"),
            c(33.59, 130.40, "Asia/Tokyo"), c(26.21, 127.68, "Asia/Tokyo"),
            c(47.89, 106.91, "Asia/Ulaanbaatar"), c(43.24, 76.89, "Asia/Almaty"),
            c(51.17, 71.45, "Asia/Almaty"), c(41.30, 69.24, "Asia/Tashkent"),
            c(42.87, 74.59, "Asia/Bishkek"), c(38.56, 68.79, "Asia/Dushanbe"),
            c(37.96, 58.33, "Asia/Ashgabat"), c(40.41, 49.87, "Asia/Baku"),
            c(41.72, 44.78, "Asia/Tbilisi"), c(40.18, 44.51, "Asia/Yerevan"),
            // Oceania
            c(-33.87, 151.21, "Australia/Sydney"), c(-35.28, 149.13, "Australia/Sydney"),
            c(-37.81, 144.96, "Australia/Melbourne"), c(-27.47, 153.03, "Australia/Brisbane"),
            c(-19.26, 146.82, "Australia/Brisbane"), c(-34.93, 138.60, "Australia/Adelaide"),
            c(-31.95, 115.86, "Australia/Perth"), c(-12.46, 130.84, "Australia/Darwin"),
            c(-23.70, 133.88, "Australia/Darwin"), c(-42.88, 147.33, "Australia/Hobart"),
            c(-36.85, 174.76, "Pacific/Auckland"), c(-41.29, 174.78, "Pacific/Auckland"),
            c(-43.53, 172.64, "Pacific/Auckland"), c(-18.14, 178.44, "Pacific/Fiji"),
            c(-9.44, 147.18, "Pacific/Port_Moresby"), c(13.44, 144.79, "Pacific/Guam"),
            c(-22.28, 166.46, "Pacific/Noumea"), c(-17.53, -149.57, "Pacific/Tahiti"),
            c(-13.83, -171.76, "Pacific/Apia"), c(-21.14, -175.20, "Pacific/Tongatapu"),
    };

    /**
     * Static methods only, so no instances are made.
     */
    private TimeZoneMapper() {
    }

    /**
     * @return A time zone id for TimeZone.getTimeZone.
     */
    public static String fromLocation(double latitude, double longitude) {
        // Stays null only if no distance ever beats the start value, which happens when every
        // distance is NaN, as it is for a NaN latitude or longitude.
        City nearest = null;
        // Starting at the largest double means the first finite distance always replaces it.
        double nearestDistance = Double.MAX_VALUE;
        // The scan has no early exit: every row is measured on each call, even after an exact hit
        // at distance 0, so cost grows with the table.
        for (City city : CITIES) {
            double distance = distanceKm(latitude, longitude, city.latitude, city.longitude);
            // Strict comparison: on equal distances the row that comes first in the table wins, so
            // reordering rows can change the answer for points midway between two cities of
            // different zones.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = city;
            }
        }
        // The cut-off is inclusive, so a city exactly 1500 km away still supplies the zone. When
        // nearest is still null (every distance NaN) the longitude decides instead. Changing the
        // cut-off moves which remote and island points get a city zone.
        if (nearest != null && nearestDistance <= MAX_CITY_DISTANCE_KM) {
            return nearest.zone;
        }
        // Reached for points farther than the cut-off from every row, such as mid-ocean positions.
        return nauticalZone(longitude);
    }

    /**
     * One hour per 15 degrees of longitude. The Etc zones have inverted signs: "Etc/GMT-9" is
     * nine hours ahead of UTC.
     */
    private static String nauticalZone(double longitude) {
        // Math.round rounds halves upward: longitude 7.4 gives 0, 7.5 gives 1 and −7.5 gives 0, so
        // a point exactly on a half-zone border goes to the eastern zone. −170 gives round(−11.33)
        // = −11 and thus "Etc/GMT+11". A NaN longitude rounds to 0 and so yields "Etc/GMT".
        int offset = (int) Math.round(longitude / 15.0);
        // Longitudes within ±180 already give −12 to 12 (180 / 15 = 12); the clamp only bounds
        // out-of-range input, e.g. 200 would otherwise give 13.
        offset = Math.max(-12, Math.min(12, offset));
        // A zero offset is written without a sign.
        if (offset == 0) {
            return "Etc/GMT";
        }
        // Positive offsets take "-" and negative ones "+", followed by the magnitude. Locale.US
        // keeps the digits ASCII; the formatter would otherwise use the default locale's digits,
        // which would not form a valid id.
        return String.format(Locale.US, "Etc/GMT%s%d", offset > 0 ? "-" : "+", Math.abs(offset));
    }

    /**
     * Great-circle distance (haversine).
     */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        // Differences are taken in degrees and then converted. A 359° gap across the antimeridian
        // is harmless, because only sin² of half the gap is used and sin²(179.5°) equals
        // sin²(0.5°), so 179.5 and −179.5 count as 1° apart.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // a is the haversine of the central angle between the points; the cosine factors shrink
        // longitude gaps away from the equator, so for two points at latitude 60 one degree of
        // longitude counts half as much as on the equator.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push sqrt(a) slightly above 1 for nearly antipodal points, where asin would
        // return NaN; capping at 1 gives half the circumference, 6371 × π ≈ 20015 km, instead.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
