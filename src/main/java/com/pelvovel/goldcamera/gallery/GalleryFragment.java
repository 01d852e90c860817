/*
 * Builds the gallery screen. onCreateView inflates the layout and caches its bars and buttons,
 * which other code reaches through the public getters. onActivityCreated wires an audio-tag
 * controller and binds an activity-scoped GalleryViewModel to bar, badge and dot visibility and to
 * the current photo. When the app state reports launched mode, the top bar is rearranged and the
 * settings button opens a popup of legal, permission and feedback actions. A send-logs button acts
 * only after five rapid taps, and onPause and onStop forward lifecycle events to the audio-tag
 * controller.
 */
package com.pelvovel.goldcamera.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.audiotag.AudioTagController;
import com.pelvovel.goldcamera.common.FragmentPermissionRequester;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.io.File;
import java.util.Locale;

import timber.log.Timber;

public class GalleryFragment extends Fragment {

	private ViewGroup filterButtonContainer;
	private ImageButton backButton;
	private ImageButton albumButton;
	private ImageButton moreButton;
	private ImageButton filterButton;
	private TextView badgeTextView;
	private ImageButton shareButton;
	private ImageButton editButton;
	private ImageButton deleteButton;
	private View topBar;
	private View bottomBar;
	private ViewPager photoViewPager;
	private ImageButton audioTagButton;
	private Group launchGroup;
	private ImageButton launchMoreButton;
	private ImageButton settingsButton;
	private TextView filterTextView;
	private TextView titleTextView;

	/**
	 * Time in milliseconds of the previous send-logs tap, and the count of taps each within 2
	 * seconds of the one before; both start at zero.
	 */
	private long lastTapTime;
	private int tapCount;

	private View rootView;
	/**
	 * Configuration orientation, read once in onActivityCreated; it chooses vertical slide
	 * animations in portrait and horizontal ones otherwise.
	 */
	private int orientation;

	private ImageView timeTravelFeatureDot;

	private AudioTagViewController audioTagViewController;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The audio-tag view controller needs rootView, so this must run after onCreateView has
		// inflated it.
		AudioTagRecorder audioTagRecorder = new AudioTagRecorder();
		AudioTagRepository audioTagRepository = new AudioTagRepository(getActivity());
		AudioTagController audioTagController = new AudioTagController(audioTagRecorder, audioTagRepository, GoldCamera.getInstance().getVideoEncoder());
		audioTagViewController = new AudioTagViewController(rootView, new AndroidPermissionChecker(getActivity()), new FragmentPermissionRequester(this), audioTagController);

		orientation = getActivity().getResources().getConfiguration().orientation;

		GalleryViewModel viewModel = ViewModelProviders.of(getActivity()).get(GalleryViewModel.class);
		// Clears badge visibility in the shared view model before its observer is attached.
		viewModel.setBadgeVisible(false);
		viewModel.areBarsVisible().observe(getViewLifecycleOwner(), this::onBarsVisibilityChanged);
		viewModel.isBadgeVisible().observe(getViewLifecycleOwner(), this::onBadgeVisibilityChanged);
		viewModel.getBadgeCount().observe(getViewLifecycleOwner(), this::onBadgeCountChanged);
		viewModel.isTimeTravelFeatureDotVisible().observe(getViewLifecycleOwner(), this::onTimeTravelDotChanged);
		// Each photo reported by the view model is handed to the audio-tag view controller.
		viewModel.getGalleryPhoto().observe(getViewLifecycleOwner(), audioTagViewController::updatePhoto);
		audioTagViewController.onActivityCreated(getActivity(), getViewLifecycleOwner());
		// Launched mode hides the album and more buttons, shows the launch group with its settings
		// button and turns the back arrow into a right chevron, resetting its rotation to zero in
		// landscape. The gallery-selector flag also relabels the title and filter and swaps the
		// filter icon.
		if (GoldCamera.getInstance().getAppState().isLaunched()) {
			albumButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
			launchGroup.setVisibility(View.VISIBLE);
			filterTextView.setText(R.string.all_stickers);
			settingsButton.setOnClickListener(this::onSettingsClicked);

			backButton.setImageResource(R.drawable.ic_chevron_right_white_24dp);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				backButton.setRotation(0);
			}

