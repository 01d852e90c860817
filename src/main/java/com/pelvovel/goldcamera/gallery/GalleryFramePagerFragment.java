/*
 * Shows the gallery's frames as a looping pager of pages in a RecyclerView, with a menu page at
 * each end of the loop. onCreateView must run first, because onActivityCreated attaches the scroll
 * listener to its views and seeds its adapter. Loaded pages arrive through a switchMap on the
 * point of interest, are padded by applyPages and then pushed to both the adapter and the view
 * model. The scroll listener and onCurrentIndexChanged share currentPosition and jump between
 * padded copies so the ends wrap around, while updateMaskHeights sizes the top and bottom masks
 * around the menu page. Frames render on demand, from cached paths or from a queued render task.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.framepager.ControllableLinearLayoutManager;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.framepager.SinglePagerSnapHelper;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GalleryFramePagerFragment extends Fragment {

    /**
     * Last known first and last visible adapter positions; the scroll listener changes them only
     * when the layout manager reports a different position that is not NO_POSITION.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition;

    /**
     * menuVisible is true while either edge of the visible range is a MENU page; the two flags
     * record which edge it is, and updateMaskHeights uses firstPageIsMenu to pick the menu child
     * view.
     */
    private boolean menuVisible;
    private boolean firstPageIsMenu;
    private boolean lastPageIsMenu;

    private View rootView;
    private RecyclerView recyclerView;
    private View topMask;
    private View bottomMask;
    private View cameraSpace;
    /**
     * Replaced on every orientation change, so the callbacks read this field instead of holding
     * their own reference.
     */
    private ControllableLinearLayoutManager layoutManager;
    private GalleryFramePagerAdapter pagerAdapter;
    private FrameRenderer frameRenderer;
    private FrameCacheRepository frameCacheRepository;
    private StickerCacheRepository stickerCacheRepository;

    private GalleryFramePagerViewModel pagerViewModel;
    private GalleryCheckinViewModel checkinViewModel;

    /**
     * Kept as fields so applyPages wraps every loaded list with the same two menu page instances;
     * emptyPage appears only in the initial list.
     */
    private FramePage menuPage;
    private FramePage emptyPage;
    private FramePage trailingMenuPage;
    /**
     * Adapter position of the shown page, starting at 2; both writers replace positions 0 and
     * itemCount-1 with their inner copies before storing.
     */
    private int currentPosition;
    /**
     * The last applied margin and mask heights; updateMaskHeights compares against these to skip
     * requestLayout when nothing changed.
     */
    private int frameTopMargin;
    private int topMaskHeight;
    private int bottomMaskHeight;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both view models are scoped to the activity, so other fragments of the same activity
        // share this state.
        pagerViewModel = ViewModelProviders.of(getActivity()).get(GalleryFramePagerViewModel.class);
        checkinViewModel = ViewModelProviders.of(getActivity()).get(GalleryCheckinViewModel.class);

        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView view, int dx, int dy) {
                        super.onScrolled(view, dx, dy);

                        // With two or fewer pages there is no loop to keep, so scroll events are
                        // ignored; the initial and padded lists built here hold at least three
                        // pages.
                        if (pagerAdapter.getItemCount() > 2) {
                            int newFirst = layoutManager.findFirstVisibleItemPosition();
                            int newLast = layoutManager.findLastVisibleItemPosition();

                            if (newFirst != RecyclerView.NO_POSITION && newFirst != firstVisiblePosition) {
                                firstVisiblePosition = newFirst;
                                firstPageIsMenu = (pagerAdapter.get(firstVisiblePosition).getFrameType() == FramePage.FrameType.MENU);
                            }
                            if (newLast != RecyclerView.NO_POSITION && newLast != lastVisiblePosition) {
                                lastVisiblePosition = newLast;
                                lastPageIsMenu = (pagerAdapter.get(lastVisiblePosition).getFrameType() == FramePage.FrameType.MENU);
                            }

                            // Publishes only on a change, so the view model is not written on
                            // every scroll event.
                            if (menuVisible != (firstPageIsMenu || lastPageIsMenu)) {
                                menuVisible = firstPageIsMenu || lastPageIsMenu;
                                pagerViewModel.setMenuVisible(menuVisible);
                                if (menuVisible) {
                                    Timber.d("Menu visible");
                                } else {
                                    Timber.d("Menu gone");
                                }
                            }

                            // Worked example with padded pages [C, M, A, B, C, M'] (six items):
                            // settling on 0, the copy of C, jumps without animation to 4, the real
                            // C; settling on 5, the trailing menu, jumps to 1, the leading menu.
                            // Any other position is kept as it is.
                            int newPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                            if ((newPos != RecyclerView.NO_POSITION) && (newPos != currentPosition)) {
                                Timber.d("Scrolled to %d", newPos);
                                if (newPos == 0) {
                                    Timber.d("Looped from 0");
                                    currentPosition = pagerAdapter.getItemCount() - 2;
                                    recyclerView.scrollToPosition(currentPosition);
                                } else if (newPos == pagerAdapter.getItemCount() - 1) {
                                    Timber.d("Looped from end");
                                    currentPosition = 1;
                                    recyclerView.scrollToPosition(currentPosition);
                                } else {
                                    currentPosition = newPos;
                                }
                                // currentPosition is updated before publishing, so
                                // onCurrentIndexChanged finds no difference and does not scroll a
                                // second time.
                                pagerViewModel.setCurrentIndex(currentPosition);
                            }

                            // Runs on every scroll event so the masks follow the menu page as it
                            // moves.
                            updateMaskHeights();
                        }
                    }
                }
        );

        menuPage = new FramePage(null, FramePage.FrameType.MENU);
        emptyPage = new FramePage(null, FramePage.FrameType.EMPTY);
        trailingMenuPage = new FramePage(null, FramePage.FrameType.MENU);
        // The initial list has the shape applyPages would build from a single EMPTY page, [EMPTY,
        // MENU, EMPTY, MENU], with the start at position 2.
        FramePage beforeMenuPage = new FramePage(null, FramePage.FrameType.EMPTY);

        List<FramePage> initialPages = new ArrayList<>(3);
        initialPages.add(beforeMenuPage);
        initialPages.add(menuPage);
        initialPages.add(emptyPage);
        initialPages.add(trailingMenuPage);
        pagerAdapter.updatePages(initialPages);
        // Position 2 is the first page after the leading menu; returnToCameraPage and
        // showCameraPage scroll back here.
        currentPosition = 2;

        pagerViewModel.setCurrentIndex(currentPosition);
        recyclerView.scrollToPosition(currentPosition);

        CameraPlusPlatform cameraPlusPlatform = GoldCamera.getInstance().getPlatform();

        FrameLoader frameLoader = cameraPlusPlatform.getFrameLoader();
        frameCacheRepository = cameraPlusPlatform.getFrameCacheRepository();
        stickerCacheRepository = cameraPlusPlatform.getStickerCacheRepository();

        FramePageLoader framePageLoader = new FramePageLoader(
                frameLoader,
                frameCacheRepository,
                stickerCacheRepository,
                frameRenderer
        );

        // Relays the loader's all-processed flag to the view model; applyAllPagesProcessed drops
        // null values.
        framePageLoader.areAllPagesProcessed()
                .observe(getViewLifecycleOwner(), this::applyAllPagesProcessed);

        // switchMap starts a new page load each time the point of interest changes and stops
        // observing the previous load's LiveData, so a late result for an old POI is not applied.
        Transformations.switchMap(
                pagerViewModel.getPoi(),
                (poi) -> loadFramePagesFor(framePageLoader, poi)
        ).observe(getViewLifecycleOwner(), this::applyPages);

        // These observers are bound to the view lifecycle and stop when the view is destroyed.
        pagerViewModel.getPages().observe(getViewLifecycleOwner(), pagerAdapter::updatePages);
        pagerViewModel.getCurrentIndex().observe(getViewLifecycleOwner(), this::onCurrentIndexChanged);
        pagerViewModel.getOrientation().observe(getViewLifecycleOwner(), this::onOrientationChanged);
        pagerViewModel.getFrameTopMargin().observe(getViewLifecycleOwner(), this::onFrameTopMarginChanged);

        // Read once here; this fragment does not pass later changes of the landscape flag to the
        // adapter.
        pagerAdapter.setLandscapePhoto(pagerViewModel.isLandscapePhoto());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated views are kept in fields for the scroll listener and updateMaskHeights.
        rootView = inflater.inflate(R.layout.frame_pager, container, false);
        recyclerView = rootView.findViewById(R.id.frameRecyclerView);
        topMask = rootView.findViewById(R.id.topMask);
        bottomMask = rootView.findViewById(R.id.bottomMask);
        cameraSpace = rootView.findViewById(R.id.cameraSpace);

        frameRenderer = GoldCamera.getInstance().getPlatform().getFrameRenderer();
        GoldCamera.getInstance().getPlatform().getDateStampRenderer();

        // The adapter calls back to render frames, to build the menu page's controller, and when a
        // sticker is selected or cleared.
        pagerAdapter = new GalleryFramePagerAdapter(
                this::renderFrameIfNeeded,
                this::createCheckinMenu,
                new GalleryFramePagerAdapter.StickerListener() {
                    @Override
                    public void onStickerSelected() {
                        // Scrolling is locked while a sticker is selected, so the pager stays on
                        // the current page until it is cleared.
                        layoutManager.setScrollable(false);
                        pagerViewModel.setStickerSelected(true);
                    }

                    @Override
                    public void onStickerDeselected() {
                        layoutManager.setScrollable(true);
                        pagerViewModel.setStickerSelected(false);
                    }
                }
        );

        recyclerView.setHasFixedSize(true);
        layoutManager = new ControllableLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        new SinglePagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(pagerAdapter);

        return rootView;
    }

    /**
     * Scrolls to position 2, the first page after the leading menu, and publishes that index, the
     * same steps as showCameraPage.
     */
    private void returnToCameraPage(View view) {
        recyclerView.smoothScrollToPosition(2);
        pagerViewModel.setCurrentIndex(2, true);
    }

    private void finishActivity(View view) {
        getActivity().finish();
    }

    /**
     * Row 0 of the menu list is the global entry, so the rows after it map to cell position-1; for
     * example, row 3 selects cell 2.
     */
    private void onMenuItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if (position == 0) {
            checkinViewModel.selectGlobal(true);
        } else {
            checkinViewModel.selectCell(position - 1, true);
        }
    }

    private void applyAllPagesProcessed(Boolean allPagesProcessed) {
        if (allPagesProcessed != null) {
            pagerViewModel.setAllPagesProcessed(allPagesProcessed);
        }
    }

    /**
     * Orientation and the landscape flag are read when the POI changes; an orientation change on
     * its own does not reload pages here.
     */
    private LiveData<List<FramePage>> loadFramePagesFor(FramePageLoader loader, PointOfInterest poi) {
        return loader.loadFramePages(
                poi,
                pagerViewModel.getOrientation().getValue(),
                pagerViewModel.getSpaceTimeLocation(),
                pagerViewModel.isLandscapePhoto()
        );
    }

    /* Pads the loaded pages for looping: the last page is copied to the front, followed by the
     * leading menu page, and the trailing menu page is appended at the end. */
    private void applyPages(List pages) {
        if(pages != null) {
            // With loaded [A, B, C]: this gives [M, A, B, C], the copy gives [C, M, A, B, C], and
            // the append gives [C, M, A, B, C, M']. An empty list becomes [M, M, M'], since the
            // copied page is the menu just inserted. The list is changed in place, so the view
            // model receives the padded list.
            pages.add(0, menuPage);
            pages.add(0, pages.get(pages.size() - 1));
            pages.add(trailingMenuPage);
            // A reset request is consumed once: the next list is forced into the adapter and the
            // flag is cleared, and lists after that use updatePages.
            if (pagerViewModel.isResetList()) {
                pagerViewModel.setResetList(false);
                pagerAdapter.forceUpdatePages(pages);
            } else {
                pagerAdapter.updatePages(pages);
            }
            pagerViewModel.setPages(pages);
        }
    }

    /**
     * Applies an index set from outside the pager, mapping 0 and itemCount-1 to their inner copies
     * in the same way as the scroll listener.
     */
    private void onCurrentIndexChanged(Integer newCurrentIndex) {
        if(newCurrentIndex != null) {
            if (newCurrentIndex == 0) {
                newCurrentIndex = pagerAdapter.getItemCount() - 2;
            } else if (newCurrentIndex == pagerAdapter.getItemCount() - 1) {
                newCurrentIndex = 1;
            }
            if (currentPosition != newCurrentIndex) {
                currentPosition = newCurrentIndex;
                if (pagerViewModel.isAnimated()) {
                    recyclerView.smoothScrollToPosition(currentPosition);
                } else {
                    recyclerView.scrollToPosition(currentPosition);
                }
            }
            // Positions 1 to itemCount-2 publish their page, and anything else, such as a negative
            // index, publishes null; with six items, index 5 has already become 1, so the leading
            // menu page is published.
            if (newCurrentIndex > 0 && newCurrentIndex < pagerAdapter.getItemCount() - 1){
                pagerViewModel.setCurrentPage(pagerAdapter.get(newCurrentIndex));
            } else {
                pagerViewModel.setCurrentPage(null);
            }
        }
    }

    /**
     * Portrait gives a horizontal list (0) and landscape a vertical one (1), reversed for reverse
     * landscape.
     */
    private void onOrientationChanged(ScreenOrientation orientation) {
        if(orientation != null) {
            int orient = orientation.isPortrait() ? 0 : 1;
            boolean reverseOrient = orientation == ScreenOrientation.REVERSE_LANDSCAPE;
            // A new layout manager is built in place of changing the old one, and the adapter is
            // set again so its views are rebound for the new orientation before the list scrolls
            // back to currentPosition.
            layoutManager = new ControllableLinearLayoutManager(getContext(), orient, reverseOrient);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(pagerAdapter);
            pagerAdapter.setOrientation(orientation, pagerViewModel.getWidth(), pagerViewModel.getHeight());
            recyclerView.scrollToPosition(currentPosition);
        }
    }

    /**
     * Stores the margin for updateMaskHeights and passes it to the adapter as the top image
     * margin.
     */
    private void onFrameTopMarginChanged(Integer margin) {
        if(margin != null) {
            frameTopMargin = margin;
            pagerAdapter.updateTopImageMargin(frameTopMargin);
        }
    }

    /**
     * Uses the cached render output when every file the frame has is already cached; otherwise it
     * queues a render task and fills the task from its result.
     */
    private void renderFrameIfNeeded(GalleryFramePagerAdapter.RenderTask task) {
        String imagePath = frameCacheRepository.getRenderedImageCachePath(
                task.getFrame(),
                task.getScreenOrientation(),
                pagerViewModel.isLandscapePhoto()
        );
        String stickerPath = stickerCacheRepository.getStickerCachePath(task.getFrame());
        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(task.getFrame());

        // The cache is enough unless the frame has an image file with no cached image, or a
        // sticker file that lacks its cached path or its render info. A frame with neither file
        // passes here, with null paths.
        if (!((task.getFrame().getImageFile() != null && imagePath == null)
                || (task.getFrame().getStickerFile() != null &&
                (stickerPath == null || stickerRenderInfo == null)))) {
            task.setRenderedPath(imagePath, stickerPath, stickerRenderInfo);
        } else {
            FrameRenderTask frameTask = new FrameRenderTask(
                    task.getFrame(),
                    task.getScreenOrientation(),
                    true,
                    false,
                    pagerViewModel.isLandscapePhoto(),
                    null
            );
            // Only a successful result fills the task. A null or failed result leaves it without
            // paths, and nothing here retries. The observer is removed once a result arrives.
            frameTask.getResult().observe(this, new Observer<FrameRenderResult>() {
                @Override
                public void onChanged(FrameRenderResult result) {
                    if (result != null) {
                        frameTask.getResult().removeObserver(this);
                        if (result.isSuccess()) {
                            task.setRenderedPath(
                                    result.getFilterPath(),
                                    result.getStickerPath(),
                                    result.getStickerRenderInfo()
                            );
                        }
                    }
                }
            });

            frameRenderer.add(frameTask);
        }
    }

    private void tintTextViews(TextView primaryTextView, TextView secondaryTextView, boolean shouldGray) {
        int color = shouldGray ? Color.DKGRAY : Color.WHITE;

        primaryTextView.setTextColor(color);
        secondaryTextView.setTextColor(color);
    }

    /**
     * Sizes the masks and requests layout only when a height changes. bottomHeight is the space
     * below the camera area: with a root of 1000, a top margin of 100 and a camera space of 700,
     * it is 200.
     */
    private void updateMaskHeights() {
        int totalHeight = rootView.getHeight();
        int topHeight = frameTopMargin;
        int bottomHeight = totalHeight - topHeight - cameraSpace.getHeight();

        ScreenOrientation orientation = pagerViewModel.getOrientation().getValue();

        // With no menu showing, landscape with a positive margin fits the masks to the margin and
        // to the space below the camera, portrait with a positive margin collapses both to 1, and
        // a margin of 0 or less leaves them unchanged.
        if (!menuVisible) {
            if(!orientation.isPortrait() && frameTopMargin > 0) {
                if(topMaskHeight != topHeight || bottomMaskHeight != bottomHeight) {
                    topMaskHeight = topHeight;
                    bottomMaskHeight = bottomHeight;
                } else {
                    return;
                }
            } else if(orientation.isPortrait() && frameTopMargin > 0) {
                if(topMaskHeight > 1 || bottomMaskHeight > 1) {
                    topMaskHeight = 1;
                    bottomMaskHeight = 1;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            View menuPagerView;
            // The menu view is child 0 when the first visible page is a menu and the second child
            // otherwise, so nothing is done when fewer than two children are laid out.
            if (firstPageIsMenu) {
                menuPagerView = recyclerView.getChildAt(0);
            } else if (recyclerView.getChildCount() > 1) {
                menuPagerView = recyclerView.getChildAt(1);
            } else {
                return;
            }
            if (menuPagerView == null) {
                return;
            }

            int menuTop = menuPagerView.getTop();
            int menuBottom;

            // In landscape the list scrolls vertically, so the menu's top edge sets the masks.
            // With the numbers above, a top of 40 gives masks 40 and 1, a top of -150 gives 1 and
            // 150, and a top of -300 gives a bottom of 300, clamped to 200. Portrait sets both to
            // 1.
            if (orientation != null && !orientation.isPortrait()) {
                if (menuTop > 0) {
                    menuBottom = 1;
                } else {
                    menuBottom = -menuTop;
                    menuTop = 1;
                }
            } else {
                menuTop = 1;
                menuBottom = 1;
            }

            if (menuTop > frameTopMargin) menuTop = frameTopMargin;
            if (menuBottom < 1) {
                menuBottom = 1;
            } else if (menuBottom > bottomHeight) {
                menuBottom = bottomHeight;
            }

            if(topMaskHeight == menuTop && bottomMaskHeight == menuBottom) {
                return;
            }

            topMaskHeight = menuTop;
            bottomMaskHeight = menuBottom;
        }

        topMask.getLayoutParams().height = topMaskHeight;
        bottomMask.getLayoutParams().height = bottomMaskHeight;
        rootView.requestLayout();
    }

    /**
     * Builds the menu page's controller and binds it to the check-in view model; each call
     * registers a new set of observers. The cell, name and alert observers use the activity as
     * owner, so they outlive this fragment's view; the rest use the fragment.
     */
    private CheckinMenuController createCheckinMenu(View menuRoot, View cameraButton) {
        CheckinMenuController controller = new CheckinMenuController(menuRoot);

        TextView locationTextView = menuRoot.findViewById(R.id.locationTextView);
        TextView dateGSTextView = menuRoot.findViewById(R.id.dateTimeTextView);
        Switch toggleSwitch = menuRoot.findViewById(R.id.toggleSwitch);
        TextView toggleTextView = menuRoot.findViewById(R.id.toggleTextView);

        controller.getCloseButton().setOnClickListener(this::returnToCameraPage);
        controller.getExitButton().setOnClickListener(this::finishActivity);
        controller.setOnItemClickListener(this::onMenuItemSelected);
        controller.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The list position is saved only once scrolling stops, as the first visible row
                // and its top offset, which getScrollPosition feeds back to the controller.
                if (i == SCROLL_STATE_IDLE) {
                    View firstChild = absListView.getChildAt(0);
                    if (firstChild != null) {
                        checkinViewModel.setScrollPosition(
                                absListView.getFirstVisiblePosition(),
                                firstChild.getTop()
                        );
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        checkinViewModel.getCells().observe(getActivity(), controller::updateMenu);
        checkinViewModel.getAroundMeName().observe(getActivity(), controller::setAroundMeName);
        checkinViewModel.getAlert().observe(getActivity(), controller::setAlertBox);
        checkinViewModel.getScrollPosition().observe(this, controller::setScrollPosition);

        cameraButton.setOnClickListener(this::showCameraPage);

        checkinViewModel.getLocationText().observe(this, locationTextView::setText);
        checkinViewModel.getTimeText().observe(this, dateGSTextView::setText);

        checkinViewModel.shouldUseTimeTravel().observe(
                this, (shouldUse) -> onUseTimeTravelChanged(toggleSwitch, locationTextView, dateGSTextView, shouldUse)
        );

        checkinViewModel.shouldHideToggle().observe(
                this, (shouldHide) -> onHideToggleChanged(toggleSwitch, toggleTextView, locationTextView, dateGSTextView, shouldHide)
        );

        toggleSwitch.setOnCheckedChangeListener(this::onTimeTravelToggled);

        // The live stickers settings are shown only when the app state reports the app as
        // launched.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            controller.showLiveStickersConfig();
        } else {
            controller.hideLiveStickersConfig();
        }

        return controller;
    }

    private void showCameraPage(View view) {
        recyclerView.smoothScrollToPosition(2);
        pagerViewModel.setCurrentIndex(2, true);
    }

    /**
     * Both toggle handlers recompute the tint from the current values of both flags, so the texts
     * turn gray when the toggle is hidden or time travel is off.
     */
    private void onUseTimeTravelChanged(Switch toggleSwitch, TextView locationTextView, TextView dateGSTextView, Boolean shouldUse) {
        toggleSwitch.setChecked(shouldUse);

        tintTextViews(locationTextView, dateGSTextView, checkinViewModel.shouldHideToggle().getValue() || !checkinViewModel.shouldUseTimeTravel().getValue());
    }

    private void onHideToggleChanged(Switch toggleSwitch, TextView toggleTextView, TextView locationTextView, TextView dateGSTextView, Boolean shouldHide) {
        if(shouldHide) {
            toggleSwitch.setVisibility(View.GONE);
            toggleTextView.setVisibility(View.GONE);
        } else {
            toggleSwitch.setVisibility(View.VISIBLE);
            toggleTextView.setVisibility(View.VISIBLE);
        }

        tintTextViews(locationTextView, dateGSTextView, checkinViewModel.shouldHideToggle().getValue() || !checkinViewModel.shouldUseTimeTravel().getValue());
    }

    private void onTimeTravelToggled(CompoundButton buttonView, boolean isChecked) {
        checkinViewModel.setUseTimeTravel(isChecked);
    }

    public interface OnFramePageChangeListener {
        void onChange(FramePage framePage, int position);
    }
}
