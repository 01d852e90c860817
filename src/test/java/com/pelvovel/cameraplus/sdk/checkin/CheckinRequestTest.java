/*
 * Robolectric tests of CheckinRequest in two parts. isSimilarRequest decides whether an existing
 * request can answer a new one: both must have coordinates within about 100 m of each other, or
 * both must lack them, and the new time must fall within ten minutes of the creation time.
 * complete sets the result and the completion flag, but both become visible only once the main
 * looper runs, and a null result still completes the request.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** When CheckinController may reuse a check-in request, and how a request completes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckinRequestTest {
    /**
     * Creation time in milliseconds; the checks below shift it by whole minutes.
     */
    private static final long T0 = 1_700_000_000_000L;
    private static final long MINUTE = 60_000L;

    /**
     * Location with both coordinates set; a bare new GeoLocation() stands for a request without
     * coordinates.
     */
    private static GeoLocation at(double lat, double lng) {
        GeoLocation location = new GeoLocation();
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void similarWithin100MetresAnd10Minutes() {
        CheckinRequest request = new CheckinRequest(at(59.9139, 10.7522), T0);

        // 0.0008° of latitude is about 89 m, 0.001° about 111 m.
        assertTrue(request.isSimilarRequest(at(59.9147, 10.7522), T0 + 10 * MINUTE));
        // 0.001° north, about 111 m, fails even at the creation instant.
        assertFalse(request.isSimilarRequest(at(59.9149, 10.7522), T0));
        // Same place but one millisecond past ten minutes fails, while exactly ten minutes passed
        // above, so the window's end is inclusive.
        assertFalse(request.isSimilarRequest(at(59.9139, 10.7522), T0 + 10 * MINUTE + 1));
        assertFalse(request.isSimilarRequest(new GeoLocation(), T0));
    }

    @Test
    public void requestsWithoutLocationMatchOnTimeAlone() {
        CheckinRequest request = new CheckinRequest(new GeoLocation(), T0);

        // Five minutes before creation still matches, so earlier times count as well as later
        // ones.
        assertTrue(request.isSimilarRequest(new GeoLocation(), T0 - 5 * MINUTE));
        assertFalse(request.isSimilarRequest(new GeoLocation(), T0 + 11 * MINUTE));
        // Coordinates on only one side break the match even at the same time.
        assertFalse(request.isSimilarRequest(at(1, 1), T0));
    }

    @Test
    public void completionShowsTogetherWithTheValueOnTheMainThread() throws Exception {
        CheckinRequest request = new CheckinRequest(new GeoLocation(), T0);
        Checkin checkin = new Checkin();
        List<Boolean> completeWhenDelivered = new ArrayList<>();
        // The observer records isComplete at each delivery, to show the flag was already set when
        // the value arrived.
        request.getCheckin().observeForever(value -> completeWhenDelivered.add(request.isComplete()));

        // complete runs off the main thread; join makes sure it has returned before the checks.
        Thread worker = new Thread(() -> request.complete(checkin));
        worker.start();
        worker.join();

        // Not yet: a retry check on another thread must not see "complete" with no value.
        assertFalse(request.isComplete());
        assertNull(request.getCheckin().getValue());

        // Draining the main looper delivers the value, and only then is completion reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request.isComplete());
        assertSame(checkin, request.getCheckin().getValue());
        assertEquals(Collections.singletonList(true), completeWhenDelivered);
    }

    @Test
    public void failedRequestCompletesWithNull() {
        CheckinRequest request = new CheckinRequest(new GeoLocation(), T0);
        List<Checkin> delivered = new ArrayList<>();
        request.getCheckin().observeForever(delivered::add);

        // A null result stands for a failed check-in and is delivered like any value.
        request.complete(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(request.isComplete());
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }
}
