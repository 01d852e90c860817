/*
 * Runs checkin updates one at a time: updateCheckin reuses a similar earlier request or queues a
 * new one on a single-thread executor, and runRequest takes a one-permit semaphore that only
 * finishRequest gives back. Each chain may reverse-geocode a set location and ensure a session (an
 * advertising-id lookup, then register or refresh). It then asks CheckinRepository for the checkin
 * and completes the request with it or with null. Callbacks from the geocoder and the repositories
 * trigger each next step.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import timber.log.Timber;

/**
 * Controller to handle user checkins.
 */
public class CheckinController {

  /**
   * Set on the first pass through ensureAdId and never cleared, so later passes go straight to
   * register or refresh.
   */
  private boolean adIdChecked;
  /**
   * Last request for a located and for an unlocated position, kept apart so updateCheckin only
   * matches a call against a request of its own kind.
   */
  private CheckinRequest lastLocationRequest;
  private CheckinRequest lastNoLocationRequest;
  private boolean locationCheckedIn;
  private long firstRequestTimeMillis;
  /**
   * Consecutive failed checkin updates; finishRequest resets it to zero.
   */
  private int failedAttempts;

  private AppInfo appInfo;
  private CheckinRepository checkinRepository;
  private Context context;
  private EventReporter eventReporter;
  private ReverseGeocoder reverseGeocoder;
  /**
   * One permit, taken in runRequest and released only in finishRequest. The executor thread
   * therefore blocks until the previous chain finishes, even though that chain continues in
   * callbacks.
   */
  private Semaphore requestSemaphore;
  private Executor executor;
  private UserRepository userRepository;
  private TimeController timeController;

  /**
   * Creates a CheckinController.
   * @param checkinRepository CheckinRepository
   * @param userRepository UserRepository
   * @param reverseGeocoder ReverseGeocoder
   * @param appInfo AppInfo
   * @param context Context
   * @param timeController TimeController
   * @param eventReporter EventReporter
   */
  public CheckinController(
      CheckinRepository checkinRepository,
      UserRepository userRepository,
      ReverseGeocoder reverseGeocoder,
      AppInfo appInfo,
      Context context,
      TimeController timeController,
      EventReporter eventReporter) {
    this.checkinRepository = checkinRepository;
    this.userRepository = userRepository;
    this.reverseGeocoder = reverseGeocoder;
    this.appInfo = appInfo;
    this.context = context;
    this.timeController = timeController;
    this.eventReporter = eventReporter;
    requestSemaphore = new Semaphore(1);
    executor = Executors.newSingleThreadExecutor();
  }

  /**
   * Clears the failure count and completes the request (null means failure). It then frees the
   * permit for the next queued request and sets locationCheckedIn once a checkin with a set
   * location arrives.
   */
  private void finishRequest(CheckinRequest request, Checkin checkin) {
    failedAttempts = 0;
    request.complete(checkin);
    requestSemaphore.release();

    if (!locationCheckedIn
        && checkin != null
        && checkin.getGeoLocation() != null
        && checkin.getGeoLocation().isLocationSet()) {
      locationCheckedIn = true;
    }
  }

  /**
   * A failed refresh deletes the stored user and re-enters ensureSession rather than ending the
   * request.
   */
  private void onRefreshTokenResult(CheckinRequest request, Resource<User> resource) {
    if (resource.getStatus() == Resource.Status.SUCCESS) {
      Timber.d("Session id is now %s", resource.getData().getSessionId());
      sendCheckinUpdate(request);
    } else {
      userRepository.deleteUser();
      ensureSession(request);
    }
  }

  private void onRegisterResult(CheckinRequest request, Resource<User> resource) {
    if (resource.getStatus() == Resource.Status.SUCCESS) {
      Timber.d("Session id is now %s", resource.getData().getSessionId());
      sendCheckinUpdate(request);
    } else {
      finishRequest(request, null);
    }
  }

  /**
   * location is the request's own GeoLocation, so the copied address, city, state and country go
   * along with the later register, refresh and update calls. Without location info it continues
   * unchanged.
   */
  private void onReverseGeocodeResult(
      GeoLocation location, CheckinRequest request, Resource<GeoLocation> resource) {
    if (resource.getData().isLocationInfoSet()) {
      location.setAddress(resource.getData().getAddress());
      location.setCity(resource.getData().getCity());
      location.setState(resource.getData().getState());
      location.setCountry(resource.getData().getCountry());
    }
    ensureSession(request);
  }

  /**
   * While failedAttempts stays below 3, a failure deletes the user and restarts at ensureSession:
   * failures 1 and 2 retry, and the third finishes with null. On success the location goes to the
   * time controller first.
   */
  private void onCheckinUpdated(
      GeoLocation location, CheckinRequest request, Resource<Checkin> resource) {
    Checkin checkin = null;
    if (resource.getStatus() == Resource.Status.SUCCESS) {
      timeController.updateLocation(location);
      checkin = resource.getData();
    } else {
      failedAttempts++;
      if (failedAttempts < 3) {
        userRepository.deleteUser();
        ensureSession(request);
        return;
      }
    }
    finishRequest(request, checkin);
  }