			if (GoldCamera.getInstance().getAppState().isShowGallerySelector()) {
				titleTextView.setText(R.string.all_timetravel);
				filterTextView.setText(R.string.all_timetravel);
				filterButton.setImageResource(R.drawable.ic_time_travel);
			}
		}
	}

	@Nullable
    @Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.gallery, container, false);
		filterButtonContainer = rootView.findViewById(R.id.filterButtonContainer);
		backButton = rootView.findViewById(R.id.backButton);
		albumButton = rootView.findViewById(R.id.albumButton);
		moreButton = rootView.findViewById(R.id.moreButton);
		filterButton = rootView.findViewById(R.id.filterButton);
		badgeTextView = rootView.findViewById(R.id.badgeTextView);
		shareButton = rootView.findViewById(R.id.shareButton);
		editButton = rootView.findViewById(R.id.editButton);
		deleteButton = rootView.findViewById(R.id.deleteButton);
		topBar = rootView.findViewById(R.id.topBar);
		bottomBar = rootView.findViewById(R.id.bottomBar);
		photoViewPager = rootView.findViewById(R.id.photoViewPager);
		Button btnSendLogs = rootView.findViewById(R.id.sendLogsButton);
		timeTravelFeatureDot = rootView.findViewById(R.id.timeTravelFeatureDot);
		audioTagButton = rootView.findViewById(R.id.audioTagButton);
		launchGroup = rootView.findViewById(R.id.group_gallery_launch);
		launchMoreButton = rootView.findViewById(R.id.imagebutton_gallery_launchmore);
		settingsButton = rootView.findViewById(R.id.imagebutton_gallery_settings);
		filterTextView = rootView.findViewById(R.id.textview_gallery_filter);
		titleTextView = rootView.findViewById(R.id.textview_gallery_title);

		btnSendLogs.setOnClickListener(this::onSendLogsClicked);

		return rootView;
	}

	/**
	 * These accessors return null until onCreateView has run.
	 */
	public ImageButton getAlbumButton() {
		return albumButton;
	}

	public ImageButton getAudioTagButton() {
		return audioTagButton;
	}

	public ImageButton getBackButton() {
		return backButton;
	}

	public TextView getBadgeTextView() {
		return badgeTextView;
	}

	public View getBottomBar() {
		return bottomBar;
	}

	public ImageButton getDeleteButton() {
		return deleteButton;
	}

	public ImageButton getEditButton() {
		return editButton;
	}

	public ImageButton getFilterButton() {
		return filterButton;
	}

	public ViewGroup getFilterButtonContainer() {
		return filterButtonContainer;
	}

	public ImageButton getLaunchMoreButton() {
		return launchMoreButton;
	}

	public ImageButton getMoreButton() {
		return moreButton;
	}

	public ViewPager getPhotoViewPager() {
		return photoViewPager;
	}

	public ImageButton getShareButton() {
		return shareButton;
	}

	public View getTopBar() {
		return topBar;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Covers a pause or stop that arrives before onActivityCreated has created the controller.
		if (audioTagViewController != null) {
			audioTagViewController.stopAudioTag();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first entry is examined, and the length checks cover the empty arrays a
		// cancelled request returns. A granted RECORD_AUDIO lets the controller continue with the
		// URI from getCurrentImageUri.
		if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			audioTagViewController.onAudioPermissionGranted(getActivity(), ImageAlbumsUtils.getInstance().getCurrentImageUri());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (audioTagViewController != null) {
			audioTagViewController.onActivityStopped(requireActivity());
		}
	}

	private void hideBars() {
		// Only a bar that is currently VISIBLE is animated out. It ends INVISIBLE rather than
		// GONE, so it keeps its layout space and showBars, which looks for INVISIBLE, can bring it
		// back. The slide still plays after the visibility change because a parent keeps drawing a
		// child while it has an animation.
		if (topBar.getVisibility() == View.VISIBLE) {
			int anim = orientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.slide_out_up : R.anim.slide_out_left;
			Animation slideOut = AnimationUtils.loadAnimation(getActivity(), anim);
			topBar.startAnimation(slideOut);
			topBar.setVisibility(View.INVISIBLE);
		}
		if (bottomBar.getVisibility() == View.VISIBLE) {
			int anim = orientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_down : R.anim.slide_out_right;
			Animation slideOut = AnimationUtils.loadAnimation(getActivity(), anim);
			bottomBar.startAnimation(slideOut);
			bottomBar.setVisibility(View.INVISIBLE);
		}
	}

	private void onBadgeCountChanged(Integer count) {
		// A null count leaves the previous text in place.
		if (count != null) {
			badgeTextView.setText(count.toString());
		}
	}

	private void onBadgeVisibilityChanged(Boolean isVisible) {
		if (isVisible != null && isVisible) {
			badgeTextView.setVisibility(View.VISIBLE);
		} else {
			badgeTextView.setVisibility(View.GONE);
		}
	}

	private void onBarsVisibilityChanged(Boolean areVisible) {
		if (areVisible != null && areVisible) {
			showBars();
		} else {
			hideBars();
		}
	}

	private void onTimeTravelDotChanged(Boolean show) {
		if (show != null && show) {
			timeTravelFeatureDot.setVisibility(View.VISIBLE);
		} else {
			timeTravelFeatureDot.setVisibility(View.GONE);
		}
	}

	private void onSettingsClicked(View view) {
		showSettingsPopup();
	}

	private void onSendLogsClicked(View view) {
		onLogsTapped();
	}

	private void sendLogsByEmail(File destination) {
		// A null file means there are no logs. The toast is posted to the UI thread so this branch
		// works from whatever thread invokes the callback.
		if (destination != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The FileProvider content URI needs the read grant so the chosen mail client can open
			// the attachment. The authority must match this package's provider declared with the
			// .fileprovider suffix, and the rfc822 type steers the chooser toward mail apps.
			sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@app.example"});
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Logs");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "open attachment to see logs");
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", destination));
			startActivityForResult(Intent.createChooser(sendIntent, "Choose an Email client :"), 1);
		} else {
			getActivity().runOnUiThread(this::showNoLogsToast);
		}
	}

	private void showNoLogsToast() {
		Toast.makeText(getContext(), "No logs available.", Toast.LENGTH_SHORT).show();
	}

	private void openAppPermissionSettings(View view) {
		// Opens the system details page for this package, where the user can change granted
		// permissions.
		Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		settingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
		startActivity(settingsIntent);
	}

	private void openFeedback(FragmentActivity activity, View anchor) {
		startActivity(new Intent(activity, FeedbackActivity.class));
	}

	private void openPrivacyPolicy(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/privacypolicy.html"));
		startActivity(browserIntent);
	}

	private void openTermsOfUse(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/termsofuse.html"));
		startActivity(browserIntent);
	}

	private void onLogsTapped() {
		long currentTime = System.currentTimeMillis();
		// The window is measured between consecutive taps, not from the first one. Taps at 0, 500,
		// 1000, 1500 and 2000 ms count 1 to 5 and fetch the logs on the fifth, while any gap of
		// 2000 ms or more restarts at 1. The first tap counts 1 because lastTapTime starts at 0.
		// More quick taps push the count past 5, so another fetch needs a 2-second pause first.
		if (currentTime - lastTapTime >= 2000) {
			// Reset after 2 seconds
			tapCount = 1;
		} else {
			tapCount++;

			if (tapCount == 5) {
				// The platform delivers the log file to sendLogsByEmail, and the current check-in
				// value is passed along.
				GoldCamera.getInstance().getPlatform().getLogFile(this::sendLogsByEmail, (Checkin) GoldCamera.getInstance().getPlatform().getCheckinController().getCheckin().getValue());
			}
		}
		lastTapTime = currentTime;
	}

	private void showSettingsPopup() {
		FragmentActivity activity = getActivity();


		// A detached fragment has no activity, and then nothing happens.
		if (activity != null) {
			if (GoldCamera.getInstance().getAppState().isLaunched()) {
				View popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_settings, null);

				// These fallbacks remain if a lookup throws; the error is logged, and if both
				// lookups fail the label reads "v. 0, 0".
				String appVersion = "0";
				int deviceId = 0;
				try {
					appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					deviceId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
				} catch (Exception e) {
					Timber.e(e);
				}
				((TextView) popupView.findViewById(R.id.textview_settings_version)).setText(String.format(Locale.US, "v. %s, %d", appVersion, deviceId));

				popupView.findViewById(R.id.button_settings_privacy).setOnClickListener(this::openPrivacyPolicy);
				popupView.findViewById(R.id.button_settings_terms).setOnClickListener(this::openTermsOfUse);
				popupView.findViewById(R.id.button_settings_permissions).setOnClickListener(this::openAppPermissionSettings);
				popupView.findViewById(R.id.button_settings_feedback).setOnClickListener(view -> openFeedback(activity, view));

				// The final true makes the popup focusable, so it takes input focus while it is
				// shown below the settings button.
				PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popup.showAsDropDown(settingsButton);
			} else {
				// Outside launched mode, the button opens the privacy policy screen directly, and
				// overridePendingTransition(0, 0) suppresses the switch animation.
				Intent intent = new Intent(activity, ActivityPrivacyPolicy.class);
				startActivity(intent);
				activity.overridePendingTransition(0, 0);
			}
		}
	}

	private void showBars() {
		// Mirrors hideBars: only INVISIBLE bars slide back in, so a bar set GONE elsewhere stays
		// hidden.
		if (topBar.getVisibility() == View.INVISIBLE) {
			int anim = orientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.slide_in_down : R.anim.slide_in_left;
			Animation slideIn = AnimationUtils.loadAnimation(getActivity(), anim);
			topBar.startAnimation(slideIn);
			topBar.setVisibility(View.VISIBLE);
		}
		if (bottomBar.getVisibility() == View.INVISIBLE) {
			int anim = orientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_up : R.anim.slide_in_right;
			Animation slideIn = AnimationUtils.loadAnimation(getActivity(), anim);
			bottomBar.startAnimation(slideIn);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}
}
