/*
 * Keeps app-wide UI flags in one object. Five booleans are read from the default shared
 * preferences when it is built, and their setters write them back. The badge, launch and
 * gallery-selector flags live only in memory and start false. onAppStarted also raises the user's
 * session count in the given repository. Preference keys are repeated as literals in the
 * constructor and the setters, so a renamed key must change in both places or the stored value is
 * lost.
 */
package com.pelvovel.goldcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvovel.cameraplus.sdk.user.UserRepository;

/**
 * Holds app-level UI state. Some flags are persisted in the default shared preferences,
 * the others live only in memory.
 */
public class AppState {

	private SharedPreferences preferences;

	private boolean geoFeatureDotVisible;
	private boolean timeTravelDotVisible;

	private boolean showSmartSearch;
	private boolean showWatermark;

	private boolean showGIFRecordHint;

	private boolean filterBadgeHidden;

	private boolean launched;
	private boolean showGallerySelector;
	private UserRepository userRepository;

	public AppState(Context context, UserRepository userRepository) {
		this.userRepository = userRepository;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Defaults apply only when a key has never been written: the watermark and the GIF hint
		// start shown, while the dots and smart search start hidden.
		showWatermark = preferences.getBoolean("ShowWatermark", true);
		geoFeatureDotVisible = preferences.getBoolean("geoFeatureDot", false);
		timeTravelDotVisible = preferences.getBoolean("timeTravelDot", false);
		showSmartSearch = preferences.getBoolean("showSmartSearch", false);
		showGIFRecordHint = preferences.getBoolean("showGIFRecordHint", true);

	}

	public boolean isFilterBadgeHidden() {
		return filterBadgeHidden;
	}

	public boolean isGeoFeatureDotVisible() {
		return geoFeatureDotVisible;
	}

	public boolean isLaunched() {
		return launched;
	}

	public boolean isShowGallerySelector() {
		return showGallerySelector;
	}

	public boolean isShowSmartSearch() {
		return showSmartSearch;
	}

	public boolean isShowWatermark() {
		return showWatermark;
	}

	public boolean isTimeTravelDotVisible() {
		return timeTravelDotVisible;
	}
	public boolean isShowGIFRecordHint() {
		return showGIFRecordHint;
	}

	/**
	 * Only the filter badge flag is reset here; persisted flags and the launch and
	 * gallery-selector flags keep their values.
	 */
	public void onAppDestroyed() {
		this.filterBadgeHidden = false;
	}

	public void onAppStarted() {
		// Reads the count and then writes it back one higher, so a stored count of 4 becomes 5.
		int sessionCount = userRepository.getUser().getSessionCount();
		userRepository.updateSessionCount(sessionCount + 1);
	}

	public void setFilterBadgeHidden(boolean filterBadgeHidden) {
		this.filterBadgeHidden = filterBadgeHidden;
	}

	public void setGeoFeatureDotVisible(boolean geoFeatureDotVisible) {
		// Writes to preferences only when the value actually changes. apply() stores it
		// asynchronously, so the in-memory field is the value to read right afterwards.
		if (this.geoFeatureDotVisible != geoFeatureDotVisible) {
			this.geoFeatureDotVisible = geoFeatureDotVisible;
			preferences.edit().putBoolean("geoFeatureDot", geoFeatureDotVisible).apply();
		}
	}

	public void setLaunched(boolean launched) {
		this.launched = launched;
	}

	public void setShowGIFRecordHint(boolean showGIFRecordHint) {
		this.showGIFRecordHint = showGIFRecordHint;
		preferences.edit().putBoolean("showGIFRecordHint", showGIFRecordHint).apply();
	}

	public void setShowGallerySelector(boolean showGallerySelector) {
		this.showGallerySelector = showGallerySelector;
	}

	public void setShowSmartSearch(boolean showSmartSearch) {
		this.showSmartSearch = showSmartSearch;
		preferences.edit().putBoolean("showSmartSearch", showSmartSearch).apply();
	}

	public void setShowWatermark(boolean showWatermark) {
		this.showWatermark = showWatermark;
		preferences.edit().putBoolean("ShowWatermark", showWatermark).apply();
	}
	
	public void setTimeTravelDotVisible(boolean timeTravelDotVisible) {
		if (this.timeTravelDotVisible != timeTravelDotVisible) {
			this.timeTravelDotVisible = timeTravelDotVisible;
			preferences.edit().putBoolean("timeTravelDot", timeTravelDotVisible).apply();
		}
	}
}
