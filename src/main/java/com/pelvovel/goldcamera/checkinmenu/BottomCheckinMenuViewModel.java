/*
 * Holds the state of the bottom check-in menu: the current cell list, the chosen menu, the alert
 * and the selected cell, each published through LiveData. updateCheckin rebuilds the cells from a
 * menu's frame sheet and keeps a selection whose title and subtitle still match. selectCell and
 * showPlaceholders change the current list and repost it, and clearCheckin empties everything.
 * Most updates use postValue, so observers see them later on the main thread; setAlert uses
 * setValue and must run on the main thread.
 */
package com.pelvovel.goldcamera.checkinmenu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.menu.CheckinMenu;
import com.pelvovel.goldcamera.alertbox.AlertBox;

import java.util.ArrayList;
import java.util.List;

public class BottomCheckinMenuViewModel extends ViewModel {
    private List<CheckinMenuCell> cellList;
    private CheckinMenu checkinMenu;
    private MutableLiveData<AlertBox> alertLiveData;
    private MutableLiveData<List<CheckinMenuCell>> cellsLiveData;
    private MutableLiveData<CheckinMenuCell> selectedCellLiveData;
    private MutableLiveData<CheckinMenu> checkinMenuLiveData;
    /**
     * True once six placeholder cells have been added, so showPlaceholders does not add them
     * twice. Only clearCheckin or updateCheckin can reset it.
     */
    private boolean placeholdersShown;

    public BottomCheckinMenuViewModel() {
        cellsLiveData = new MutableLiveData<>();
        selectedCellLiveData = new MutableLiveData<>();
        alertLiveData = new MutableLiveData<>();
        checkinMenuLiveData = new MutableLiveData<>();
    }

    /**
     * Appends the class name to the caller's key, so the key "ar" becomes "ar" followed by the
     * full class name. This gives each caller a distinct provider key.
     */
    public static String generateKey(String viewModelKey) {
        return viewModelKey + BottomCheckinMenuViewModel.class.getCanonicalName();
    }

    /**
     * The stored list and the posted one are separate empty lists; with an empty stored list,
     * selectCell ignores every index.
     */
    public void clearCheckin() {
        placeholdersShown = false;
        cellList = new ArrayList<>();
        cellsLiveData.postValue(new ArrayList<>());
        selectedCellLiveData.postValue(null);
    }

    public LiveData<AlertBox> getAlert() {
        return alertLiveData;
    }

    public LiveData<List<CheckinMenuCell>> getCells() {
        return cellsLiveData;
    }

    public CheckinMenu getCheckinMenu() {
        return checkinMenu;
    }

    public LiveData<CheckinMenu> getCheckinMenuLiveData() {
        return checkinMenuLiveData;
    }

    public LiveData<CheckinMenuCell> getSelectedCell() {
        return selectedCellLiveData;
    }

    /**
     * Works on the newest list set, even if its post is not delivered yet. A missing list or an
     * out-of-range index does nothing. Cells are changed in place and the same list is reposted.
     */
    public void selectCell(int index) {
        if (cellList != null && index >= 0 && index < cellList.size()) {
            CheckinMenuCell selectedCell = cellList.get(index);
            // Select the chosen cell and deselect the other real cells
            for (CheckinMenuCell cell : cellList) {
                if (cell == selectedCell) {
                    cell.select();
                } else if (!cell.isPlaceholder()) {
                    cell.deselect();
                }
            }

            // Reposts the same list object. The cells were changed in place, and observers such as
            // the controller re-read each cell's selected flag.
            cellsLiveData.postValue(cellList);
            selectedCellLiveData.postValue(cellList.get(index));
        }
    }

    public void setAlert(AlertBox alert) {
        alertLiveData.setValue(alert);
    }

    /**
     * If no list exists yet, the flag is still set and nothing is added, so a later call adds
     * nothing either.
     */
    public void showPlaceholders() {
        if (!placeholdersShown) {
            placeholdersShown = true;

            if (cellList != null) {
                // A copy is extended rather than the current list, so a list already posted to
                // observers is not changed underneath them.
                List<CheckinMenuCell> updatedCellList = new ArrayList<>(cellList);

                for (int i = 0; i < 6; i++) {
                    updatedCellList.add(new CheckinMenuCell());
                }

                cellList = updatedCellList;

                cellsLiveData.postValue(updatedCellList);
            }
        }
    }

    /**
     * The flag follows the caller's choice even when no sheet exists, and in that case no cells
     * are built or posted.
     */
    public void updateCheckin(CheckinMenu checkinMenu, boolean placeholders) {
        placeholdersShown = placeholders;
        this.checkinMenu = checkinMenu;

        if (checkinMenu.getFrameSheet() != null) {
            // getValue returns only the last delivered value, so a selection still waiting in a
            // post is not seen here.
            CheckinMenuCell oldSelectedCell = selectedCellLiveData.getValue();
            List<CheckinMenuCell> newCellList = new ArrayList<>();
            for (FrameGroup frameGroup : checkinMenu.getFrameSheet().getGroups()) {
                CheckinMenuCell cell = new CheckinMenuCell(frameGroup);
                newCellList.add(cell);

                // Cells match on both title and subtitle. A location at a new distance gets a new
                // subtitle, so it loses its selection. The selected cell is not reposted, so
                // getSelectedCell may still hold the old cell object.
                if (oldSelectedCell != null && StringUtils.equals(oldSelectedCell.getTitle(), cell.getTitle()) && StringUtils.equals(oldSelectedCell.getSubtitle(), cell.getSubtitle())) {
                    cell.select();
                    oldSelectedCell = cell;
                }
            }

            if (placeholders) {
                // Six empty cells follow the real ones; placeholder rows cannot be picked from the
                // list.
                for (int i = 0; i < 6; i++) {
                    newCellList.add(new CheckinMenuCell());
                }
            }

            cellList = newCellList;
            cellsLiveData.postValue(newCellList);
            checkinMenuLiveData.postValue(checkinMenu);
        }
    }
}