  /**
   * A set location is geocoded first. Otherwise a missing session id leads to ensureSession, and
   * an existing one to checkSessionAndLocation.
   */
  private void runRequest(GeoLocation location, CheckinRequest request) {
    requestSemaphore.acquireUninterruptibly();
    Timber.v(
        "Running checkin request with location (%f, %f)",
        location.getLatitude(), location.getLongitude());

    if (location.isLocationSet()) {
      resolveLocation(request);
    } else if (userRepository.getUser().getSessionId() == null) {
      ensureSession(request);
    } else {
      checkSessionAndLocation(request);
    }
  }

  /**
   * adIdChecked is set first so that the ensureSession or checkSessionAndLocation called next
   * takes its network branch instead of coming back here. getAdvertisingIdInfo blocks, so this
   * must not run on the main thread; a failed lookup is only logged.
   */
  private void ensureAdId(User user, CheckinRequest request) {
    adIdChecked = true;
    if (appInfo.getAdId() == null) {
      try {
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        appInfo.setAdId(adInfo.getId());
      } catch (Exception e) {
        Timber.e(e);
      }
      if (user.getSessionId() == null) {
        ensureSession(request);
        return;
      }
    } else if (user.getSessionId() == null) {
      ensureSession(request);
      return;
    }
    checkSessionAndLocation(request);
  }

  /**
   * An expired session, or one the user says needs the new location, is refreshed once the
   * advertising-id check is done. Otherwise the checkin is sent with the current session.
   */
  private void checkSessionAndLocation(CheckinRequest request) {
    GeoLocation location = request.getGeoLocation();
    User user = userRepository.getUser();
    if (user.isSessionExpired() || user.shouldUpdateLocation(location)) {
      if (adIdChecked) {
        userRepository.refreshToken(
            location, resource -> onRefreshTokenResult(request, resource));
      } else {
        ensureAdId(user, request);
      }
    } else {
      sendCheckinUpdate(request);
    }
  }

  /**
   * Without a session id the user is registered with the request's location, after the
   * advertising-id check; with one, the session is checked instead.
   */
  private void ensureSession(CheckinRequest request) {
    GeoLocation location = request.getGeoLocation();
    User user = userRepository.getUser();

    if (user.getSessionId() == null) {
      if (adIdChecked) {
        userRepository.registerUser(
            location, resource -> onRegisterResult(request, resource));
      } else {
        ensureAdId(user, request);
      }
    } else {
      checkSessionAndLocation(request);
    }
  }

  /**
   * Skips the lookup when the location already has address info.
   */
  private void resolveLocation(CheckinRequest request) {
    GeoLocation location = request.getGeoLocation();
    if (location.isLocationSet() && !location.isLocationInfoSet()) {
      reverseGeocoder.reverseGeocode(
          location, resource -> onReverseGeocodeResult(location, request, resource));
    } else {
      ensureSession(request);
    }
  }

  private void sendCheckinUpdate(CheckinRequest request) {
    GeoLocation location = request.getGeoLocation();
    User user = userRepository.getUser();

    checkinRepository.updateCheckin(
        user.getSessionId(),
        location,
        resource -> onCheckinUpdated(location, request, resource));
  }

  /**
   * Gets the checkin LiveData.
   *
   * @return checkin LiveData
   */
  public LiveData<Checkin> getCheckin() {
    return checkinRepository.getCheckinLiveData();
  }

  /**
   * Updates the checkin corresponding to the given location.
   *
   * @param geoLocation GeoLocation
   * @return CheckinRequest
   */
  public synchronized CheckinRequest updateCheckin(@NonNull GeoLocation geoLocation) {
    Timber.v(
        "Update checkin called with location (%f, %f)",
        geoLocation.getLatitude(), geoLocation.getLongitude());

    long timeMillis = System.currentTimeMillis();
    if (firstRequestTimeMillis == 0) {
      firstRequestTimeMillis = timeMillis;
    }

    CheckinRequest request = null;

    if (geoLocation.isLocationSet()) {
      if (lastLocationRequest != null
          && lastLocationRequest.isSimilarRequest(geoLocation, timeMillis)) {
        request = lastLocationRequest;
      }
    } else {
      if (lastNoLocationRequest != null
          && lastNoLocationRequest.isSimilarRequest(geoLocation, timeMillis)) {
        request = lastNoLocationRequest;
      }
    }

    // A similar request that already completed without a checkin is replaced, so a failed chain is
    // retried on the next call. A pending request, or one holding a checkin, is returned as is.
    if (request == null
        || (request.isComplete() && request.getCheckin().getValue() == null)) {
      request = new CheckinRequest(geoLocation, timeMillis);
      if (geoLocation.isLocationSet()) {
        lastLocationRequest = request;
      } else {
        lastNoLocationRequest = request;
      }

      CheckinRequest finalRequest = request;
      // Queued, so this synchronized method returns at once while the chain runs on the executor
      // thread.
      executor.execute(() -> runRequest(geoLocation, finalRequest));
    } else {
      Timber.v(
          "Cached checkin found for location (%f, %f)",
          geoLocation.getLatitude(), geoLocation.getLongitude());
    }

    return request;
  }
}
