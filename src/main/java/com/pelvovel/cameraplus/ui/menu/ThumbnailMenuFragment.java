/*
 * Hosts the thumbnail menu grid and connects it to an activity-scoped ThumbnailMenuViewModel,
 * chosen by an optional key read from arguments or saved state. Once the activity is created, it
 * builds the adapter and a three-column grid in which headers fill a whole row. It then observes
 * the model's item list and loading flag for the lifetime of the view. Each new item list rebuilds
 * the header positions and resets the visible-header set. Scrolling checks those positions to
 * report headers that come into view, and the same set backs the getter the model uses to answer
 * which headers are visible.
 */
package com.pelvovel.cameraplus.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentThumbnailMenuBinding;
import com.pelvovel.cameraplus.ui.event.filter.FilterSelectedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ThumbnailMenuFragment extends Fragment {
    /**
     * Argument and saved-state key under which the view model key string is stored.
     */
    public static final String VIEW_MODEL_KEY_BUNDLE_KEY = "key";
    private ComLivUiFragmentThumbnailMenuBinding binding;
    private String viewModelKey;
    /**
     * Adapter position and item of each header in the current list; null until the first list
     * arrives.
     */
    private List<HeaderEntry> headerItems;
    /**
     * Headers currently laid out on screen, kept up to date by the scroll listener and
     * getVisibleItems.
     */
    private Set<HeaderEntry> visibleHeaders;

    /**
     * Header positions are the indexes in the new list; for example, [header, item, item, header]
     * gives entries at 0 and 3. The span lookup is updated before the adapter so the grid sizes
     * rows from the same list.
     */
    private void onItemsChanged(ThumbnailMenuViewModel viewModel, HeaderSpanSizeLookup spanSizeLookup, ThumbnailMenuAdapter adapter, List<ThumbnailMenuItem> items) {
        headerItems = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            ThumbnailMenuItem item = items.get(i);
            if (item.isHeader()) {
                headerItems.add(new HeaderEntry(i, item));
            }
        }
        visibleHeaders.clear();
        viewModel.getVisibleHeaderItems().clear();
        spanSizeLookup.setItems(items);
        adapter.update(items);
    }

    private void setLoadingVisible(Boolean visible) {
        binding.loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A header counts as visible when the RecyclerView has a view holder laid out at its position.
     * The scan runs only while the set is empty and a list has arrived; otherwise the set kept by
     * the scroll listener is returned as it is.
     */
    private List getVisibleItems() {
        if (visibleHeaders.size() == 0 && headerItems != null) {
            for (HeaderEntry entry : headerItems) {
                RecyclerView.ViewHolder vh = binding.thumbnailRecyclerView.findViewHolderForLayoutPosition(entry.position);
                if (visibleHeaders.contains(entry)) {
                    if (vh == null) {
                        visibleHeaders.remove(entry);
                    }
                } else {
                    if (vh != null) {
                        visibleHeaders.add(entry);
                    }
                }
            }
        }
        return visibleHeaders.stream()
                .map(headerEntry -> headerEntry.item)
                .collect(Collectors.toList());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoping to the activity gives every fragment in that activity that asks with the same
        // key the same instance; a key separates several menus within one activity.
        ViewModelProvider vmProvider = new ViewModelProvider(requireActivity());
        ThumbnailMenuViewModel viewModel = viewModelKey == null
                ? vmProvider.get(ThumbnailMenuViewModel.class)
                : vmProvider.get(
                ThumbnailMenuViewModel.generateKey(viewModelKey),
                ThumbnailMenuViewModel.class
        );
        visibleHeaders = new ArraySet<>();
        // A tap selects the item in the view model and then reports a filter-selected event for
        // its frame item.
        ThumbnailMenuAdapter adapter = new ThumbnailMenuAdapter(item -> {
            viewModel.selectItem(item);
            //report the event when filter is selected
            CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterSelectedEvent(item.getFrameItem()));
        }, getViewLifecycleOwner());
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        HeaderSpanSizeLookup spanSizeLookup = new HeaderSpanSizeLookup();
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        viewModel.getItems()
                .observe(getViewLifecycleOwner(), items -> onItemsChanged(viewModel, spanSizeLookup, adapter, items));
        viewModel.shouldShowLoadingIndicator()
                .observe(getViewLifecycleOwner(), this::setLoadingVisible);
        //load Loading indicator gif into ImageView
        Glide.with(binding.loadingIndicator).asGif().load(R.raw.com_pelvovel_ui_tt_loading).into(binding.loadingIndicator);
        binding.thumbnailRecyclerView.setLayoutManager(layoutManager);
        binding.thumbnailRecyclerView.setAdapter(adapter);
        binding.thumbnailRecyclerView.setItemAnimator(null);
        // The view model calls back into this fragment for visible headers, so the getter reads
        // the binding and the header list at call time.
        viewModel.setVisibleItemsGetter(this::getVisibleItems);
        binding.thumbnailRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Header tracking runs only while a header visibility listener is set. A header is
                // reported each time it goes from not laid out to laid out, and it is removed when
                // its holder goes away so it can be reported again.
                if (viewModel.getHeaderVisibleListener() != null) {
                    for (HeaderEntry entry : headerItems) {
                        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForLayoutPosition(entry.position);
                        if (visibleHeaders.contains(entry)) {
                            if (vh == null) {
                                visibleHeaders.remove(entry);
                            }
                        } else {
                            if (vh != null) {
                                visibleHeaders.add(entry);
                                viewModel.getHeaderVisibleListener().onUpdate(entry.item);
                            }
                        }
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle;
        bundle = getArguments();
        if (bundle == null) {
            //如不是以Fragment Transaction添加的就會沒有arguments
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            // Without a key, the default unkeyed view model instance is used.
            viewModelKey = bundle.getString(VIEW_MODEL_KEY_BUNDLE_KEY);
        }


        binding = ComLivUiFragmentThumbnailMenuBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the fragment no longer holds the destroyed view hierarchy.
        binding = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated fragment without arguments can still find the same keyed view
        // model.
        if (viewModelKey != null) {
            outState.putString(VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
        }
    }

    private static class HeaderEntry {
        private int position;
        private ThumbnailMenuItem item;

        public HeaderEntry(int position, ThumbnailMenuItem item) {
            this.position = position;
            this.item = item;
        }
    }

    /**
     * Gives headers the full width of the three-column grid and every other row one column.
     */
    private static class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private static final int GRID_SPAN_SIZE = 3;
        private List<ThumbnailMenuItem> headerItems = new ArrayList<>();

        void setItems(List<ThumbnailMenuItem> items) {
            headerItems = new ArrayList<>(items);
        }

        @Override
        public int getSpanSize(int position) {
            // Positions past the end of the known list, as before the first update, fall back to
            // one column.
            return position < headerItems.size() && headerItems.get(position).isHeader() ? GRID_SPAN_SIZE : 1;
        }
    }
}
