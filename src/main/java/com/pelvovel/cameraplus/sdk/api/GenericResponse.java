/*
 * Envelope for JSON replies in which every field sits under a nested response object; items and
 * data share the payload type T, and count and total default to 0.
 */
package com.pelvovel.cameraplus.sdk.api;

class GenericResponse<T> {

  private static class Response<T> {
    String code;
    String message;
    boolean updateAvailable;
    T items;
    T data;
    int count;
    int total;
  }

  private Response<T> response = new Response<>();

  /**
   * Gson can use this private no-argument constructor, so when the JSON lacks them, code and
   * message stay empty strings rather than null.
   */
  private GenericResponse() {
    response.code = "";
    response.message = "";
  }

  GenericResponse(String code, String message) {
    response.code = code;
    response.message = message;
  }

  public String getCode() {
    return response.code;
  }

  public int getCount() {
    return response.count;
  }

  public T getData() {
    return response.data;
  }

  public T getItems() {
    return response.items;
  }

  public String getMessage() {
    return response.message;
  }

  public int getTotal() {
    return response.total;
  }

  public boolean isUpdateAvailable() {
    return response.updateAvailable;
  }

}
