/*
 * Shows the current point of interest's frames in a looping, snapping RecyclerView pager kept in
 * step with the activity-scoped FramePagerViewModel. onCreateView builds the views and adapter,
 * and onActivityCreated then wires the view model, a FramePageLoader and the scroll listener. The
 * adapter's sticker callbacks read viewModel when they are called, so they need that second step
 * to have run. Each new POI is switched into a page source whose lists are padded with wrap-around
 * copies. Index, orientation, margin and movement changes then drive scrolling, layout and mask
 * sizes, and the scroll listener writes the settled index back.
 */
package com.pelvovel.goldcamera.framepager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FramePagerFragment extends Fragment {

    private RecyclerView recyclerView;
    private ControllableLinearLayoutManager layoutManager;
    private FramePagerAdapter adapter;
    private FramePagerViewModel viewModel;
    private FrameRenderer frameRenderer;
    private FrameCacheRepository frameCacheRepository;
    private StickerCacheRepository stickerCacheRepository;

    private View rootView;

    private View topMask;
    private View bottomMask;
    private View cameraSpace;

    private int currentPosition;
    private int firstVisiblePosition, lastVisiblePosition;
    private FramePage emptyPage;
    private int topMargin;
    private int topMaskHeight, bottomMaskHeight;

    public FramePagerFragment() {
    }

    /**
     * Sizes the two masks around the camera space. In landscape with a positive top margin, the
     * top mask takes the margin and the bottom mask takes the rest below the camera space: root
     * 1000, margin 100 and camera space 700 give 100 and 200. In portrait both collapse to 1. The
     * early return skips requestLayout when nothing changed, which matters because this runs on
     * every scroll event.
     */
    private void updateMaskHeights() {
        int maskHeight = rootView.getHeight() - topMargin - cameraSpace.getHeight();
        ScreenOrientation orientation = viewModel.getOrientation().getValue();

        if (!orientation.isPortrait() && topMargin > 0 && (topMaskHeight != topMargin || bottomMaskHeight != maskHeight)) {
            topMaskHeight = topMargin;
            bottomMaskHeight = maskHeight;
        } else if (orientation.isPortrait() && topMargin > 0 && (topMaskHeight > 1 || bottomMaskHeight > 1)) {
            topMaskHeight = 1;
            bottomMaskHeight = 1;
        } else {
            return;
        }

        topMask.getLayoutParams().height = topMaskHeight;
        bottomMask.getLayoutParams().height = bottomMaskHeight;
        rootView.requestLayout();
    }

    /**
     * Scrolling is allowed only while no sticker is selected and movement is enabled; the movement
     * value is unboxed, which relies on the view model seeding it with true.
     */
    private void updateScrollable() {
        layoutManager.setScrollable(!viewModel.isStickerSelected() && viewModel.isMovementEnabled().getValue());
    }

    private void onAllPagesProcessed(Boolean areAllPagesProcessed) {
        if (areAllPagesProcessed != null) {
            viewModel.setAllPagesProcessed(areAllPagesProcessed);
        }
    }

    /**
     * The content type of the first frame alone decides the branch. When it is DEEP_AR, every
     * frame becomes an AR page built straight from its FrameInfo, without the loader or rendering,
     * and the list is posted into a fresh LiveData. Otherwise the loader produces pages for the
     * current orientation and location.
     */
    private LiveData<List<FramePage>> createPageSource(FramePageLoader pageLoader, PointOfInterest poi) {
        if (poi.getFrameInfoList().size() > 0 && poi.getFrameInfoList().get(0).getContentType() == ContentType.DEEP_AR) {
            ArrayList<FramePage> list = new ArrayList<>();

            for (FrameInfo frame : poi.getFrameInfoList()) {
                list.add(new FramePage(new Frame(frame), FramePage.FrameType.AR));
            }

            MutableLiveData<List<FramePage>> data = new MutableLiveData<List<FramePage>>();
            data.postValue(list);

            return data;
        } else {
            return pageLoader.loadFramePages(poi, viewModel.getOrientation().getValue(),
                    viewModel.getSpaceTimeLocation(), false);
        }
    }

    /**
     * Edits the delivered list in place to add wrap-around padding: real pages [A, B, C] become
     * [C, E, A, B, C, E], with E the shared empty page. Index 0 mirrors the last real page and the
     * final index mirrors index 1, so scrolling onto either copy can jump to the page it mirrors
     * and loop. With no real pages the result is [E, E, E].
     */
    private void onPagesChanged(List<FramePage> pages) {
        if (pages != null) {
            pages.add(0, emptyPage);
            pages.add(0, pages.get(pages.size() - 1));
            pages.add(emptyPage);

            // A list for a different POI replaces the adapter contents outright, while a reload of
            // the same POI goes through updatePages; the flag is cleared so later emissions take
            // the second path.
            if (viewModel.isResetList()) {
                viewModel.setResetList(false);
                adapter.forceUpdatePages(pages);
            } else {
                adapter.updatePages(pages);
            }

            viewModel.setPages(pages);
        }
    }

    /**
     * The two padding indices map to the real page they mirror: with 6 items, 0 becomes 4 and 5
     * becomes 1.
     */
    private void onCurrentIndexChanged(Integer index) {
        if (index != null) {
            if (index == 0) {
                index = adapter.getItemCount() - 2;
            } else if (index == adapter.getItemCount() - 1) {
                index = 1;
            }

            // When the scroll listener raised this index, it has already stored it in
            // currentPosition, so this check stops a second scroll to where the list already is.
            if (currentPosition != index) {
                currentPosition = index;

                if (viewModel.isAnimated()) {
                    recyclerView.smoothScrollToPosition(currentPosition);
                } else {
                    recyclerView.scrollToPosition(currentPosition);
                }
            }

            // Indices still on or past an edge give a null current page, as with the two initial
            // placeholders, where 0 and 1 both remain edges after mapping.
            if (index <= 0 || index >= adapter.getItemCount() - 1) {
                viewModel.setCurrentPage(null);
            } else {
                viewModel.setCurrentPage(adapter.get(index));
            }
        }
    }

    /**
     * A fresh layout manager is built for each orientation: pages run horizontally in portrait and
     * vertically otherwise, reversed for REVERSE_LANDSCAPE. Re-setting the adapter and scrolling
     * to currentPosition keeps the same page in view after the swap. The scroll listener reads the
     * layoutManager field, so it follows the new instance.
     */
    private void onOrientationChanged(ScreenOrientation orientation) {
        if (orientation != null) {
            int direction = orientation.isPortrait() ? ControllableLinearLayoutManager.HORIZONTAL : ControllableLinearLayoutManager.VERTICAL;
            boolean isReversed = orientation == ScreenOrientation.REVERSE_LANDSCAPE;

            layoutManager = new ControllableLinearLayoutManager(getContext(), direction, isReversed);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            adapter.setOrientation(orientation, viewModel.getWidth(), viewModel.getHeight());

            recyclerView.scrollToPosition(currentPosition);
        }
    }

    private void onTopMarginChanged(Integer topMargin) {
        if (topMargin != null) {
            // Kept for updateMaskHeights, which applies it on the next scroll event.
            this.topMargin = topMargin;
            this.adapter.updateTopImageMargin(topMargin);
        }
    }

    private void onMovementChanged(Boolean isEnabled) {
        adapter.setMovementEnabled(isEnabled);
        updateScrollable();
    }

    /**
     * Called by the adapter for each page it needs drawn, and cached filter and sticker paths are
     * used directly when present. A render is queued only when the frame has an image without a
     * filter cache, or a sticker without both a cache path and render info.
     */
    private void prepareRender(FramePagerAdapter.RenderTask task) {
        String filterPath = frameCacheRepository.getRenderedImageCachePath(task.getFrame(), task.getScreenOrientation());
        String stickerPath = stickerCacheRepository.getStickerCachePath(task.getFrame());
        StickerRenderInfo renderInfo = stickerCacheRepository.getStickerRenderInfo(task.getFrame());

        if ((task.getFrame().getImageFile() != null && filterPath == null)
                || (task.getFrame().getStickerFile() != null && (stickerPath == null || renderInfo == null))) {
            FrameRenderTask renderTask = new FrameRenderTask(task.getFrame(), task.getScreenOrientation(), true, false, null);

            // Observed with the view's lifecycle and removed once a result arrives.
            renderTask.getResult().observe(getViewLifecycleOwner(), new Observer<FrameRenderResult>() {
                @Override
                public void onChanged(FrameRenderResult result) {
                    // Null results are skipped and the first non-null one detaches the observer;
                    // only a successful result supplies paths, so a failed render leaves the task
                    // without them.
                    if (result != null) {
                        renderTask.getResult().removeObserver(this);
                        if (result.isSuccess()) {
                            task.setRenderedPath(result.getFilterPath(), result.getStickerPath(), result.getStickerRenderInfo());
                        }
                    }
                }
            });

            frameRenderer.add(renderTask);
        } else {
            task.setRenderedPath(filterPath, stickerPath, renderInfo);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(getActivity()).get(FramePagerViewModel.class);
        CheckinMenuViewModel checkinMenuViewModel = ViewModelProviders.of(getActivity()).get(CheckinMenuViewModel.class);

        // Takes the first completely visible item as the current page. Landing on a padding copy
        // jumps, without animation, to the real page it mirrors (0 goes to itemCount - 2, the last
        // index goes to 1), and the settled position is written to the view model.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView scrollRecyclerView, int dx, int dy) {
                super.onScrolled(scrollRecyclerView, dx, dy);

                // Padded page lists always have at least three items, so two or fewer means only
                // the initial placeholders are shown and the listener stays idle.
                if (adapter.getItemCount() > 2) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();

                    if (first != RecyclerView.NO_POSITION && first != firstVisiblePosition) {
                        firstVisiblePosition = first;
                    }

                    if (last != RecyclerView.NO_POSITION && last != lastVisiblePosition) {
                        lastVisiblePosition = last;
                    }

                    int mostVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

                    if (mostVisible != RecyclerView.NO_POSITION && mostVisible != currentPosition) {
                        Timber.d("Scrolled to %d", mostVisible);

                        if (mostVisible == 0) {
                            Timber.d("Looped from 0");
                            currentPosition = adapter.getItemCount() - 2;
                            recyclerView.scrollToPosition(currentPosition);
                        } else if (mostVisible == adapter.getItemCount() - 1) {
                            Timber.d("Looped from end");
                            currentPosition = 1;
                            recyclerView.scrollToPosition(currentPosition);
                        } else {
                            currentPosition = mostVisible;
                        }

                        viewModel.setCurrentIndex(currentPosition);
                    }

                    updateMaskHeights();
                }
            }
        });

        // emptyPage is the one instance reused as padding by onPagesChanged; the two initial empty
        // pages give the pager something to show at index 0 before any POI loads.
        emptyPage = new FramePage(null, FramePage.FrameType.EMPTY);
        FramePage initialPage = new FramePage(null, FramePage.FrameType.EMPTY);
        List<FramePage> initialPages = new ArrayList<>(1);
        initialPages.add(initialPage);
        initialPages.add(emptyPage);

        adapter.updatePages(initialPages);
        currentPosition = 0;
        viewModel.setCurrentIndex(currentPosition);
        recyclerView.scrollToPosition(currentPosition);

        // Setup page loader
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        FrameLoader frameLoader = platform.getFrameLoader();
        frameCacheRepository = platform.getFrameCacheRepository();
        stickerCacheRepository = platform.getStickerCacheRepository();

        // The loader gets the same renderer and cache repositories that prepareRender uses. The
        // switchMap below drops the previous POI's page source whenever a new POI arrives.
        FramePageLoader pageLoader = new FramePageLoader(frameLoader, frameCacheRepository, stickerCacheRepository, frameRenderer);

        // Observe all pages processed
        pageLoader.areAllPagesProcessed().observe(getViewLifecycleOwner(), this::onAllPagesProcessed);

        // Observe page loading
        Transformations.switchMap(viewModel.getPoi(), (PointOfInterest poi) -> createPageSource(pageLoader, poi))
                .observe(getViewLifecycleOwner(), this::onPagesChanged);

        // Update pages when pages observed
        viewModel.getPages().observe(getViewLifecycleOwner(), adapter::updatePages);

        // Update position when index changed
        viewModel.getCurrentIndex().observe(getViewLifecycleOwner(), this::onCurrentIndexChanged);

        // Update direction and content sizes when orientation changes
        viewModel.getOrientation().observe(getViewLifecycleOwner(), this::onOrientationChanged);

        // Change top image margin
        viewModel.getFrameTopMargin().observe(getViewLifecycleOwner(), this::onTopMarginChanged);

        // Toggle movement
        viewModel.isMovementEnabled().observe(getViewLifecycleOwner(), this::onMovementChanged);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_pager, container, false);
        recyclerView = rootView.findViewById(R.id.frameRecyclerView);

        topMask = rootView.findViewById(R.id.topMask);
        bottomMask = rootView.findViewById(R.id.bottomMask);
        cameraSpace = rootView.findViewById(R.id.cameraSpace);

        frameRenderer = GoldCamera.getInstance().getPlatform().getFrameRenderer();
        // The sticker callbacks block scrolling while a sticker is selected, and deselecting also
        // clears the moved sticker.
        adapter = new FramePagerAdapter(this::prepareRender, new FramePagerAdapter.StickerListener() {
            @Override
            public void onStickerMoved(StickerFramePage stickerFramePage) {
                viewModel.setStickerMoved(stickerFramePage);
            }

            @Override
            public void onStickerSelected() {
                viewModel.setStickerSelected(true);
                updateScrollable();
            }

            @Override
            public void onStickerDeselected() {
                viewModel.setStickerSelected(false);
                viewModel.setStickerMoved(null);
                updateScrollable();
            }
        });

        recyclerView.setHasFixedSize(true);
        // This horizontal manager lasts only until the orientation observer, fed the view model's
        // seeded orientation, replaces it.
        layoutManager = new ControllableLinearLayoutManager(getContext(), ControllableLinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        new SinglePagerSnapHelper().attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    public interface OnFramePageChangeListener {
        void onChange(FramePage page, int position);
    }
}
