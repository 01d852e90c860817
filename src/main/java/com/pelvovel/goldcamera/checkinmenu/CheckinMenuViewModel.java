/*
 * Holds the check-in menu's state: a list of place cells with optional trailing placeholders, a
 * separate global cell for the header row, the selected cell, the around-me name, menu visibility
 * with its animation flag, the alert, the orientation with usable dimensions, and the scroll
 * position. updateCheckin builds the cells from a Checkin through a FrameSheet and selects the
 * global cell. selectCell and selectGlobal change the cells' selection flags, then publish both
 * the list and the selected cell. The list is published by posting the object held in cells, so
 * observers see the cells' flags as they were changed.
 */
package com.pelvovel.goldcamera.checkinmenu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.ui.common.FrameCheckin;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.goldcamera.alertbox.AlertBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Source of truth of the check-in menu.
 */
@Deprecated
public class CheckinMenuViewModel extends ViewModel {

    /**
     * Set just before menu visibility changes, so the fragment reads the matching value when its
     * visibility observer runs.
     */
    private boolean animated;
    /**
     * Null until updateCheckin runs, and again after clearCheckin; selectGlobal does nothing while
     * it is null.
     */
    private CheckinMenuCell globalCell;
    private List<CheckinMenuCell> cells;
    /**
     * Whether six placeholder cells follow the real ones. updateCheckin reads it, so it lasts
     * across check-ins until clearCheckin or the three-argument updateCheckin resets it.
     */
    private boolean placeholdersShown;
    private boolean userSelected;
    /**
     * Only a user selection resets this to false; other code marks it true through
     * setSelectionHandled.
     */
    private boolean selectionHandled;
    private int width;
    private int height;
    private MutableLiveData<List<CheckinMenuCell>> cellsLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckinMenuCell> selectedCellLiveData = new MutableLiveData<>();
    private MutableLiveData<String> aroundMeNameLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> menuVisibleLiveData = new MutableLiveData<>();
    private MutableLiveData<AlertBox> alertLiveData = new MutableLiveData<>();
    private MutableLiveData<ScreenOrientation> screenOrientationLiveData = new MutableLiveData<>();

    private MutableLiveData<ListViewScrollPosition> scrollPositionLiveData = new MutableLiveData<>();

    public CheckinMenuViewModel() {

        // A non-null scroll position is set here because setScrollPosition reads and changes it
        // without a null check. The menu starts out hidden.
        scrollPositionLiveData.setValue(new ListViewScrollPosition());
        menuVisibleLiveData.setValue(false);
    }

    public void clearCheckin() {

        // Drops the placeholder flag and publishes an empty list and a null selection.
        placeholdersShown = false;
        cells = new ArrayList<>();
        cellsLiveData.postValue(new ArrayList<>());

        globalCell = null;
        selectedCellLiveData.postValue(null);
    }

    public LiveData<AlertBox> getAlert() {

        return alertLiveData;
    }

    public LiveData<String> getAroundMeName() {

        return aroundMeNameLiveData;
    }

    public LiveData<List<CheckinMenuCell>> getCells() {

        return cellsLiveData;
    }

    public int getHeight() {

        return height;
    }

    public LiveData<ScreenOrientation> getScreenOrientation() {

        return screenOrientationLiveData;
    }

    public LiveData<ListViewScrollPosition> getScrollPosition() {

        return scrollPositionLiveData;
    }

    public LiveData<CheckinMenuCell> getSelectedCell() {

        return selectedCellLiveData;
    }

    public int getWidth() {

        return width;
    }

    public boolean hasSelectionBeenHandled() {

        return selectionHandled;
    }

    public void hideMenu(boolean animated) {

        this.animated = animated;
        menuVisibleLiveData.setValue(false);
    }

    public boolean isAnimated() {

        return animated;
    }

    public LiveData<Boolean> isMenuVisible() {

        return menuVisibleLiveData;
    }

    public boolean isUserSelected() {

        return userSelected;
    }

    public void selectCell(int index, boolean userSelected) {

        // An index out of range, or no list set yet, is ignored and changes no state.
        if (cells == null || index < 0 || index >= cells.size()) {
            return;
        }

        this.userSelected = userSelected;
        if (userSelected) {
            selectionHandled = false;
        }

        CheckinMenuCell selectedCell = cells.get(index);
        // Cells are compared by identity. The chosen cell is selected and every other real cell is
        // deselected, while other placeholders keep their state. For example, with cells [A, B,
        // P], selectCell(1) deselects A, selects B and leaves P alone.
        for (CheckinMenuCell cell : cells) {
            if (cell == selectedCell) {
                cell.select();
            } else if (!cell.isPlaceholder()) {
                cell.deselect();
            }
        }
        cellsLiveData.postValue(cells);

        selectedCellLiveData.postValue(selectedCell);
    }

