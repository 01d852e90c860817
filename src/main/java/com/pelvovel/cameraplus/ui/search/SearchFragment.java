/*
 * Drives a search screen. It reads a view-model key and a smart-search flag from its arguments,
 * inflates the layout, then binds the search field, the suggestion dropdown and the smart-search
 * switch to a SearchViewModel and a ThumbnailMenuViewModel taken from the activity. Typing posts a
 * delayed message whose handler asks the view model for remote suggestions, while local history
 * and remote suggestions return through LiveData into one shared adapter. A keyboard search action
 * runs the query and reports a SearchEvent. The search mode picks which frame check-in feed pushes
 * its first frame sheet into the thumbnail menu hosted as a child fragment.
 */
package com.pelvovel.cameraplus.ui.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.TransitionManager;

import com.pelvovel.cameraplus.sdk.search.history.SearchHistoryRepository;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentSearchBinding;
import com.pelvovel.cameraplus.ui.event.SearchEvent;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuFragment;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuViewModel;
import com.pelvovel.cameraplus.ui.util.Utils;

import java.util.List;
import java.util.Objects;

public class SearchFragment extends Fragment {
    public static final String VIEW_MODEL_KEY_BUNDLE_KEY = "key";
    public static final String SHOULD_SHOW_SMART_SEARCH_KEY = "shouldShowSmartSearchFeature";

    private ComLivUiFragmentSearchBinding binding;
    private SearchViewModel searchViewModel;
    private String viewModelKey;
    /**
     * Last value seen from the smart-search feature LiveData, used to tell a first showing of the
     * switch from a repeated one.
     */
    private boolean smartSearchEnabled;
    private SearchHistoryRepository searchHistoryRepository;
    private SearchSuggestionAdapter suggestionAdapter;
    /**
     * Debounces suggestion requests; message 100 means "fetch suggestions for the current text".
     */
    private Handler handler;

    /**
     * Only one of the two check-in feeds stays observed, so a late update from the inactive feed
     * cannot overwrite the frame sheet chosen by the active mode.
     */
    private void applySearchMode(ThumbnailMenuViewModel menuViewModel, SearchMode searchMode) {
        if (searchMode == SearchMode.SMART_SEARCH) {
            TransitionManager.beginDelayedTransition(binding.transitionsContainer);
            binding.searchTextInputLayout.setVisibility(View.GONE);
            binding.smartSearchHintTextView.setVisibility(View.VISIBLE);
            searchViewModel.getFrameCheckin().removeObservers(getViewLifecycleOwner());
            searchViewModel.getSmartFrameCheckin().observe(getViewLifecycleOwner(), frameCheckIn -> {
                // An empty sheet list sends null to the menu instead of failing on get(0).
                FrameSheet frameSheet = frameCheckIn.getFrameSheets().size() > 0 ? frameCheckIn.getFrameSheets().get(0) : null;
                menuViewModel.updateFrameSheet(frameSheet);
            });
        } else {
            TransitionManager.beginDelayedTransition(binding.transitionsContainer);
            binding.searchTextInputLayout.setVisibility(View.VISIBLE);
            binding.smartSearchHintTextView.setVisibility(View.GONE);
            searchViewModel.getFrameCheckin().observe(getViewLifecycleOwner(), frameCheckIn -> {
                FrameSheet frameSheet = frameCheckIn.getFrameSheets().size() > 0 ? frameCheckIn.getFrameSheets().get(0) : null;
                menuViewModel.updateFrameSheet(frameSheet);
            });
            searchViewModel.getSmartFrameCheckin().removeObservers(getViewLifecycleOwner());
        }
    }

