/*
 * One config entry: a parameter's type, code and value, all strings. Nothing here sets them, so
 * each stays null unless the object is deserialized.
 */
package com.pelvovel.cameraplus.sdk.api;

/**
 * One entry of the server's config list.
 */
public class ConfigResponseItem {

    private String paramType;
    private String paramCode;
    private String paramValue;

    public String getParamCode() {
        return paramCode;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParamValue() {
        return paramValue;
    }
}
