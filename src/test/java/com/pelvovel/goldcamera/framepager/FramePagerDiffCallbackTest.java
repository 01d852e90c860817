/*
 * Checks which RecyclerView updates FramePagerDiffCallback produces when the pager's page list is
 * replaced. diff() runs DiffUtil.calculateDiff over the old and new lists and records each update
 * it dispatches as a short string, so a test can compare the whole result with one expected value.
 * The cases show that pages count as the same item when their type and frame match: a new page
 * object for the same frame gives a change, while a different type or frame gives a remove
 * followed by an insert.
 */
package com.pelvovel.goldcamera.framepager;

import static org.junit.Assert.assertEquals;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The updates the pager gets when a page list is replaced.
 */
public class FramePagerDiffCallbackTest {

    /**
     * An EMPTY page that has no frame; the test with a MENU page compares it against another page
     * without a frame.
     */
    private final FramePage empty = new FramePage(null, FramePage.FrameType.EMPTY);
    /**
     * Image pages whose frames have ids 1, 2 and 3, so each one is a different item.
     */
    private final FramePage a = imagePage(1);
    private final FramePage b = imagePage(2);
    private final FramePage c = imagePage(3);

    @Test
    public void aCopyOfTheSamePagesChangesNothing() {
        // The new list is a different list object holding the same page instances, and that
        // produces no updates at all.
        assertEquals("", diff(Arrays.asList(empty, a, b), new ArrayList<>(Arrays.asList(empty, a, b))));
    }

    @Test
    public void aLateFrameIsInsertedInPlace() {
        // b is missing from the old list, so one page is inserted at position 2 and a and c stay
        // where they are.
        assertEquals("insert 2x1;", diff(Arrays.asList(empty, a, c), Arrays.asList(empty, a, b, c)));
    }

    @Test
    public void aNewPageForTheSameFrameIsRebound() {
        // Same frame key, new page object (e.g. a sticker page re-made by the loader).
        assertEquals("change 1x1;", diff(Arrays.asList(empty, a), Arrays.asList(empty, imagePage(1))));
    }

    @Test
    public void pagesOfOtherTypesOrFramesAreReplaced() {
        FramePage menu = new FramePage(null, FramePage.FrameType.MENU);
        // Neither page has a frame, but their types differ, so DiffUtil sees two different items
        // rather than one changed item.
        assertEquals("remove 0x1;insert 0x1;", diff(Arrays.asList(empty, a), Arrays.asList(menu, a)));
        // Same type but frames 1 and 2, so the page at position 1 is removed and a new one
        // inserted there.
        assertEquals("remove 1x1;insert 1x1;", diff(Arrays.asList(empty, a), Arrays.asList(empty, b)));
    }

    /**
     * Only the id varies between pages; every other FrameInfo field is fixed, apart from the name
     * that is built from the id.
     */
    private static FramePage imagePage(int frameId) {
        FrameInfo info = new FrameInfo(frameId, 1, 1, "hint", "Frame " + frameId, "campaign", null,
                ContentType.DEFAULT, false, 0L, "frames");
        return new FramePage(new Frame(info), FramePage.FrameType.IMAGE);
    }

    /**
     * Each update becomes "insert PxN;", "remove PxN;", "move A>B;" or "change PxN;", written in
     * the order DiffUtil dispatches them. An empty string means no updates, and payloads are
     * ignored.
     */
    private static String diff(List<FramePage> oldPages, List<FramePage> newPages) {
        StringBuilder updates = new StringBuilder();
        DiffUtil.calculateDiff(new FramePagerDiffCallback(oldPages, newPages)).dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                updates.append("insert ").append(position).append('x').append(count).append(';');
            }

            @Override
            public void onRemoved(int position, int count) {
                updates.append("remove ").append(position).append('x').append(count).append(';');
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                updates.append("move ").append(fromPosition).append('>').append(toPosition).append(';');
            }

            @Override
            public void onChanged(int position, int count, @Nullable Object payload) {
                updates.append("change ").append(position).append('x').append(count).append(';');
            }
        });
        return updates.toString();
    }
}