    /**
     * Hiding the switch also forces DEFAULT mode, so smart search cannot stay active with no
     * visible control to turn it off.
     */
    private void updateSmartSearchSwitch(Boolean isEnabled) {
        TransitionManager.beginDelayedTransition(binding.transitionsContainer);
        if (isEnabled) {
            binding.enableSmartSearchSwitch.setVisibility(View.VISIBLE);
            // When the feature goes from disabled to enabled, the switch starts unchecked; if it
            // was already enabled, the user's choice is kept.
            if (!smartSearchEnabled) {
                binding.enableSmartSearchSwitch.setChecked(false);
            }
        } else {
            binding.enableSmartSearchSwitch.setVisibility(View.GONE);
            searchViewModel.setSearchMode(SearchMode.DEFAULT);
        }
        smartSearchEnabled = isEnabled;
    }

    /**
     * History is shown only while the field is empty. A history update that arrives after the user
     * has started typing therefore does not replace remote suggestions.
     */
    private void showLocalHistory(List<SearchSuggestion> searchSuggestions) {
        if (binding.searchEditText.getText().toString().isEmpty()) {
            suggestionAdapter.updateSuggestions(searchSuggestions, true);
        }
    }

    /**
     * The mirror of showLocalHistory: remote results that arrive after the field was cleared are
     * ignored, so history stays visible.
     */
    private void showRemoteSuggestions(List<SearchSuggestion> searchSuggestions) {
        if (!binding.searchEditText.getText().toString().isEmpty()) {
            suggestionAdapter.updateSuggestions(searchSuggestions, false);
        }
    }

    private void clearSearchHistory() {
        searchHistoryRepository.clearSearchHistory();
    }

    private void onSearchFocusChanged(View view, boolean focused) {
        // With an empty field the dropdown opens on focus so history appears before any typing;
        // SearchSuggestionAutoCompleteTextView allows filtering with no text.
        if (focused && binding.searchEditText.getText().toString().isEmpty()) {
            binding.searchEditText.showDropDown();
        }

        // The focus listener is optional and is forwarded only when the view model has one.
        if (searchViewModel.getFocusListener() != null) {
            searchViewModel.getFocusListener().onUpdate(focused);
        }
    }

