/*
 * Derives one app-wide connection state from how individual requests end and exposes it as
 * LiveData. Each Request records its timing and can be finished only once: the first finish call
 * decides whether it reports success, a general error or no connection, and later calls do
 * nothing. The state holder posts to LiveData only when the state actually changes.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import timber.log.Timber;

public class NetworkStatus {

  public enum ConnectionState {
    Connected,
    NoConnection,
    Error
  }

  /**
   * Starts as Connected while the LiveData holds no value, so a success as the first outcome posts
   * nothing.
   */
  private ConnectionState connectionState = ConnectionState.Connected;
  private MutableLiveData<ConnectionState> connectionStateLiveData = new MutableLiveData<>();

  public class Request {
    private NetworkStatus networkStatus;
    private boolean finished;
    private long startTime;
    private long finishTime;
    private String url;

    Request(NetworkStatus networkStatus, String url) {
      this.networkStatus = networkStatus;
      this.url = url;
      this.finished = false;
      this.startTime = System.currentTimeMillis();
    }

    private void complete() {
      finished = true;
      finishTime = System.currentTimeMillis();
    }

    /**
     * The request's own lock makes concurrent finish calls produce exactly one report.
     */
    public synchronized void finish() {
      if (!finished) {
        complete();
        networkStatus.reportSuccess(this);
      }
    }

    public synchronized void finishWithGeneralError() {
      if (!finished) {
        complete();
        networkStatus.reportGeneralError(this);
      }
    }

    public synchronized void finishWithNoConnection() {
      if (!finished) {
        complete();
        networkStatus.reportNoConnection(this);
      }
    }

    public synchronized long getMilliseconds() {
      // An unfinished request measures up to now; for example, a start at 1000 with now at 1250
      // gives 250.
      long endTime = finishTime > 0 ? finishTime : System.currentTimeMillis();
      return endTime - startTime;
    }

    public String getUrl() {
      return url;
    }

    public synchronized boolean isFinished() {
      return finished;
    }

    /**
     * Resets the start time, so time spent before the transport runs the request is left out.
     */
    public synchronized void start() {
      startTime = System.currentTimeMillis();
    }
  }

  private synchronized void reportGeneralError(Request request) {
    Timber.v("General error in %d milliseconds for %s", request.getMilliseconds(), request.getUrl());
    setState(ConnectionState.Error);
  }

  private synchronized void reportNoConnection(Request request) {
    Timber.v("No connection in %d milliseconds for %s", request.getMilliseconds(), request.getUrl());
    setState(ConnectionState.NoConnection);
  }

  private synchronized void reportSuccess(Request request) {
    Timber.v("Finished in %d milliseconds for %s", request.getMilliseconds(), request.getUrl());
    setState(ConnectionState.Connected);
  }

  /**
   * Called only from the synchronized report methods, so the compare and update happen under the
   * NetworkStatus lock. postValue delivers on the main thread and can merge rapid successive
   * changes.
   */
  private void setState(ConnectionState state) {
    if (connectionState != state) {
      connectionState = state;
      connectionStateLiveData.postValue(state);
    }
  }

  public Request createRequest(String url) {
    return new Request(this, url);
  }

  public LiveData<ConnectionState> getConnectionState() {
    return connectionStateLiveData;
  }

}
