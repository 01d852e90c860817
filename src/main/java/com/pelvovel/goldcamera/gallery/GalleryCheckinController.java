/*
 * Keeps the gallery's check-in display in line with two sources: a live check-in for a device
 * location from CheckinController, and a time-travel check-in built from the photo's EXIF place
 * and date through TimeTravelController. The view model's time-travel flag, mirrored in
 * timeTravelEnabled, chooses which of the two is pushed to the view. Each request's LiveData is
 * observed forever. Time-travel answers count only for pendingTimeTravelRequest, while check-ins
 * from an older request are still shown until latestCheckinRequest is complete. Loading timers and
 * the alert monitor are updated alongside each change.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.Observer;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeZoneMapper;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelResult;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class GalleryCheckinController
{
	private CheckinController checkinController;
	private TimeTravelController timeTravelController;
	private GalleryCheckinViewModel viewModel;
	private LoadingStatus loadingStatus;
	private AlertMonitor alertMonitor;

	private boolean checkinReceived;
	private Checkin currentCheckin;
	private String timeTravelCity;

	private boolean timeTravelEnabled;
	private Checkin timeTravelCheckin;
	private SpaceTimeLocation photoSpaceTime;
	private TimeTravelRequest pendingTimeTravelRequest;
	private CheckinRequest latestCheckinRequest;

	/**
	 * Starts a check-in right away with a freshly built GeoLocation; updateLocation later replaces
	 * the request once a set location arrives.
	 */
	public GalleryCheckinController(CameraPlusPlatform platform, GalleryCheckinViewModel viewModel, LoadingStatus loadingStatus, AlertMonitor alertMonitor)
	{
		checkinController = platform.getCheckinController();
		timeTravelController = platform.getTimeTravelController();
		this.viewModel = viewModel;
		this.loadingStatus = loadingStatus;
		this.alertMonitor = alertMonitor;

		viewModel.setUseTimeTravel(platform.getAppConfig().isTimeTravelDefaultEnabled());
		if (!timeTravelEnabled)
		{
			loadingStatus.startLoadingTimer("First checkin");
		}
		CheckinRequest request = checkinController.updateCheckin(new GeoLocation());
		latestCheckinRequest = request;
		// An anonymous class, not a lambda, so the observer can pass itself to onCheckinChanged,
		// which removes it once its request completes.
		Observer<Checkin> checkinObserver = new Observer<Checkin>()
		{
			@Override
			public void onChanged(@Nullable Checkin checkin)
			{
				onCheckinChanged(checkin, request, this);
			}
		};
		request.getCheckin().observeForever(checkinObserver);

		viewModel.shouldUseTimeTravel().observeForever((timeTravelEnabled) -> onTimeTravelToggled(loadingStatus, viewModel, alertMonitor, timeTravelEnabled));
	}

	/**
	 * Turning time travel on shows the cached time-travel check-in, or else clears the view and
	 * shows placeholders under a 12-second timer. Turning it off shows currentCheckin: the
	 * three-argument update, with the latest request's incompleteness as its third argument, is
	 * used once a location is set, and the two-argument form is used before then.
	 */
	private void onTimeTravelToggled(LoadingStatus loadingStatus, GalleryCheckinViewModel viewModel, AlertMonitor alertMonitor, Boolean timeTravelEnabled)
	{
		this.timeTravelEnabled = timeTravelEnabled;
		if (timeTravelEnabled)
		{
			if (timeTravelCheckin != null)
			{
				loadingStatus.finishLoadingTimer();
				viewModel.updateCheckin(timeTravelCheckin, false, false);
			}
			else
			{
				loadingStatus.startLoadingTimer("Time travel checkin", 12000);
				viewModel.clearCheckin();
				viewModel.showPlaceholders();
			}
		}
		else
		{
			//show real checkin
			if (!latestCheckinRequest.isComplete() && !latestCheckinRequest.getGeoLocation().isLocationSet())
			{
				loadingStatus.startLoadingTimer("First checkin");
			}
			if (latestCheckinRequest.getGeoLocation().isLocationSet())
			{
				viewModel.updateCheckin(this.currentCheckin, false, !latestCheckinRequest.isComplete());
			}
			else
			{
				viewModel.updateCheckin(this.currentCheckin, false);
			}
		}
		alertMonitor.setTimeTravelOn(timeTravelEnabled);
		alertMonitor.updateAlertBoxIfNeeded();
	}

	/**
	 * Answers for any request but the pending one are ignored, since runTimeTravelCheckin keeps
	 * observing every request it starts. A failed result ends the timer but leaves
	 * timeTravelCheckin null.
	 */
	private void onTimeTravelResult(TimeTravelRequest request, TimeTravelResult result)
	{
		if (result != null && pendingTimeTravelRequest == request)
		{
			if (timeTravelEnabled)
			{
				loadingStatus.finishLoadingTimer();
			}
			if (result.isSuccess())
			{
				timeTravelCheckin = result.getCheckin();
				if (timeTravelEnabled)
				{
					viewModel.updateCheckin(timeTravelCheckin, false, false);
				}
			}
		}
	}

	/**
	 * Republishes the photo info and adopts the city resolved for the pending request.
	 */
	private void onTimeTravelLocation(TimeTravelRequest request, GeoLocation geoLocation)
	{
		if (pendingTimeTravelRequest == request)
		{
			viewModel.setPhotoInfo(photoSpaceTime);
			this.timeTravelCity = geoLocation.getCity();
		}
	}

	/**
	 * Null whenever time travel is off.
	 */
	public String getCity()
	{
		return timeTravelEnabled ? timeTravelCity : null;
	}

	public SpaceTimeLocation getSpaceTimeLocation()
	{
		return timeTravelEnabled ? photoSpaceTime : null;
	}

	/**
	 * True only when time travel is on and the view model is not hiding the toggle.
	 */
	public boolean isShowingTimeTravel()
	{
		return timeTravelEnabled && !viewModel.shouldHideToggle().getValue();
	}

	public boolean isUsingTimeTravelCheckin()
	{
		return isShowingTimeTravel() && currentCheckin != timeTravelCheckin;
	}

	/**
	 * Location comes from EXIF coordinates, with city, state and country from the metadata
	 * serialized in the user comment, and falls back to the gallery record's coordinates. A photo
	 * without a real date gets the EXIF DateTime, or the current time when that tag is absent; on
	 * a parse error the date is left as it was. Nothing happens if the photo or its EXIF can't be
	 * read.
	 */
	public void runTimeTravelCheckin(ImageAlbumsUtils.GalleryPhoto imageUri)
	{
		if (imageUri != null)
		{
			// Without a file path, EXIF is read through the album helper; with a path, a read
			// failure is logged and leaves exifInterface null.
			ExifInterface exifInterface = null;
			if (imageUri.getRealPath() == null)
			{
				exifInterface = ImageAlbumsUtils.getInstance().getExifInterface(imageUri);
			}
			else
			{
				try
				{
					exifInterface = new ExifInterface(imageUri.getRealPath());
				}
				catch (Exception e)
				{
					Timber.e(e);
				}
			}

			if (exifInterface != null)
			{
				GeoLocation geoLocation = new GeoLocation();
				double[] latLong = exifInterface.getLatLong();
				if (latLong != null && latLong.length >= 2)
				{
					geoLocation.setLatitude(latLong[0]);
					geoLocation.setLongitude(latLong[1]);
					String comment = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
					ExifMetadata metadata = ExifMetadata.deserialize(comment);
					if (metadata != null)
					{
						geoLocation.setCity(metadata.getCity());
						geoLocation.setState(metadata.getState());
						geoLocation.setCountry(metadata.getCountry());
					}
				}

				if (!geoLocation.isLocationSet())
				{
					geoLocation.setLatitude(imageUri.getLatitude());
					geoLocation.setLongitude(imageUri.getLongitude());
				}

				if (!imageUri.isRealDateAvailable())
				{
					String dateTaken = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
					if (dateTaken != null)
					{
						// EXIF DateTime uses colons in the date part as well, so this pattern is
						// needed, parsed in a fixed US locale.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
						try
						{
							imageUri.setDateTaken(dateFormat.parse(dateTaken));
						}
						catch (ParseException e)
						{
							Timber.e(e);
						}
					}
					else
					{
						imageUri.setDateTaken(new Date());
					}
				}

				// The time zone is derived from the coordinates only when a location is set;
				// otherwise it is null.
				photoSpaceTime = geoLocation.isLocationSet() ? new SpaceTimeLocation(
						geoLocation, imageUri.getDateTaken(),
						TimeZone.getTimeZone(TimeZoneMapper.fromLocation(geoLocation.getLatitude(), geoLocation.getLongitude()))) :
						new SpaceTimeLocation(geoLocation, imageUri.getDateTaken(), null);

				viewModel.setPhotoInfo(photoSpaceTime);
				this.timeTravelCity = geoLocation.getCity();
				// Cleared so the toggle can't show an older photo's result; the next accepted
				// result sets it.
				this.timeTravelCheckin = null;

				if (timeTravelEnabled)
				{
					loadingStatus.startLoadingTimer(String.format(Locale.US, "Time travel checkin for (%f, %f) at %s", geoLocation.getLatitude(), geoLocation.getLongitude(), photoSpaceTime.getDate()), 12000);
					viewModel.clearCheckin();
				}
				final TimeTravelRequest request = timeTravelController.createRequest(photoSpaceTime);
				if (!request.isComplete())
				{
					viewModel.showPlaceholders();
				}
				pendingTimeTravelRequest = request;
				// From here photoSpaceTime holds the request's own value, which
				// onTimeTravelLocation republishes.
				photoSpaceTime = request.getSpaceTimeLocation();
				request.getResult().observeForever((result) -> onTimeTravelResult(request, result));
				request.getGeoLocationLiveData().observeForever((location) -> onTimeTravelLocation(request, location));

				timeTravelController.runRequest(request);

				alertMonitor.setNoExifLocation(!geoLocation.isLocationSet());
				alertMonitor.setTimeTravelOn(timeTravelEnabled);
				alertMonitor.updateAlertBoxIfNeeded();
			}
		}
	}

	/**
	 * Null or unset locations are ignored. If the controller returns the request already held as
	 * latest, nothing else happens and no second observer is added. A new request becomes latest,
	 * shows placeholders when time travel is off, and is observed the same way as in the
	 * constructor.
	 */
	public void updateLocation(GeoLocation geoLocation)
	{
		if (geoLocation != null && geoLocation.isLocationSet())
		{
			CheckinRequest request = checkinController.updateCheckin(geoLocation);
			if (latestCheckinRequest != request)
			{
				latestCheckinRequest = request;
				if (!timeTravelEnabled)
				{
					viewModel.showPlaceholders();
				}
				Observer<Checkin> checkinObserver = new Observer<Checkin>()
				{
					@Override
					public void onChanged(@Nullable Checkin checkin)
					{
						onCheckinChanged(checkin, request, this);
					}
				};
				request.getCheckin().observeForever(checkinObserver);
			}
		}
	}

	/**
	 * The observer detaches once its request completes. A check-in from an older request is still
	 * accepted while the latest is incomplete, so the view has data meanwhile; once the latest
	 * completes, only its own check-ins update currentCheckin. The loading timer ends on any
	 * non-null check-in while time travel is off, even one from an older request.
	 */
	private void onCheckinChanged(Checkin checkin, CheckinRequest request, Observer<Checkin> observer)
	{
		if (request.isComplete())
		{
			request.getCheckin().removeObserver(observer);
		}
		if (checkin != null)
		{
			if (!timeTravelEnabled)
			{
				loadingStatus.finishLoadingTimer();
			}
			if (request == latestCheckinRequest || !latestCheckinRequest.isComplete())
			{
				currentCheckin = checkin;
				if (!checkinReceived)
				{
					checkinReceived = true;
				}
				if (!timeTravelEnabled)
				{
					if (request.getGeoLocation().isLocationSet())
					{
						viewModel.updateCheckin(checkin, false, false);
					}
					else
					{
						viewModel.updateCheckin(checkin, false);
					}
				}
			}
		}
	}
}