    private void onSuggestionItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the "clear history" header when history is shown, so clicking it must not
        // insert a placeholder suggestion.
        if (suggestionAdapter.getItemViewType(i) == SearchSuggestionAdapter.TYPE_HEADER) {
            return;
        }
        searchHistoryRepository.insert(Objects.requireNonNull(suggestionAdapter.getItem(i)));
    }

    /**
     * Returning true consumes only the IME search action; other actions fall through to the
     * default editor handling.
     */
    private boolean onSearchEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Utils.hideKeyboard(Objects.requireNonNull(getActivity()));
            // Focus is cleared so the dropdown closes after the query is submitted.
            binding.searchEditText.clearFocus();
            if (binding.searchEditText.getText() != null) {
                String query = binding.searchEditText.getText().toString();
                searchViewModel.updateSearch(query);
                CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new SearchEvent(query));
            }
            return true;
        }
        return false;
    }

    /**
     * Runs 300 ms after the last keystroke. If the field was emptied in the meantime, no request
     * is made. Returning false lets the Handler's own handleMessage run afterwards.
     */
    private boolean handleSuggestionMessage(Message message) {
        int what = message.what;

        if (what == 100) {
            if (!TextUtils.isEmpty(binding.searchEditText.getText())) {
                searchViewModel.updateSuggestions(binding.searchEditText.getText().toString());
            }
        }
        return false;
    }

    private void onSmartSearchToggled(CompoundButton compoundButton, boolean enabled) {
        searchViewModel.setSearchMode(enabled ? SearchMode.SMART_SEARCH : SearchMode.DEFAULT);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both view models are scoped to the activity, so this fragment and the child thumbnail
        // menu built with the same key share one instance.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());

        // With a key, the provider lookup uses a key derived from it, letting several search
        // screens in one activity keep separate state; without one, the default instance per class
        // is used.
        searchViewModel = viewModelKey == null ? viewModelProvider.get(SearchViewModel.class) : viewModelProvider.get(SearchViewModel.generateKey(viewModelKey), SearchViewModel.class);
        searchViewModel
                .getLocalSearchHistory()
                .observe(getViewLifecycleOwner(), this::showLocalHistory);
        searchViewModel
                .getRemoteSearchSuggestions()
                .observe(getViewLifecycleOwner(), this::showRemoteSuggestions);

        ThumbnailMenuViewModel menuViewModel = viewModelKey == null ? viewModelProvider.get(ThumbnailMenuViewModel.class) : viewModelProvider.get(ThumbnailMenuViewModel.generateKey(viewModelKey), ThumbnailMenuViewModel.class);

        searchViewModel.getSearchMode().observe(getViewLifecycleOwner(), searchMode -> applySearchMode(menuViewModel, searchMode));

        // This observer can hide the switch again even if onCreateView showed it from the argument
        // flag.
        searchViewModel.getSmartSearchFeatureEnable().observe(getViewLifecycleOwner(), isSmartSearchEnable -> updateSmartSearchSwitch(isSmartSearchEnable));

        // The child menu gets the same key under "key", the literal value of
        // VIEW_MODEL_KEY_BUNDLE_KEY, so it resolves the same ThumbnailMenuViewModel instance.
        ThumbnailMenuFragment thumbnailMenuFragment = new ThumbnailMenuFragment();
        if (viewModelKey != null) {
            Bundle args = new Bundle();
            args.putString("key", viewModelKey);
            thumbnailMenuFragment.setArguments(args);
        }

        getChildFragmentManager().beginTransaction().replace(R.id.thumbnailMenuFragmentContainer, thumbnailMenuFragment).commit();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When arguments exist they replace the saved bundle entirely; onSaveInstanceState only
        // writes the key, so the smart-search flag can come only from arguments.
        Bundle bundleFromArguments = getArguments();
        if (bundleFromArguments != null) {
            savedInstanceState = bundleFromArguments;
        }

        boolean shouldShowSmartSearchFeature = false;
        if (savedInstanceState != null) {
            viewModelKey = savedInstanceState.getString(VIEW_MODEL_KEY_BUNDLE_KEY);
            shouldShowSmartSearchFeature = savedInstanceState.getBoolean(SHOULD_SHOW_SMART_SEARCH_KEY, false);
        }
        binding = ComLivUiFragmentSearchBinding.inflate(inflater, container, false);
        // The switch only becomes visible here; it starts hidden or visible as set in the layout.
        if (shouldShowSmartSearchFeature) {
            binding.enableSmartSearchSwitch.setVisibility(View.VISIBLE);
        }

        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewModelKey != null) {
            outState.putString(VIEW_MODEL_KEY_BUNDLE_KEY, viewModelKey);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchHistoryRepository = CameraPlusUI.getPlatform().getSearchHistoryRepository();

        suggestionAdapter = new SearchSuggestionAdapter(getContext(), R.layout.com_pelvovel_ui_item_search_suggestion);
        // Clicking the header's clear button deletes history through the repository; the view
        // model's history LiveData is what refreshes the list.
        suggestionAdapter.setListener(() -> clearSearchHistory());

        binding.searchEditText.setAdapter(suggestionAdapter);
        binding.searchEditText.setOnFocusChangeListener(this::onSearchFocusChanged);
        binding.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every keystroke cancels the pending request before scheduling a new one. For
                // example, typing "cat" quickly sends a single request 300 ms after "t".
                handler.removeMessages(100);
                // An empty field shows history at once without a request, when history exists.
                if (charSequence.length() == 0 && searchViewModel.getLocalSearchHistory().getValue().size() > 0) {
                    suggestionAdapter.updateSuggestions(searchViewModel.getLocalSearchHistory().getValue(), true);
                } else {
                    handler.sendEmptyMessageDelayed(100, 300);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        binding.searchEditText.setOnItemClickListener(this::onSuggestionItemClick);
        binding.searchEditText.setOnEditorActionListener(this::onSearchEditorAction);
        // Created after the TextWatcher is added, but before any user typing can reach
        // onTextChanged.
        handler = new Handler(this::handleSuggestionMessage);

        binding.enableSmartSearchSwitch.setOnCheckedChangeListener(this::onSmartSearchToggled);
    }
}
