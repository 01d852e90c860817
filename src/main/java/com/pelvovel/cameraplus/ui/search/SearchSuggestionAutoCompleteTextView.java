/*
 * An autocomplete field that always counts its text as long enough to filter. This lets the
 * dropdown open on an empty field, which the search screen uses to show history.
 */
package com.pelvovel.cameraplus.ui.search;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SearchSuggestionAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public SearchSuggestionAutoCompleteTextView(Context context) {
        super(context);
    }

    public SearchSuggestionAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchSuggestionAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
