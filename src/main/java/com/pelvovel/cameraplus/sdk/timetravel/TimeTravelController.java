/*
 * Turns place-and-time lookups into check-in list requests and hands each outcome to the
 * TimeTravelRequest that asked for it. createRequest reuses the current request or a cached match;
 * otherwise it issues a new id. runRequest then waits for a usable user session, retrying every
 * second, reverse-geocodes the location if needed, and fetches check-ins. The current request's
 * date decides whether a dated or an undated check-in query is sent. setCurrentCheckin fills the
 * current request from an external check-in.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import android.util.LruCache;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.CheckinListRequest;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.MethodDelayer;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeTravelController {

    /**
     * Starts at 0; the constructor gives id 0 to the current request, so the first request created
     * later gets id 1.
     */
    private long nextRequestId;
    private CameraPlusClient client;
    private UserRepository userRepository;
    private ReverseGeocoder reverseGeocoder;
    private CheckinController checkinController;
    private TimeTravelRequest currentRequest;
    private LruCache<Long, TimeTravelRequest> requestCache;

    public TimeTravelController(CameraPlusClient client,
                                UserRepository userRepository,
                                ReverseGeocoder reverseGeocoder,
                                CheckinController checkinController) {
        this.client = client;
        this.userRepository = userRepository;
        this.reverseGeocoder = reverseGeocoder;
        this.checkinController = checkinController;
        currentRequest = new TimeTravelRequest(nextRequestId, new SpaceTimeLocation());
        // Acquired at once so runRequest on the current request is a no-op; its result comes only
        // through setCurrentCheckin.
        currentRequest.tryAcquire();
        nextRequestId += 1;
        // Keeps up to 15 requests keyed by id, evicting the least recently used, so createRequest
        // only finds recent matches.
        requestCache = new LruCache<>(15);
    }

    private void deliverCheckinResultWithPreviousDate(
            TimeTravelRequest request,
            TimeTravelRequest previousRequest, Resource<Checkin> data) {
        // Used for undated queries: the check-in gets the current request's date, read when the
        // response arrives rather than when the query was sent.
        completeRequest(data, request, previousRequest.getDate());
    }

    private void deliverCheckinResult(TimeTravelRequest request, Resource<Checkin> data) {
        completeRequest(data, request, request.getDate());
    }

    /**
     * A failed reverse geocode does not stop the request; check-ins are still fetched with the
     * unresolved location.
     */
    private void onLocationResolved(TimeTravelRequest request, User user, Resource<GeoLocation> data) {
        if (data.getStatus() == Resource.Status.SUCCESS) {
            request.updateGeoLocation(data.getData());
        }
        fetchCheckins(user, request);
    }

    private void retryRequest(TimeTravelRequest request) {
        // Needed because runRequest only proceeds when tryAcquire finds the flag clear; without it
        // the retry would do nothing.
        request.release();
        runRequest(request);
    }

    /**
     * A result is posted every time, even on failure, where the checkin may be null. It counts as
     * a success only if the status is SUCCESS, the checkin is non-null and its frame info list
     * holds at least one entry. The location and date are written onto the checkin before posting.
     */
    private void completeRequest(Resource<Checkin> data, TimeTravelRequest request, Date date) {
        boolean success = false;
        if (data.getStatus() == Resource.Status.SUCCESS && data.getData() != null) {
            data.getData().setGeoLocation(request.getGeoLocation());
            data.getData().setDate(date);
            success = data.getData().getGlobalFrameInfoList() != null
                    && data.getData().getGlobalFrameInfoList().size() > 0;
        }
        request.postResult(new TimeTravelResult(request, success, data.getData(), data.getMessage()));
    }

    private void fetchCheckins(User user, TimeTravelRequest request) {
        TimeTravelRequest previousRequest = currentRequest;
        // without a date, with a date before 1548979200000L or with a date within two hours of
        // the current request's date, the check-ins are requested without a date
        boolean shouldNullifyDate = request.getDate() == null
                || request.getDate().getTime() < 1548979200000L // 1st Feb 2019, 00:00 UTC.
                || (previousRequest.getDate() != null
                && Math.abs(previousRequest.getDate().getTime() - request.getDate().getTime()) < 7_200_000); // 2 hrs.
        if (shouldNullifyDate) {
            client.processRequest(
                    new CheckinListRequest(user.getSessionId(), request.getGeoLocation()),
                    result -> deliverCheckinResultWithPreviousDate(request, previousRequest, result));
        } else { // date needs to be present in the request
            client.processRequest(
                    new CheckinListRequest(user.getSessionId(), request.getGeoLocation(), request.getDate()),
                    result -> deliverCheckinResult(request, result));
        }
    }

    /**
     * Returns the current request itself when within 100 distance units and two hours of it.
     * Otherwise it scans a snapshot of the cache. A cached successful match is returned as is. A
     * cached match that has not succeeded is replaced by a fresh object under the same id, with
     * new LiveData and a clear in-flight flag, so it can run again. With no match a new id is
     * used. Example: nextRequestId 3 and no match gives id 3, then the counter becomes 4.
     */
    public TimeTravelRequest createRequest(@NonNull SpaceTimeLocation spaceTimeLocation) {
        if (currentRequest.isSameRequest(spaceTimeLocation)) {
            return currentRequest;
        }
        TimeTravelRequest request = null;
        long id = nextRequestId;
        for (TimeTravelRequest existing : requestCache.snapshot().values()) {
            if (existing.isSameRequest(spaceTimeLocation)) {
                id = existing.getId();
                request = existing;
                break;
            }
        }
        if (request == null) {
            request = new TimeTravelRequest(id, spaceTimeLocation);
            nextRequestId += 1;
        } else if (!request.isSuccess()) {
            // The id is reused, so nextRequestId is not advanced and put overwrites the old cache
            // entry.
            request = new TimeTravelRequest(id, spaceTimeLocation);
        }
        requestCache.put(request.getId(), request);
        return request;
    }

    /**
     * Does nothing if the request is already in flight. Requests are only released by
     * retryRequest, so a request that has already run ignores later calls; createRequest supplies
     * a fresh object when a failed one must run again.
     */
    public void runRequest(@NonNull TimeTravelRequest request) {
        if (!request.tryAcquire()) {
            User user = userRepository.getUser();
            if (user.getSessionId() != null && !user.isSessionExpired()) {
                if (request.getGeoLocation().isLocationSet() && !request.getGeoLocation().isLocationInfoSet()) {
                    reverseGeocoder.reverseGeocode(
                            request.getGeoLocation(),
                            data -> onLocationResolved(request, user, data));
                } else {
                    fetchCheckins(user, request);
                }
            } else {
                // While waiting on an expired session, a completed current request triggers a
                // check-in update for its location before the retry is scheduled.
                if (user.isSessionExpired() && currentRequest.isComplete()) {
                    checkinController.updateCheckin(currentRequest.getGeoLocation());
                }
                // session is not ready, retry the request after a second
                MethodDelayer.run(() -> retryRequest(request), 1, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The checkin must be non-null; its location and date overwrite the current request's before
     * the result is posted, so later date comparisons in fetchCheckins use this date.
     */
    public void setCurrentCheckin(boolean success, Checkin checkin, String message) {
        currentRequest.updateGeoLocation(checkin.getGeoLocation());
        currentRequest.setDate(checkin.getDate());
        currentRequest.postResult(new TimeTravelResult(currentRequest, success, checkin, message));
    }

}
