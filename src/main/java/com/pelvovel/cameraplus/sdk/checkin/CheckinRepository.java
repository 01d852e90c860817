/*
 * Holds the latest checkin and fetches new ones. updateCheckin sends a CheckinListRequest through
 * the API client. A 200 reply first clears old caches against the new data and then stores it,
 * while any other code reports an error that carries the previous checkin. The stored checkin is
 * exposed directly and through LiveData for observers.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.CheckinListRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;
import java.util.List;

/**
 * Repository to handle checkins.
 */
public class CheckinRepository {

  private CameraPlusClient cameraPlusClient;
  private CacheRepository cacheRepository;
  /**
   * Latest stored checkin; it starts as an empty Checkin and only storeCheckin replaces it.
   */
  private Checkin checkin;
  private MutableLiveData<Checkin> checkinLiveData;

  /**
   * Creates a CheckinRepository.
   * @param cameraPlusClient CameraPlusClient
   * @param cacheRepository CacheRepository
   */
  public CheckinRepository(
      CameraPlusClient cameraPlusClient, CacheRepository cacheRepository) {
    this.cameraPlusClient = cameraPlusClient;
    this.cacheRepository = cacheRepository;

    // setValue must run on the main thread, so the repository has to be built there. The name is
    // set after setValue, but on the same object, so observers still see it.
    checkin = new Checkin();
    checkinLiveData = new MutableLiveData<>();
    checkinLiveData.setValue(checkin);

    checkin.setAroundMeName("Around Me");
  }

  /**
   * Gets the checkin.
   *
   * @return checkin
   */
  public Checkin getCheckin() {
    return checkin;
  }

  /**
   * Gets the checkin LiveData.
   *
   * @return checkin LiveData
   */
  public LiveData<Checkin> getCheckinLiveData() {
    return checkinLiveData;
  }

  private void onCheckinResponse(
      GeoLocation geoLocation,
      Resource.Listener<Checkin> checkinListener,
      Resource<Checkin> response) {
    // The code is compared as a string, so only an exact "200" counts as success.
    if (response.getCode().equals("200")) {
      cacheRepository.removeAllOldCaches(
          response.getData(),
          frameHashes -> storeCheckin(response, geoLocation, checkinListener, frameHashes));
    } else {
      // The error carries the previously stored checkin as its data.
      checkinListener.onUpdate(
          Resource.createError(response.getCode(), response.getMessage(), checkin));
    }
  }

  private void storeCheckin(
      Resource<Checkin> response,
      GeoLocation geoLocation,
      Resource.Listener<Checkin> checkinListener,
      List<String> frameHashes) {
    // The date is stamped with the local time of storage and the location with the one requested,
    // overwriting whatever the server data held in those fields.
    Checkin checkin = response.getData();
    checkin.setDate(new Date());
    checkin.setGeoLocation(geoLocation);
    this.checkin = checkin;

    // The listener is told first; postValue may be called off the main thread and delivers to
    // observers later.
    checkinListener.onUpdate(Resource.createSuccess(checkin, response.getCode()));
    checkinLiveData.postValue(checkin);
  }

  /**
   * Updates the checkin corresponding to the given location.
   *
   * @param sessionId String
   * @param geoLocation GeoLocation
   * @param checkinListener Resource.Listener
   */
  public void updateCheckin(
      String sessionId,
      GeoLocation geoLocation,
      Resource.Listener<Checkin> checkinListener) {
    cameraPlusClient.processRequest(
        new CheckinListRequest(sessionId, geoLocation),
        response -> onCheckinResponse(geoLocation, checkinListener, response));
  }

}
