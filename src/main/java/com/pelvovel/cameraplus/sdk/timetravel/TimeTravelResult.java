package com.pelvovel.cameraplus.sdk.timetravel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;

/**
 * The outcome of a TimeTravelRequest. The check-in may be present even when unsuccessful, for
 * example one without frames.
 */
public class TimeTravelResult {
    private final TimeTravelRequest request;
    private final boolean success;
    private final Checkin checkin;
    private final String message;

    public TimeTravelResult(TimeTravelRequest request, boolean success, Checkin checkin, String message) {
        this.request = request;
        this.success = success;
        this.checkin = checkin;
        this.message = message;
    }

    public TimeTravelRequest getRequest() {
        return request;
    }

    public boolean isSuccess() {
        return success;
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public String getMessage() {
        return message;
    }
}
