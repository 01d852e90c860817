/*
 * Android view model behind the search screen, exposing LiveData for stored search history, remote
 * suggestions, the search mode, a smart-search toggle and two frame check-ins built from query
 * results. Plain searches go through updateSearch to the query repository, whose result LiveData
 * is mapped into a one-sheet FrameCheckin holding a single search point of interest. Smart
 * searches go through updateSmartSearch, which sends each new keyword to a SmartSearchTask created
 * on first use. Each successful smart result is merged by appendSmartResults onto
 * latestSmartCheckin, so the smart check-in gains one point of interest per keyword. History
 * entities from the history repository are turned into SearchSuggestion lists as they arrive.
 */
package com.pelvovel.cameraplus.ui.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeController;
import com.pelvovel.cameraplus.sdk.search.history.SearchHistoryEntity;
import com.pelvovel.cameraplus.sdk.search.history.SearchHistoryRepository;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryRepository;
import com.pelvovel.cameraplus.sdk.search.query.SearchQueryResultItem;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;
import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestionsRepository;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.common.FrameCheckin;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SearchViewModel extends ViewModel {

    private MediatorLiveData<List<SearchSuggestion>> localSearchHistory;
    private MutableLiveData<List<SearchSuggestion>> remoteSearchSuggestions;
    private MutableLiveData<SearchMode> searchMode;
    private MutableLiveData<FrameCheckin> smartFrameCheckin;
    /**
     * Plain reference to the last smart check-in, which appendSmartResults reads as the base for
     * the next one; smartFrameCheckin is set with postValue, so its getValue can lag behind and
     * cannot serve this role.
     */
    private FrameCheckin latestSmartCheckin;
    private MutableLiveData<Boolean> smartSearchFeatureEnable;
    /**
     * Derived in the constructor from the query repository's result LiveData; each emission there
     * produces a new FrameCheckin here.
     */
    private LiveData<FrameCheckin> frameCheckin;

    private Listener<Boolean> focusListener;

    private SearchSuggestionsRepository suggestionsRepository;
    private SearchTask searchTask;
    private SearchQueryRepository queryRepository;
    private TimeController timeController;
    /**
     * Keywords already handed to the smart search; the shown code only adds to it, so a keyword is
     * smart-searched at most once per view model.
     */
    private List<String> searchedKeywords;

    /**
     * Takes the four collaborators from the CameraPlusUI platform; the other constructor accepts
     * them directly.
     */
    public SearchViewModel() {
        this(CameraPlusUI.getPlatform().getSearchHistoryRepository(),
                CameraPlusUI.getPlatform().getSearchSuggestionsRepository(),
                CameraPlusUI.getPlatform().getSearchQueryRepository(),
                CameraPlusUI.getPlatform().getTimeController()
        );
    }

    public SearchViewModel(SearchHistoryRepository searchHistoryRepository,
                           SearchSuggestionsRepository suggestionsRepository,
                           SearchQueryRepository queryRepository, TimeController timeController) {
        this.suggestionsRepository = suggestionsRepository;
        this.queryRepository = queryRepository;
        this.timeController = timeController;

        remoteSearchSuggestions = new MutableLiveData<>();

        localSearchHistory = new MediatorLiveData<>();
        // Seeded with an empty list so observers see no history rather than null before the
        // repository first emits.
        localSearchHistory.setValue(Collections.<SearchSuggestion>emptyList());

        smartFrameCheckin = new MutableLiveData<>();
        // Seed for the smart check-in: an empty Checkin at the current location, which the first
        // appendSmartResults call builds on.
        latestSmartCheckin = new FrameCheckin(new Checkin(), timeController.getCurrentSpaceTimeLocation());
        smartFrameCheckin.setValue(latestSmartCheckin);

        smartSearchFeatureEnable = new MutableLiveData<>();
        smartSearchFeatureEnable.setValue(false);

        searchMode = new MutableLiveData<>();
        searchMode.setValue(SearchMode.DEFAULT);

        this.searchedKeywords = new ArrayList<>();

        final LiveData<List<SearchHistoryEntity>> updateSource = searchHistoryRepository.getSearchHistory();

        // MediatorLiveData observes this source only while localSearchHistory itself has active
        // observers, so history updates arrive only then.
        localSearchHistory.addSource(updateSource, searchHistoryEntities -> onSearchHistoryLoaded(searchHistoryEntities));

        frameCheckin = Transformations.map(queryRepository.getSearchResultItemsLiveData(), items -> {
            // Null or empty results map to an empty check-in with a blank SpaceTimeLocation, so
            // observers receive an object, not null.
            if (items == null || items.size() == 0) {
                return new FrameCheckin(new Checkin(), new SpaceTimeLocation());
            }

            // The keyword is read from the repository when the mapping runs and names both the
            // point of interest and the sheet.
            String keyword = SearchViewModel.this.queryRepository.getKeyword();
            SpaceTimeLocation spaceTimeLocation = SearchViewModel.this.timeController.getCurrentSpaceTimeLocation();

            List<PointOfInterest> poiList = new ArrayList<>();
            Checkin checkin = new Checkin();
            checkin.setPois(poiList);
            checkin.setDate(spaceTimeLocation.getDate());
            checkin.setGeoLocation(spaceTimeLocation.getGeoLocation());

            FrameCheckin frameCheckin = new FrameCheckin(checkin, spaceTimeLocation);

            List<FrameInfo> frameInfos = new ArrayList<>();

            for (SearchQueryResultItem item : items) {
                // Each field is a list whose first element holds the value; ids arrive as strings
                // and are parsed to int.
                int frameId = Integer.parseInt((String) item.getFields().getFrame_id().get(0));
                int campaignId = Integer.parseInt((String) item.getFields().getCampaign_id().get(0));
                int retailerId = Integer.parseInt((String) item.getFields().getRetailer_id().get(0));
                String frameHint = null;
                if (item.getFields().getFrame_hint() != null) {
                    frameHint = (String) item.getFields().getFrame_hint().get(0);
                }
                String frameName = (String) item.getFields().getFrame_name().get(0);
                String campaignName =
                        item.getFields().getCampaign_name() == null || item.getFields().getCampaign_name().get(0) == null ? "" : (String) item.getFields().getCampaign_name().get(0);

                // Content types other than "sticker" and "deep_ar" stay DEFAULT.
                ContentType contentType = ContentType.DEFAULT;

                if (((String) item.getFields().getFrame_content_type().get(0)).equals("sticker")) {
                    contentType = ContentType.STICKER;
                } else if (((String) item.getFields().getFrame_content_type().get(0)).equals("deep_ar")) {
                    contentType = ContentType.DEEP_AR;
                }

                boolean movable = Integer.parseInt((String) item.getFields().getMovable().get(0)) != 0;
                long lastModify = ((Date) item.getFields().getLast_modified().get(0)).getTime();
                // Integer division of the parsed objid by 500, turned back into a string; for
                // objid "1234" this gives "2".
                String frameRatio = String.valueOf(Integer.parseInt((String) item.getFields().getObjid().get(0)) / 500);

                frameInfos.add(new FrameInfo(
                        frameId,
                        campaignId,
                        retailerId,
                        frameHint,
                        frameName,
                        campaignName,
                        null,
                        contentType,
                        movable,
                        lastModify,
                        frameRatio
                ));
            }

            // All results go into one SEARCH point of interest named by the keyword, placed in a
            // single sheet.
            poiList.add(new PointOfInterest(PointOfInterestType.SEARCH, keyword, null, null, 0, frameInfos));

            frameCheckin.getFrameSheets().add(new FrameSheet(frameCheckin, keyword, poiList));

            return frameCheckin;
        });
    }

    /**
     * Copies id, text and score from each history entity; a null list publishes an empty list.
     */
    private void onSearchHistoryLoaded(List<SearchHistoryEntity> list) {
        List<SearchSuggestion> searchSuggestions = new ArrayList<>();

        if (list != null) {
            for (SearchHistoryEntity entity : list) {
                SearchSuggestion searchSuggestion = new SearchSuggestion();
                searchSuggestion.setSuggestion(entity.getSuggestion());
                searchSuggestion.setId(entity.getId());
                searchSuggestion.setScore(entity.getScore());

                searchSuggestions.add(searchSuggestion);
            }
        }

        localSearchHistory.setValue(searchSuggestions);
    }

    /**
     * Appends the class's canonical name to the keyword, so "cat" becomes
     * "catcom.pelvovel.cameraplus.ui.search.SearchViewModel".
     */
    public static String generateKey(String keyword) {
        return keyword + SearchViewModel.class.getCanonicalName();
    }

    /**
     * Only SUCCESS results are appended and other statuses are dropped; tag is the keyword the
     * request was made for.
     */
    private void onSmartSearchResult(String tag, Resource resource) {
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            appendSmartResults(tag, (List<SearchQueryResultItem>) resource.getData());
        }
    }

    /**
     * Posts the data whatever the resource status; postValue lets the repository call back from
     * any thread.
     */
    private void onSuggestionsResult(Resource<List<SearchSuggestion>> resource) {
        remoteSearchSuggestions.postValue(resource.getData());
    }

    /**
     * Synchronized because search callbacks may arrive on background threads; reading and
     * replacing latestSmartCheckin must not interleave, or one keyword's result would be built on
     * a stale base and lost.
     */
    private synchronized void appendSmartResults(String tag, List<SearchQueryResultItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        FrameCheckin sourceCheckin = latestSmartCheckin;

        // The new check-in reuses the previous Checkin object but takes the current space-time
        // location.
        FrameCheckin frameCheckin = new FrameCheckin(sourceCheckin.getCheckin(), timeController.getCurrentSpaceTimeLocation());

        List<FrameInfo> frameInfos = new ArrayList<>();

        for (SearchQueryResultItem item : items) {
            int frameId = Integer.parseInt((String) item.getFields().getFrame_id().get(0));
            int campaignId = Integer.parseInt((String) item.getFields().getCampaign_id().get(0));
            int retailerId = Integer.parseInt((String) item.getFields().getRetailer_id().get(0));
            String frameHint = null;
            if (item.getFields().getFrame_hint() != null) {
                frameHint = (String) item.getFields().getFrame_hint().get(0);
            }
            String frameName = (String) item.getFields().getFrame_name().get(0);
            String campaignName =
                    item.getFields().getCampaign_name() == null || item.getFields().getCampaign_name().get(0) == null ? "" : (String) item.getFields().getCampaign_name().get(0);

            ContentType contentType = ContentType.DEFAULT;

            if (((String) item.getFields().getFrame_content_type().get(0)).equals("sticker")) {
                contentType = ContentType.STICKER;
            } else if (((String) item.getFields().getFrame_content_type().get(0)).equals("deep_ar")) {
                contentType = ContentType.DEEP_AR;
            }

            boolean movable = Integer.parseInt((String) item.getFields().getMovable().get(0)) != 0;
            long lastModify = ((Date) item.getFields().getLast_modified().get(0)).getTime();
            String frameRatio = String.valueOf(Integer.parseInt((String) item.getFields().getObjid().get(0)) / 500);

            frameInfos.add(new FrameInfo(
                    frameId,
                    campaignId,
                    retailerId,
                    frameHint,
                    frameName,
                    campaignName,
                    null,
                    contentType,
                    movable,
                    lastModify,
                    frameRatio
            ));
        }

        List<PointOfInterest> poiList = new ArrayList<>();

        // Carries over the point of interest of each group in the previous check-in's first sheet,
        // then appends one for this tag, so earlier smart results stay in the new sheet.
        if (sourceCheckin.getFrameSheets().size() > 0) {
            for (FrameGroup group : ((FrameSheet) sourceCheckin.getFrameSheets().get(0)).getGroups()) {
                poiList.add(group.getPointOfInterest());
            }
        }

        poiList.add(new PointOfInterest(PointOfInterestType.SEARCH, tag, null, null, 0, frameInfos));

        frameCheckin.getFrameSheets().add(new FrameSheet(frameCheckin, tag, poiList));

        // The plain reference is updated before posting so the next call builds on this result
        // even before the posted value reaches observers.
        latestSmartCheckin = frameCheckin;
        smartFrameCheckin.postValue(frameCheckin);
    }

    LiveData<Boolean> getSmartSearchFeatureEnable() {
        return smartSearchFeatureEnable;
    }

    public Listener<Boolean> getFocusListener() {
        return focusListener;
    }

    public LiveData<FrameCheckin> getFrameCheckin() {
        return frameCheckin;
    }

    public LiveData<List<SearchSuggestion>> getLocalSearchHistory() {
        return localSearchHistory;
    }

    public LiveData<List<SearchSuggestion>> getRemoteSearchSuggestions() {
        return remoteSearchSuggestions;
    }

    public LiveData<SearchMode> getSearchMode() {
        return searchMode;
    }

    public LiveData<FrameCheckin> getSmartFrameCheckin() {
        return smartFrameCheckin;
    }

    public void setFocusListener(Listener<Boolean> focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * postValue makes this callable off the main thread; observers see the new mode only once the
     * main thread applies it.
     */
    public void setSearchMode(SearchMode mode) {
        searchMode.postValue(mode);
    }

    public void setSmartSearchFeatureEnable(boolean smartSearchFeatureEnable) {
        this.smartSearchFeatureEnable.postValue(smartSearchFeatureEnable);
    }

    /**
     * Results come back through the repository's result LiveData and are mapped by frameCheckin.
     */
    public void updateSearch(String keyword) {
        queryRepository.querySearchKeyword(keyword);
    }

    /**
     * Keywords are handled in order and each new one is recorded before its request; e.g.
     * ["a","b"] then ["c","a","d"] searches a, b and c, then stops at a, so d is never searched.
     */
    public void updateSmartSearch(List<String> keywords) {
        for (String keyword : keywords) {
            // Stop at the first keyword that was already searched
            if (searchedKeywords.contains(keyword)) {
                return;
            } else {
                searchedKeywords.add(keyword);
            }

            // Created on first use and reused, so every smart keyword goes through the same task
            // and its executor.
            if (searchTask == null) {
                searchTask = new SmartSearchTask(suggestionsRepository, queryRepository);
            }

            // The lambda captures the keyword so each result is appended under its own tag.
            searchTask.getSearchResult(keyword, resource -> onSmartSearchResult(keyword, resource));
        }
    }

    /**
     * Goes straight to the repository rather than through the smart task; results land in
     * remoteSearchSuggestions.
     */
    public void updateSuggestions(String keyword) {
        suggestionsRepository.updateSuggestions(keyword, resource -> onSuggestionsResult(resource));
    }
}
