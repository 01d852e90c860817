/*
 * Runs the share sheet for one gallery item. A panel slides in and out as the activity-scoped
 * ShareDialogViewModel's visible flag changes, and a button click picks a Sharer for the item. A
 * share then walks a chain of steps that moves between a single-thread executor and the main
 * thread through dialogView.post: an optional watermarked JPEG copy, an audio tag lookup, an
 * optional mp4 conversion with progress in the modal, and finally performShare. The sharer field
 * carries the choice through that chain, and pause, resume and activity results are forwarded to
 * it.
 */
package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRecorder;
import com.pelvovel.cameraplus.sdk.audiotag.AudioTagRepository;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.audiotag.AudioTagController;
import com.pelvovel.goldcamera.common.ProgressModalFragment;
import com.pelvovel.goldcamera.common.ProgressModalViewModel;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.watermark.WatermarkMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ShareDialogFragment extends Fragment {

	/**
	 * onShareButtonClicked compares the clicked view with these fields by identity to choose the
	 * sharer.
	 */
	private TextView facebookButton;
	private TextView twitterButton;
	private TextView instagramButton;
	private TextView snapchatButton;
	private TextView emailButton;
	private TextView messageButton;
	private TextView moreButton;
	/**
	 * Besides being the panel root, this view's post method moves work from the executor and
	 * conversion callbacks back onto the main thread.
	 */
	private View dialogView;
	/**
	 * Holds the ProgressModalFragment. It is shown only while an audio tag conversion runs and
	 * hidden again once a share starts.
	 */
	private View progressContainer;

	private ProgressModalViewModel progressViewModel;
	private ShareDialogViewModel shareViewModel;
	private AppState appState;
	/**
	 * A new one is created in each onCreateView and shut down in onDestroyView, so it lives only
	 * as long as the view.
	 */
	private Executor executor;

	private AudioTagController audioTagController;
	/**
	 * Set on each click. performShare reads it when the async chain ends, so it uses whichever
	 * sharer the latest click stored.
	 */
	private Sharer sharer;

	private void showShareView(){
		// The visibility check means a repeated true from the LiveData, such as the value replayed
		// to a new observer, does not replay the slide-in animation.
		if(dialogView.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
			dialogView.startAnimation(animation);
			dialogView.setVisibility(View.VISIBLE);
		}
	}

	private void hideShareView(){
		if(dialogView.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
			dialogView.startAnimation(animation);
			dialogView.setVisibility(View.GONE);
		}

	}

	private void showProgress(){
		progressContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the executor thread, because it builds and compresses a full bitmap. Videos skip the
	 * watermark and go straight to the audio tag lookup.
	 */
	private void prepareWatermarkedPhoto(){
		if(shareViewModel.getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
			Bitmap bitmap = WatermarkMerger.addWatermark(shareViewModel.getRealPath(), getResources());
			// Anything already in the temp directory is deleted first, including mp4 files left by
			// earlier conversions, so each watermark run keeps only its own copy.
			File path = new File(getContext().getFilesDir().getPath() + "/temp");
			if (!path.exists()) {
				path.mkdirs();
			} else {
				File[] files = path.listFiles();
				for (File f : files) {
					Timber.d(f.getPath());
					f.delete();
				}
			}
			File file = new File(path, String.format("%s.jpg", StringUtils.createRandomString(12)));
			FileOutputStream stream;
			// If writing the JPEG throws, the error is logged, the user is told and the sheet is
			// hidden without starting a share.
			try {
				stream = new FileOutputStream(file);
				// compress returns false instead of throwing. Turning that into an IOException
				// sends both kinds of failure down the same catch path.
				boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.close();
				if (!written)
					throw new IOException("JPEG compression failed");
				// The authority must match the FileProvider the app declares, or getUriForFile
				// cannot map the file to a content URI.
				String authority = getContext().getPackageName() + ".fileprovider";
				Uri uri = FileProvider.getUriForFile(getContext(), authority, file);
				// The share continues on the main thread with the content URI and the plain path
				// of the watermarked copy.
				dialogView.post(() -> shareImageFile(uri, file));
			} catch (IOException e) {
				Timber.e(e);
				dialogView.post(() -> {
					Toast.makeText(dialogView.getContext(), "Could not prepare the photo for sharing", Toast.LENGTH_SHORT).show();
					shareViewModel.hide();
				});
			}
		}else{
			dialogView.post(() -> shareOriginalVideo());
		}
	}

	private void shareOriginalPhoto(){
		// Passing nulls makes performShare fall back to the item's content URI later.
		fetchAudioTag(null, null);
	}

	private void shareImageFile(Uri fileUri, File file){
		fetchAudioTag(fileUri.toString(), file.getPath());
	}

	private void shareOriginalVideo(){
		fetchAudioTag(null, null);
	}


	private void fetchAudioTag(String fileUrl, String filePath){
		// The controller calls back with an audio file, or with null when the item has no tag. The
		// URL and path are passed through unchanged to the next step.
		audioTagController.getAudioTag(shareViewModel.getGalleryPhoto(), file -> this.convertAndShare(filePath, fileUrl, file));
	}

	private void convertAndShare(String filePath, String fileUrl, File audioFile){
		if(audioFile != null) {
			// The conversion source is the watermarked copy when one was written, otherwise the
			// item's real path.
			File videoFile = filePath == null ? new File(shareViewModel.getRealPath()):  new File(filePath);
			File path = new File(getContext().getFilesDir().getPath() + "/temp");
			if (!path.exists()) {
				path.mkdirs();
			}
			// The directory is created if needed but not cleared here, so converted files stay
			// until the next watermark run.
			File outputFile = new File(path, String.format("%s.mp4", StringUtils.createRandomString(6)));
			// Progress is reset before the modal appears, so it does not show the value left over
			// from a previous conversion.
			progressViewModel.setProgress(0f);
			dialogView.post(() -> showProgress());
			audioTagController.convertToVideo(outputFile, audioFile, videoFile, (f)-> this.onConversionProgress(outputFile, fileUrl, filePath, f));
		}
		else{
			// With no audio tag, the file is shared as it is, without conversion.
			dialogView.post(() -> shareDirectly(fileUrl, filePath));
		}
	}

	private void shareDirectly(String fileUrl, String filePath){
		performShare(fileUrl, filePath, false);
	}

	/**
	 * This is the fallback after a failed conversion: the unconverted file is shared and the
	 * progress modal is hidden.
	 */
	private void shareUnconverted(String fileUrl, String filePath){
		performShare(fileUrl, filePath, false);
		progressContainer.setVisibility(View.GONE);
	}

	private void onVideoConverted(File videoToShare){
		String authority = getContext().getPackageName() + ".fileprovider";
		Uri uri = FileProvider.getUriForFile(getContext(), authority, videoToShare);
		// isConverted is true, so performShare uses shareVideo even when the gallery item is a
		// photo.
		this.performShare(uri.toString(), videoToShare.getPath(), true);
		progressContainer.setVisibility(View.GONE);
	}

	/**
	 * A null progress value is ignored. A negative value means conversion failed, values in [0,1)
	 * move the progress bar, and 1 or more means done. For example, 0.4 sets the bar, 1.0 shares
	 * the mp4, and -1 shares the unconverted file.
	 */
	private void onConversionProgress(File videoToBeShared, String fileUrl, String filePath, Float progress){
		if(progress != null) {
			if (progress >= 0) {
				if (progress >= 1) {
					dialogView.post(() -> this.onVideoConverted(videoToBeShared));
				} else
					progressViewModel.setProgress(progress);
			}
			else
				dialogView.post(() -> this.shareUnconverted(fileUrl, filePath));
		}
	}


	private void onVisibilityChanged(Boolean visible){
		// A null value counts as hidden.
		if(visible != null && visible)
			showShareView();
		else
			hideShareView();
	}

	private void onShareButtonClicked(View view){
		// Clicks are ignored until the view model holds an item with both URIs. For videos,
		// getFileUri returns the real path, not a URI.
		if(shareViewModel.getFileUri() != null && shareViewModel.getContentUri() != null){
			sharer = null;
			if(view == facebookButton)
				sharer = new FacebookSharer();
			else if(view == twitterButton && shareViewModel.getAppName() != null)
				sharer = new TwitterSharer("", "#"+shareViewModel.getAppName());
			else if(view == instagramButton)
				sharer = new InstagramSharer();
			else if(view == snapchatButton )
				sharer = new SnapchatSharer();
			else if(view == emailButton)
				sharer = new EmailSharer();
			else if(view == messageButton )
				sharer = new TextSharer();
			else if(view == moreButton)
				sharer = new MoreSharer();
			if(sharer != null)
				startShare();
		}
	}

	private void startShare(){
		// The watermark setting is read at click time. Without a watermark, photos and videos both
		// go straight to the audio tag lookup on the main thread.
		if(appState.isShowWatermark())
			executor.execute(() -> prepareWatermarkedPhoto());
		else{
			dialogView.post(()-> shareOriginalPhoto());
		}
	}

	private void performShare(String fileUrl, String filePath, boolean isConverted){
		// The sheet is hidden before the sharer starts any activity.
		shareViewModel.hide();
		Activity activity = getActivity();
		fileUrl = fileUrl != null ? fileUrl : shareViewModel.getContentUri();
		// Videos, and photos converted to mp4, use shareVideo, which receives no file path. Photos
		// that were not converted use share with the URL and path.
		LiveData<ShareResult> shareResult = shareViewModel.getMediaType() != ImageAlbumsUtils.MediaType.PHOTO || isConverted ? sharer.shareVideo(activity, fileUrl) :
				sharer.share(activity, fileUrl, filePath);
		// The observer is bound to the fragment's own lifecycle, so a result that arrives after
		// the fragment is destroyed is dropped. A result with neither a dialog nor a toast shows
		// nothing.
		shareResult.observe(this, result -> {
			if (result != null) {
				if (result.getDialogViewModel() != null)
					QuickDialog.show(result.getDialogViewModel(), activity);

				if (result.getToastViewModel() != null)
					Toast.makeText(activity, result.getToastViewModel().getMessage(), result.getToastViewModel().getDuration()).show();
			}
		});
	}



	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Activity scope lets whatever calls show() on this view model drive this fragment.
		shareViewModel = ViewModelProviders.of(requireActivity()).get(ShareDialogViewModel.class);
		progressViewModel = ViewModelProviders.of(requireActivity()).get(ProgressModalViewModel.class);
		progressViewModel.setText("Preparing audio tag photo");
		appState = GoldCamera.getInstance().getAppState();
		// The modal lives inside progressContainer, which stays hidden until a conversion starts.
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.progressFragmentContainer, new ProgressModalFragment())
				.commit();
		audioTagController = new AudioTagController(
				new AudioTagRecorder(),
				new AudioTagRepository(getActivity()),
				GoldCamera.getInstance().getVideoEncoder()
		);
		// The observer uses the view lifecycle, because showShareView and hideShareView touch
		// views that exist only between onCreateView and onDestroyView.
		shareViewModel.isVisible().observe(getViewLifecycleOwner(), v -> onVisibilityChanged(v));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// TwitterSharer, for example, needs this so its authorization flow can complete.
		if(sharer != null)
			sharer.onActivityResult(requestCode, resultCode, data);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.share_dialog, container, false);
		executor = Executors.newSingleThreadExecutor();
		facebookButton = (TextView) dialogView.findViewById(R.id.shareFacebookTextView);
		twitterButton = (TextView) dialogView.findViewById(R.id.shareTwitterTextView);
		instagramButton = (TextView) dialogView.findViewById(R.id.shareInstagramTextView);
		snapchatButton = (TextView) dialogView.findViewById(R.id.shareSnapchatTextView);
		emailButton = (TextView) dialogView.findViewById(R.id.shareEmailTextView);
		messageButton = (TextView) dialogView.findViewById(R.id.shareMessageTextView);
		moreButton = (TextView) dialogView.findViewById(R.id.shareMoreTextView);
		progressContainer = dialogView.findViewById(R.id.progressFragmentContainer);
		// The panel starts hidden, so the first show plays the slide-up animation.
		dialogView.setVisibility(View.GONE);
		facebookButton.setOnClickListener((view)-> onShareButtonClicked(view));
		twitterButton.setOnClickListener((view)-> onShareButtonClicked(view));
		instagramButton.setOnClickListener((view)-> onShareButtonClicked(view));
		snapchatButton.setOnClickListener((view)-> onShareButtonClicked(view));
		emailButton.setOnClickListener((view)-> onShareButtonClicked(view));
		messageButton.setOnClickListener((view)-> onShareButtonClicked(view));
		moreButton.setOnClickListener((view)-> onShareButtonClicked(view));
		return dialogView;
	}

	@Override
	public void onDestroyView() {
		// shutdown does not interrupt a task already queued, so a watermark step in progress still
		// finishes.
		super.onDestroyView();
		// The next onCreateView makes a new executor, so this one's thread is released.
		if(executor instanceof ExecutorService)
			((ExecutorService) executor).shutdown();
	}

	@Override
	public void onPause() {
		super.onPause();
		// TwitterSharer uses pause and resume to remove and add its broadcast receiver.
		if(sharer != null)
			sharer.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		if(sharer != null)
			sharer.onResume(getActivity());
	}

}
