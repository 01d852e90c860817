/*
 * Shares the viewer's state between the pager fragment and other screens of the same activity: the
 * item list, the swipe flag, the selected index and item, and a cache of MediaItemInfo per item.
 * The fragment supplies a BitmapSource and reports page changes and decoded info. Callers observe
 * getSelectedMediaItemInfo, which is re-posted whenever the selection changes or info for the
 * selected item arrives. Most updates use postValue, so they can be called off the main thread and
 * reach observers later; setScrollable and the constructor use setValue instead.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaViewerViewModel extends ViewModel {
    private MutableLiveData<List<MediaItem>> mediaItems = new MutableLiveData<List<MediaItem>>();
    private MutableLiveData<Boolean> scrollable = new MutableLiveData<Boolean>();
    /**
     * Set by the fragment once its view exists; until then getBitmapInView returns null.
     */
    private BitmapSource bitmapSource;
    private Listener<MediaItem> playButtonListener;
    private int selectedIndex;
    /**
     * The item at selectedIndex in the latest list, used to decide whether newly reported info
     * belongs to the current page.
     */
    private MediaItem selectedItem;
    private MutableLiveData<MediaItemInfo> selectedMediaItemInfo = new MutableLiveData<MediaItemInfo>();
    /**
     * Keyed by the MediaItem object, and MediaItem does not override equals, so lookups match only
     * the same instance.
     */
    private Map<MediaItem, MediaItemInfo> mediaItemInfos = new HashMap<MediaItem, MediaItemInfo>();

    public MediaViewerViewModel() {
        // Swiping is enabled until a caller turns it off.
        scrollable.setValue(true);
    }

    void setBitmapSource(BitmapSource bitmapSource) {
        this.bitmapSource = bitmapSource;
    }

    /**
     * 获取当前bitmap，根据对应的listener返回
     * @return bitmap
     */
    public Bitmap getBitmapInView() {
        if (bitmapSource == null) {
            return null;
        }
        return bitmapSource.getBitmap();
    }

    public LiveData<List<MediaItem>> getMediaItems() {
        return mediaItems;
    }

    public Listener<MediaItem> getPlayButtonListener() {
        return playButtonListener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public LiveData<MediaItemInfo> getSelectedMediaItemInfo() {
        return selectedMediaItemInfo;
    }

    public LiveData<Boolean> isScrollable() {
        return scrollable;
    }

    public void setMediaItemInfo(MediaItemInfo mediaItemInfo) {
        // Only the first info for each item is kept; later reports for the same item, such as
        // after a reload, are ignored.
        if (!mediaItemInfos.containsKey(mediaItemInfo.getMediaItem())) {
            mediaItemInfos.put(mediaItemInfo.getMediaItem(), mediaItemInfo);
            // Posts only when the item is the one currently selected, so pages loading in the
            // background fill the cache silently.
            if (mediaItemInfo.getMediaItem() == selectedItem) {
                selectedMediaItemInfo.postValue(mediaItemInfo);
            }
        }
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        setMediaItems(mediaItems, 0);
    }

    /**
     * Posting the list together with the index lets the fragment's observer move the pager to
     * startIndex once the list arrives.
     */
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex) {
        selectedIndex = startIndex;
        this.mediaItems.postValue(mediaItems);
        // An out-of-range index, an empty list or a null list clears the selected info; an
        // in-range item with nothing cached posts nothing and waits for setMediaItemInfo.
        if (mediaItems != null && mediaItems.size() > startIndex) {
            selectedItem = mediaItems.get(startIndex);
            MediaItemInfo mediaItemInfo = mediaItemInfos.get(selectedItem);
            if (mediaItemInfo != null) {
                selectedMediaItemInfo.postValue(mediaItemInfo);
            }
        } else {
            selectedMediaItemInfo.postValue(null);
        }
    }

    public void setPlayButtonListener(Listener<MediaItem> listener) {
        playButtonListener = listener;
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void setScrollable(boolean isScrollable) {
        scrollable.setValue(isScrollable);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        List<MediaItem> mediaItems = this.mediaItems.getValue();
        // An index outside the current list posts null instead of leaving the previous page's
        // info.
        if (mediaItems != null && mediaItems.size() > index) {
            selectedItem = mediaItems.get(index);
            // Re-posts the cached info so observers follow the newly selected page. Null goes first,
            // so an info that setMediaItemInfo posts meanwhile from Glide's thread still wins.
            selectedMediaItemInfo.postValue(null);
            MediaItemInfo mediaItemInfo = mediaItemInfos.get(selectedItem);
            if (mediaItemInfo != null) {
                selectedMediaItemInfo.postValue(mediaItemInfo);
            }
        } else {
            selectedMediaItemInfo.postValue(null);
        }
    }

    /**
     * 基于viewModel的bitmap获取回调接口
     */
    interface BitmapSource {
        /**
         * 当前View的bitmap缓存，基于cache构造实现
         * @return 返回当前bitmap
         */
        Bitmap getBitmap();
    }
}