    public void selectGlobal(boolean userSelected) {

        if (globalCell == null) {
            return;
        }
        this.userSelected = userSelected;

        if (userSelected) {
            selectionHandled = false;
        }

        // Unlike selectCell, this deselects every cell, placeholders included.
        if (cells != null) {
            for (CheckinMenuCell cell : cells) {
                cell.deselect();
            }
        }
        cellsLiveData.postValue(cells);

        selectedCellLiveData.postValue(globalCell);
    }

    public void setAlert(AlertBox alert) {

        alertLiveData.setValue(alert);
    }

    public void setScreenOrientation(ScreenOrientation screenOrientation, int width, int height) {

        this.width = width;
        this.height = height;

        screenOrientationLiveData.setValue(screenOrientation);
    }

    public void setScrollPosition(int index, int offset) {

        // Publishes only a real change. The stored object is changed in place, then posted again
        // so observers are notified.
        if (scrollPositionLiveData.getValue().getIndex() != index ||
                scrollPositionLiveData.getValue().getOffset() != offset) {
            scrollPositionLiveData.getValue().setIndex(index);
            scrollPositionLiveData.getValue().setOffset(offset);
            scrollPositionLiveData.postValue(scrollPositionLiveData.getValue());
        }
    }

    public void setSelectionHandled(boolean handled) {

        selectionHandled = handled;
    }

    public void showMenu(boolean animated) {

        this.animated = animated;
        menuVisibleLiveData.setValue(true);
    }

    public void showPlaceholders() {

        // Adds placeholders at most once. If no list exists yet, only the flag is set, and the
        // next updateCheckin appends the six cells.
        if (!placeholdersShown) {
            placeholdersShown = true;
            if (cells != null) {
                List<CheckinMenuCell> newCells = new ArrayList<>(cells);
                for (int i = 0; i < 6; i++) {
                    newCells.add(new CheckinMenuCell());
                }
                cells = newCells;
                cellsLiveData.postValue(newCells);
            }
        }
    }

    public void updateCheckin(Checkin checkin, boolean useLocalImages) {

        if (checkin == null) {
            return;
        }

        CheckinMenuCell lastSelectedCell = selectedCellLiveData.getValue();
        List<CheckinMenuCell> newCells = new ArrayList<>();

        // The header row stands for the check-in's global frames, as a GLOBAL place named after the
        // around-me name, so globalCell is kept out of the list. One sheet holds every place, so
        // each cell's group can reach it.
        List<PointOfInterest> pois = new ArrayList<>(checkin.getPois());
        // The global place goes first, so group 0 of the sheet becomes globalCell.
        pois.add(0, new PointOfInterest(PointOfInterestType.GLOBAL, checkin.getAroundMeName(), null, null, 0,
                checkin.getGlobalFrameInfoList()));
        FrameCheckin frameCheckin = new FrameCheckin(checkin,
                new SpaceTimeLocation(checkin.getGeoLocation(), checkin.getDate(), null));
        FrameSheet frameSheet = new FrameSheet(frameCheckin, "Around Me", pois);
        frameCheckin.getFrameSheets().add(frameSheet);
        globalCell = new CheckinMenuCell(frameSheet.getGroups().get(0));

        // subList starts at 1 to skip the global group and ends at the number of places; it throws
        // if the sheet has fewer groups than places.
        for (FrameGroup group : frameSheet.getGroups().subList(1, pois.size())) {
            // With local images no place gets a cell, so the list holds only placeholders, if they
            // are shown.
            if (useLocalImages) {
                continue;
            }
            // Lists a place only if it has no DEEP_AR frame: AR lenses don't apply to a photo.
            Iterator<FrameInfo> iterator = group.getPointOfInterest().getFrameInfoList().iterator();
            boolean deepAr = false;
            // Stops at the first DEEP_AR frame.
            while (iterator.hasNext() && !deepAr) {
                deepAr = iterator.next().getContentType() == ContentType.DEEP_AR;
            }
            if (!deepAr) {
                newCells.add(new CheckinMenuCell(group));
            }
        }

        // Add placeholders.
        if (placeholdersShown) {
            for (int i = 0; i < 6; i++) {
                newCells.add(new CheckinMenuCell());
            }
        }
        cells = newCells;

        aroundMeNameLiveData.postValue(checkin.getAroundMeName());
        cellsLiveData.postValue(newCells);
        // A new check-in clears the user-selected flag and selects the global cell;
        // selectionHandled is left as it was.
        userSelected = false;
        selectedCellLiveData.postValue(globalCell);
    }

    /**
     * The flag is set before delegating so the two-argument update adds or skips placeholders to
     * match. A null check-in returns first and leaves the flag unchanged.
     */
    public void updateCheckin(Checkin checkin, boolean useLocalImages, boolean showPlaceholders) {

        if (checkin == null) {
            return;
        }
        placeholdersShown = showPlaceholders;

        updateCheckin(checkin, useLocalImages);
    }
}
