/*
 * Backs the search field's dropdown with one list that holds either local history or remote
 * suggestions. History mode adds a header row at position 0 with a clear-history button, so
 * counts, items and view types shift by one. The filter hands back the current list unchanged,
 * because filtering happens in the view model rather than in this adapter.
 */
package com.pelvovel.cameraplus.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.search.suggestions.SearchSuggestion;
import com.pelvovel.cameraplus.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SearchSuggestionAdapter extends ArrayAdapter<SearchSuggestion> implements Filterable {
    private SuggestionFilter filter;
    /**
     * The list actually shown; getCount and getItem read this rather than the ArrayAdapter's own
     * copy.
     */
    private List<SearchSuggestion> suggestions;
    private int itemLayoutId;
    /**
     * True while the shown list is local history, which enables the header row.
     */
    private boolean headerVisible = false;
    private ClearHistoryListener listener;

    public static final int TYPE_HEADER = 0;

    private void onClearHistoryClicked(View view) {
        if (listener != null) {
            listener.onClearHistory();
        }
    }

    SearchSuggestionAdapter(Context context, int resource) {
        super(context, resource, new ArrayList<>());
        suggestions = new ArrayList<>();
        itemLayoutId = resource;
    }

    void updateSuggestions(List<SearchSuggestion> searchSuggestions, boolean isFromLocalHistory) {
        // A reference check: passing the same list instance again does nothing, so LiveData
        // repeats of an unchanged list cause no redraw.
        if (suggestions != searchSuggestions) {
            clear();
            addAll(searchSuggestions);
            suggestions = searchSuggestions;
            headerVisible = isFromLocalHistory;
            notifyDataSetChanged();
        }
    }

    /**
     * Example: three history items give 4 rows (header plus items), while zero history items give
     * 0, so an empty history shows no lone header.
     */
    @Override
    public int getCount() {
        if (headerVisible) {
            return suggestions.size() == 0 ? 0 : suggestions.size() + 1;
        }
        return suggestions.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SuggestionFilter();
        }

        return filter;
    }

    /**
     * The header position yields a fresh empty SearchSuggestion; otherwise the offset is removed,
     * so with a header, position 2 maps to suggestions.get(1).
     */
    @Override
    public SearchSuggestion getItem(int position) {
        if (headerVisible && position == 0) {
            return new SearchSuggestion();
        } else {
            return suggestions.get(headerVisible ? position - 1 : position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (headerVisible && position == 0) {
            return TYPE_HEADER;
        } else {
            return 1;
        }
    }

    @NotNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Object viewHolder;
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_HEADER) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_pelvovel_ui_item_search_suggestion_header, parent, false);
                HeaderViewHolder headerViewHolder = new HeaderViewHolder();
                headerViewHolder.clearHistoryButton = convertView.findViewById(R.id.clearHistoryButton);
                viewHolder = headerViewHolder;
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
                ItemViewHolder itemViewHolder = new ItemViewHolder();
                itemViewHolder.suggestionTextView = convertView.findViewById(R.id.suggestionTextView);
                viewHolder = itemViewHolder;
            }
            convertView.setTag(viewHolder);
        }

        if (getItemViewType(position) == SearchSuggestionAdapter.TYPE_HEADER) {
            HeaderViewHolder viewHolderCast = (HeaderViewHolder) convertView.getTag();
            // The click listener is reset on every bind because header views may be recycled.
            viewHolderCast.clearHistoryButton.setOnClickListener(this::onClearHistoryClicked);
        } else {
            ItemViewHolder viewHolderCast = (ItemViewHolder) convertView.getTag();
            viewHolderCast.suggestionTextView.setText(Objects.requireNonNull(getItem(position)).getSuggestion());
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class HeaderViewHolder {
        Button clearHistoryButton;
    }

    private static class ItemViewHolder {
        TextView suggestionTextView;
    }

    private class SuggestionFilter extends Filter {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((SearchSuggestion) resultValue).getSuggestion();
        }

        /**
         * Any non-null constraint, even an empty one, returns the current list as is; a null
         * constraint returns empty results, and publishResults then swaps in an empty list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (constraint != null) {
                List<SearchSuggestion> searchSuggestions = suggestions;
                filterResults.values = searchSuggestions;
                filterResults.count = searchSuggestions.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            if (filterResults.values != null) {
                suggestions = (List<SearchSuggestion>) filterResults.values;
            } else {
                suggestions = new ArrayList<SearchSuggestion>();
            }

            // An empty result invalidates the data, which closes the dropdown instead of showing
            // an empty popup.
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    interface ClearHistoryListener {
        void onClearHistory();
    }

    public void setListener(ClearHistoryListener listener) {
        this.listener = listener;
    }
}
