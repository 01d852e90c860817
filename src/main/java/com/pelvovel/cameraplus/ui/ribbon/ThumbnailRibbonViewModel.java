/*
 * Builds the header and thumbnail lists for the ribbon. setFrameGroups or selectHeader post a
 * SelectionRequest; switchMap turns each request into loadSelection, which runs loadItems on a
 * single background thread and returns a fresh LiveData. loadItems creates an item per frame item,
 * starts an asynchronous thumbnail load for each (an AR thumbnail, or a frame load followed by a
 * render), marks the selection and posts the full list. Once every load and the final count-down
 * finish, it posts the list again with only the items that got a thumbnail. selectedItem holds the
 * current choice, and select updates it from the UI.
 */
package com.pelvovel.cameraplus.ui.ribbon;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbnailRibbonViewModel extends ViewModel {
	private MutableLiveData<List<ThumbnailRibbonHeaderItem>> headerItems;
	private MutableLiveData<ThumbnailRibbonItem> selectedItem;
	private MutableLiveData<SelectionRequest> selectionRequests;
	/**
	 * Because of switchMap, only the output of the latest request reaches observers; results still
	 * arriving for an earlier request go to a LiveData nobody observes.
	 */
	private LiveData<List<ThumbnailRibbonItem>> thumbnailItems;
	private FrameRenderer frameRenderer;
	private FrameLoader frameLoader;
	private ARAssetRepository arAssetRepository;
	private Listener<Void> backClickListener;
	/**
	 * A single thread, so loadItems calls for successive requests never overlap; it is shut down
	 * in onCleared.
	 */
	private Executor executor;

	public ThumbnailRibbonViewModel() {
		this(CameraPlusUI.getPlatform().getFrameLoader(),
				CameraPlusUI.getPlatform().getFrameRenderer(),
				CameraPlusUI.getPlatform().getARAssetRepository());
	}

	public ThumbnailRibbonViewModel(FrameLoader frameLoader, FrameRenderer frameRenderer, ARAssetRepository arAssetRepository) {
		this.frameLoader = frameLoader;
		this.frameRenderer = frameRenderer;
		this.arAssetRepository = arAssetRepository;
		this.selectionRequests = new MutableLiveData<>();
		this.thumbnailItems = Transformations.switchMap(selectionRequests, request -> loadSelection(request));
		this.headerItems = new MutableLiveData<>();
		this.selectedItem = new MutableLiveData<>();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		if (executor instanceof ExecutorService) {
			((ExecutorService) executor).shutdown();
		}
	}

	// Once every pending load has finished, posts only the items that got a thumbnail
	private void countDownAndPost(List<ThumbnailRibbonItem> items, AtomicInteger counter, MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData) {
		// AtomicInteger keeps the count exact whichever threads the loader, repository and
		// renderer callbacks arrive on. Example: 3 frame items give a start of 4; after the three
		// callbacks and the call in loadItems it reaches 0, and if one render failed, 2 items are
		// posted.
		int count = counter.decrementAndGet();
		if (count == 0) {
			List<ThumbnailRibbonItem> successList = new ArrayList<>(items.size());
			for (ThumbnailRibbonItem item : items) {
				if (item.getThumbnailFile() != null) {
					successList.add(item);
				}
			}
			outputLiveData.postValue(successList);
		}
	}

	private void onThumbnailLoaded(ThumbnailRibbonItem item, List<ThumbnailRibbonItem> items, AtomicInteger counter, MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData, Resource<File> resource) {
		// On failure the file stays null, so the item is left out of the filtered list.
		if (resource.getStatus() == Resource.Status.SUCCESS) {
			item.setThumbnailFile(resource.getData());
		}
		countDownAndPost(items, counter, outputLiveData);
	}

	private void onFrameLoaded(ThumbnailRibbonItem item, List<ThumbnailRibbonItem> items, AtomicInteger counter, MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData, Frame frame) {
		// A null frame skips rendering but still counts down, so the count still reaches zero.
		if (frame != null) {
			// The render callback carries the same item, list and counter, so the count-down
			// happens only after rendering ends.
			frameRenderer.add(new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, true, true,
					renderResult -> onRenderFinished(item, items, counter, outputLiveData, renderResult)));
		} else {
			countDownAndPost(items, counter, outputLiveData);
		}
	}

	private void loadItems(SelectionRequest request, MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData) {
		// One extra count so the filtered list is not posted before the full list below
		AtomicInteger counter = new AtomicInteger(request.group.getFrameItems().size() + 1);
		List<ThumbnailRibbonItem> items = buildItems(outputLiveData, request.group, counter);
		ThumbnailRibbonItem selectedItem = null;
		for (ThumbnailRibbonItem item : items) {
			// Matched by reference, not by equals; a null request item matches nothing and the
			// first item is chosen.
			if (item.getFrameItem() == request.item) {
				item.setSelected(true);
				selectedItem = item;
				break;
			}
		}
		if (selectedItem == null && items.size() > 0) {
			selectedItem = items.get(0);
			selectedItem.setSelected(true);
		}

		// If loads finish before the main thread handles this post, observers may only get the
		// filtered list, because postValue keeps just the latest pending value.
		outputLiveData.postValue(items);
		// Posted even when null, and the fragment rebinds its rows on that.
		this.selectedItem.postValue(selectedItem);
		countDownAndPost(items, counter, outputLiveData);
	}

	private void onRenderFinished(ThumbnailRibbonItem item, List<ThumbnailRibbonItem> items, AtomicInteger counter, MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData, FrameRenderResult renderResult) {
		if (renderResult.isSuccess()) {
			item.setThumbnailFile(new File(renderResult.getThumbnailPath()));
		}
		countDownAndPost(items, counter, outputLiveData);
	}

	private List<ThumbnailRibbonItem> buildItems(MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData, FrameGroup frameGroup, AtomicInteger counter) {
		List<ThumbnailRibbonItem> items = new ArrayList<>();
		for (FrameItem frameItem : frameGroup.getFrameItems()) {
			if (frameItem.getContentType() == ContentType.DEEP_AR) {
				ThumbnailRibbonItem item = new ThumbnailRibbonItem(frameItem);
				items.add(item);
				// Callbacks capture the shared items list, which must hold every item before any
				// count reaches zero; the extra count keeps a fast callback from filtering a list
				// that is still being built.
				arAssetRepository.loadThumbnail(frameItem.getFrameInfo(), thumbnailFileResource -> onThumbnailLoaded(item, items, counter, outputLiveData, thumbnailFileResource));

			} else {
				ThumbnailRibbonItem item = new ThumbnailRibbonItem(frameItem);
				items.add(item);
				frameLoader.loadFrame(frameItem.getFrameInfo(), frameGroup.getSpaceTimeLocation(),
						frame -> onFrameLoaded(item, items, counter, outputLiveData, frame));
			}
		}
		return items;
	}

	private LiveData<List<ThumbnailRibbonItem>> loadSelection(SelectionRequest request) {
		MutableLiveData<List<ThumbnailRibbonItem>> outputLiveData = new MutableLiveData<>();
		// Returns at once with an empty LiveData; loadItems fills it from the executor thread.
		executor.execute(() -> loadItems(request, outputLiveData));
		return outputLiveData;
	}

	public LiveData<List<ThumbnailRibbonHeaderItem>> getHeaderItems() {
		return headerItems;
	}

	public LiveData<ThumbnailRibbonItem> getSelectedItem() {
		return selectedItem;
	}

	public LiveData<List<ThumbnailRibbonItem>> getThumbnailItems() {
		return thumbnailItems;
	}

	void onBackClicked() {
		if (backClickListener != null) {
			backClickListener.onUpdate(null);
		}
	}

	void selectHeader(ThumbnailRibbonHeaderItem headerItem) {
		// Expects a header list to be in place already, as setFrameGroups provides; the flags are
		// set on the existing item objects, and the list is copied so a new list value is posted.
		List<ThumbnailRibbonHeaderItem> items = new ArrayList<>(headerItems.getValue());

		for (ThumbnailRibbonHeaderItem item : items) {
			item.setSelected(item == headerItem);
		}

		headerItems.postValue(items);

		// Starts at the group's first frame item, or null for an empty group, which loadItems
		// treats as no match.
		FrameItem selectedFrameItem = headerItem.getFrameGroup().getFrameItems().size() > 0 ? headerItem.getFrameGroup().getFrameItems().get(0) : null;
		selectionRequests.postValue(new SelectionRequest(headerItem.getFrameGroup(), selectedFrameItem));
	}

	public void select(ThumbnailRibbonItem thumbnailRibbonItem) {
		// setValue, so this must run on the main thread, as it does from the adapter's click path.
		// The new item's flag is set by the adapter, not here.
		ThumbnailRibbonItem currentSelected = selectedItem.getValue();
		if (currentSelected != null && currentSelected != thumbnailRibbonItem) {
			currentSelected.setSelected(false);
		}
		selectedItem.setValue(thumbnailRibbonItem);
	}

	public void setBackClickListener(Listener<Void> backClickListener) {
		this.backClickListener = backClickListener;
	}

	public void setFrameGroups(FrameGroup selectedGroup, FrameItem frameItem) {
		List<ThumbnailRibbonHeaderItem> items = new ArrayList<>();
		// Headers come from the selected group's siblings, and selection is by reference; if the
		// group is not among them, no header is bold.
		for (FrameGroup group : selectedGroup.getSiblings()) {
			ThumbnailRibbonHeaderItem item = new ThumbnailRibbonHeaderItem(group);
			if (group == selectedGroup) {
				item.setSelected(true);
			}
			items.add(item);
		}
		headerItems.postValue(items);
		selectionRequests.postValue(new SelectionRequest(selectedGroup, frameItem));
	}

	/**
	 * Holds one group to load and the frame item to preselect within it.
	 */
	private static class SelectionRequest {
		private FrameGroup group;
		private FrameItem item;

		public SelectionRequest(FrameGroup group, FrameItem item) {
			this.group = group;
			this.item = item;
		}
	}
}
