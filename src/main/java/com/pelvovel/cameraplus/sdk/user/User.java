package com.pelvovel.cameraplus.sdk.user;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The registered user of this install: ids issued by the server, the current session and where it
 * was last checked in.
 */
public class User {
    /**
     * Format of lastUsedAt as stored and sent to the server; the same date format as the API's
     * JSON.
     */
    public static final DateFormat DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * A session is refreshed after this long. The refresh hands out a new session id, which
     * starts the clock again.
     */
    private static final long SESSION_DURATION_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * A location this far from the one the session was opened with is reported with a token
     * refresh; the same distance under which check-in requests are reused.
     */
    private static final float LOCATION_UPDATE_DISTANCE_METERS = 100;

    private int id;
    private int deviceId;
    private int appId;
    private int sessionCount;
    private String sessionId;
    private boolean firstTime;
    private boolean acceptPermissionTerms;
    private GeoLocation geoLocation = new GeoLocation();
    private Date lastUsedAt;
    /**
     * When this process got the current session id. A stored id counts from app start.
     */
    private long sessionStartMillis;

    public int getAppId() {
        return appId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public int getId() {
        return id;
    }

    /**
     * @return lastUsedAt formatted with DATE_FORMATTER, or null when it is not set.
     */
    public String getLastUsedAtString() {
        if (lastUsedAt == null) {
            return null;
        }
        synchronized (DATE_FORMATTER) {
            return DATE_FORMATTER.format(lastUsedAt);
        }
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean hasAcceptPermissionTerms() {
        return acceptPermissionTerms;
    }

    /**
     * True without a session, or once the session is older than the session duration.
     */
    public boolean isSessionExpired() {
        return sessionId == null
                || System.currentTimeMillis() - sessionStartMillis > SESSION_DURATION_MILLIS;
    }

    public void setAcceptPermissionTerms(boolean acceptPermissionTerms) {
        this.acceptPermissionTerms = acceptPermissionTerms;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @param lastUsedAt A date in DATE_FORMATTER's format, or null to clear it.
     * @throws ParseException When the text is not in that format.
     */
    public void setLastUsedAt(String lastUsedAt) throws ParseException {
        if (lastUsedAt == null) {
            this.lastUsedAt = null;
            return;
        }
        synchronized (DATE_FORMATTER) {
            this.lastUsedAt = DATE_FORMATTER.parse(lastUsedAt);
        }
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    /**
     * Setting the id it already has (the DAO writes it back with every update) keeps the session's
     * age.
     */
    public void setSessionId(String sessionId) {
        if (sessionId == null || !sessionId.equals(this.sessionId)) {
            sessionStartMillis = System.currentTimeMillis();
        }
        this.sessionId = sessionId;
    }

    /**
     * True when the location is known and the session has none yet, or one more than 100 m away.
     */
    public boolean shouldUpdateLocation(GeoLocation location) {
        if (location == null || !location.isLocationSet()) {
            return false;
        }
        if (geoLocation == null || !geoLocation.isLocationSet()) {
            return true;
        }
        return location.getLocation().distanceTo(geoLocation.getLocation()) > LOCATION_UPDATE_DISTANCE_METERS;
    }
}
