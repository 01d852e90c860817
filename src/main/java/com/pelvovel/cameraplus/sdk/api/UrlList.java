/*
 * Builds the endpoint and asset URLs the client uses from format templates. API endpoints are the
 * base URL followed by a path. Asset paths under BLOBS, retailers and files are signed instead, by
 * either the CloudFront client or the AWS URL generator. The base URL can be replaced at runtime
 * through setBaseUrl, which changes only the templates that start with the base URL.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;

import java.util.Locale;

class UrlList {
    private static final String CONFIG = "%s/app/config/list?apikey=%s&client=android";
    private static final String REGISTER_USER = "%s/user/register";
    private static final String REFRESH_TOKEN = "%s/user/token/refresh";
    private static final String CHECKIN_LIST = "%s/v4/checkin/list";
    private static final String REVERSE_GEOCODE = "%s/google/geocode/reverse?apikey=%s&q=%f,%f";
    private static final String TIME_TRAVEL_CHECKIN_LIST = "%s/timetravel/checkin/list";
    private static final String SESSION_EVENT = "%s/events/session/save";
    private static final String POST_EVENT = "%s/events/post/save";
    private static final String CREATE_POST = "%s/v3/post/create";
    private static final String SEARCH_QUERY = "%s/aws/cloudsearch/query?q=%s";
    private static final String SEARCH_SUGGESTION = "%s/aws/cloudsearch/suggest?q=%s";
    private static final String FRAME_PROPERTIES = "%s/gc/sys/objblob/frame/%d/tb_props";
    /**
     * The blob ID fills the folder and the frame ID the file prefix; blob abc and frame 7 give
     * BLOBS/abc/7_tb_props.
     */
    private static final String FRAME_PROPERTIES_AWS = "BLOBS/%s/%s_tb_props";
    private static final String FILTER_IMAGE = "%s/gc/sys/objblob/frame/%d/bi";
    private static final String FILTER_IMAGE_AWS = "BLOBS/%s/%s_bi";
    private static final String STICKER_IMAGE = "%s/gc/sys/objblob/frame/%d/sticker";
    private static final String STICKER_IMAGE_AWS = "BLOBS/%s/%s_sticker";
    /**
     * Filled with brand, retailer and frame IDs in that order; 3, 12 and 45 give
     * retailers/3/12/frames/45_tb.png.
     */
    private static final String FRAME_IMAGE = "retailers/%d/%d/frames/%d_tb.png";
    private static final String AR_SCENE = "retailers/%d/%d/frames/%d_scene_info.json";
    private static final String AR_ASSET = "retailers/%d/%d/frames/%d_%s";
    private static final String AR_THUMBNAIL = "retailers/%d/%d/frames/%d_thumb.png";
    private static final String FONT_FILE = "files/fonts/%s.ttf";

    /**
     * Prefix for every API template; it can be replaced through setBaseUrl.
     */
    private String baseUrl;
    private AwsUrlGenerator awsUrlGenerator;
    private CloudFrontClient cloudFrontClient;

    UrlList(String endPoint, AwsUrlGenerator urlGenerator, CloudFrontClient cloudFrontClient) {
        this.baseUrl = endPoint;
        this.awsUrlGenerator = urlGenerator;
        this.cloudFrontClient = cloudFrontClient;
    }

    String getConfigUrl(String apiKey) {
        return String.format(CONFIG, baseUrl, apiKey);
    }

    String getUserRegistrationUrl() {
        return String.format(REGISTER_USER, baseUrl);
    }

    String getRefreshTokenUrl() {
        return String.format(REFRESH_TOKEN, baseUrl);
    }

    String getCheckinListUrl() {
        return String.format(CHECKIN_LIST, baseUrl);
    }

    String getReverseGeocodeUrl(String apiKey, double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, and %f
        // prints six decimals: 40.5 and -3.25 become q=40.500000,-3.250000.
        return String.format(Locale.US, REVERSE_GEOCODE, baseUrl, apiKey, latitude, longitude);
    }

    String getTimeTravelCheckinList() {
        return String.format(TIME_TRAVEL_CHECKIN_LIST, baseUrl);
    }

    String getSessionEventUrl() {
        return String.format(SESSION_EVENT, baseUrl);
    }

    String getPostEventUrl() {
        return String.format(POST_EVENT, baseUrl);
    }

    String getCreatePostUrl() {
        return String.format(CREATE_POST, baseUrl);
    }

    String getSearchQueryUrl(String keyword) {
        // The keyword is inserted after q= exactly as passed, so any escaping must already be
        // applied by the caller.
        return String.format(SEARCH_QUERY, baseUrl, keyword);
    }

    String getSearchSuggestionUrl(String keyword) {
        return String.format(Locale.US, SEARCH_SUGGESTION, baseUrl, keyword);
    }

    String getFilterImageUrl(String blobId, int frameId, boolean isAwsRequestOnly) {
        // A blob ID selects the signed BLOBS path, and without one the API URL with the frame ID
        // is used; here the flag alone picks the signer, and its return value, null included, is
        // the result.
        if (blobId != null) {
            String path = String.format(FILTER_IMAGE_AWS, blobId, frameId);
            return isAwsRequestOnly ? awsUrlGenerator.generatePresignedURL(path) : cloudFrontClient.generatePresignedUrl(path);
        } else {
            return String.format(Locale.US, FILTER_IMAGE, baseUrl, frameId);
        }
    }

    String getStickerImageUrl(String blobId, int frameId, boolean awsRequestOnly) {
        if (blobId != null) {
            String path = String.format(STICKER_IMAGE_AWS, blobId, frameId);
            return awsRequestOnly ? awsUrlGenerator.generatePresignedURL(path) : cloudFrontClient.generatePresignedUrl(path);
        } else {
            return String.format(Locale.US, STICKER_IMAGE, baseUrl, frameId);
        }
    }

    String getFramePropertiesUrl(String blobId, int frameId, boolean awsRequestOnly) {
        if (blobId != null) {
            String path = String.format(FRAME_PROPERTIES_AWS, blobId, frameId);
            // Same choice as the filter image method with the condition written the other way
            // round: false picks CloudFront and true picks the AWS generator.
            return !awsRequestOnly ? cloudFrontClient.generatePresignedUrl(path) : awsUrlGenerator.generatePresignedURL(path);
        } else {
            return String.format(Locale.US, FRAME_PROPERTIES, baseUrl, frameId);
        }
    }

    String getFrameImageUrl(int brandId, int retailerId, int frameId, boolean awsRequestOnly) {
        String path = String.format(Locale.US, FRAME_IMAGE, brandId, retailerId, frameId);
        // CloudFront is tried first unless AWS only is requested; if it returns null, the AWS
        // generator signs the path, so a CloudFront failure still yields a URL.
        String url = null;
        if (!awsRequestOnly) {
            url = cloudFrontClient.generatePresignedUrl(path);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    /**
     * Uses the same CloudFront-then-AWS fallback as getFrameImageUrl, applied to the scene JSON
     * path.
     */
    String getARSceneUrl(int brandId, int retailerId, int frameId, boolean awsRequestOnly) {
        String path = String.format(Locale.US, AR_SCENE, brandId, retailerId, frameId);
        String url = null;
        if (!awsRequestOnly) {
            url = cloudFrontClient.generatePresignedUrl(path);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    String getArAssetUrl(int brandId, int retailerId, int frameId, String assetName, boolean awsRequestOnly) {
        // The asset name follows the frame ID and an underscore; frame 45 with name model.glb
        // gives 45_model.glb.
        String path = String.format(Locale.US, AR_ASSET, brandId, retailerId, frameId, assetName);
        String url = null;
        if (!awsRequestOnly) {
            url = cloudFrontClient.generatePresignedUrl(path);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    String getArThumbnailUrl(int brandId, int retailerId, int frameId, boolean awsRequestOnly) {
        String path = String.format(Locale.US, AR_THUMBNAIL, brandId, retailerId, frameId);
        String url = null;
        if (!awsRequestOnly) {
            url = cloudFrontClient.generatePresignedUrl(path);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    String getFontFileUrl(String fontName, boolean awsRequestOnly) {
        // The font name becomes files/fonts/<name>.ttf, which then goes through the same
        // CloudFront-then-AWS fallback.
        String path = String.format(FONT_FILE, fontName);
        String url = null;
        if (!awsRequestOnly) {
            url = cloudFrontClient.generatePresignedUrl(path);
        }
        if (url == null) {
            url = awsUrlGenerator.generatePresignedURL(path);
        }

        return url;
    }

    /**
     * Only URLs built after this call see the new value, and signed asset paths never use it.
     */
    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
