/*
 * Holds one search hit: an id plus a nested SearchResultField whose every attribute is a list of
 * strings or dates. Both classes are plain mutable holders with no-argument constructors, getters
 * and setters. Nothing is filled in or checked here, so each field stays null until its setter is
 * called.
 */
package com.pelvovel.cameraplus.sdk.search.query;

import java.util.Date;
import java.util.List;

public class SearchQueryResultItem {
    /**
     * Null until setFields is called; callers reading attributes must check it first.
     */
    private SearchResultField fields;

    /**
     * A plain string with no format check; it may be null on an item built with the no-argument
     * constructor.
     */
    private String id;

    public SearchQueryResultItem() {
    }

    public SearchResultField getFields() {
        return fields;
    }

    public String getId() {
        return id;
    }

    public void setFields(SearchResultField fields) {
        this.fields = fields;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Static nested class, so it can be created without an enclosing SearchQueryResultItem
     * instance. Each attribute is kept as a list, so a single hit can carry several values for the
     * same attribute and callers must handle empty, null or multi-valued lists. The snake_case
     * names are part of the getter and setter names, so renaming a field also changes its
     * accessors.
     */
    public static class SearchResultField {
        private List<String> active;

        private List<String> campaign_id;

        private List<String> campaign_name;

        /**
         * Kept as Date values, unlike the string attributes; the same holds for last_modified and
         * updated_on.
         */
        private List<Date> created_on;

        private List<String> frame_content_type;

        private List<String> frame_hint;

        private List<String> frame_id;

        private List<String> frame_name;

        private List<String> frame_type;

        private List<Date> last_modified;

        private List<String> movable;

        private List<String> objid;

        private List<String> relevance;

        private List<String> retailer_id;

        private List<String> retailer_name;

        private List<String> tag_id;

        private List<String> tag_name;

        private List<Date> updated_on;

        /**
         * Leaves every list null; nothing here sets a default empty list.
         */
        public SearchResultField() {
        }

        /**
         * Returns the stored list reference itself, so changes a caller makes to it show up in
         * this object; the other getters behave the same way.
         */
        public List<String> getActive() {
            return active;
        }

        public List<String> getCampaign_id() {
            return campaign_id;
        }

        public List<String> getCampaign_name() {
            return campaign_name;
        }

        public List<Date> getCreated_on() {
            return created_on;
        }

        public List<String> getFrame_content_type() {
            return frame_content_type;
        }

        public List<String> getFrame_hint() {
            return frame_hint;
        }

        public List<String> getFrame_id() {
            return frame_id;
        }

        public List<String> getFrame_name() {
            return frame_name;
        }

        public List<String> getFrame_type() {
            return frame_type;
        }

        public List<Date> getLast_modified() {
            return last_modified;
        }

        public List<String> getMovable() {
            return movable;
        }

        public List<String> getObjid() {
            return objid;
        }

        public List<String> getRelevance() {
            return relevance;
        }

        public List<String> getRetailer_id() {
            return retailer_id;
        }

        public List<String> getRetailer_name() {
            return retailer_name;
        }

        public List<String> getTag_id() {
            return tag_id;
        }

        public List<String> getTag_name() {
            return tag_name;
        }

        public List<Date> getUpdated_on() {
            return updated_on;
        }

        /**
         * Stores the given reference as-is, with no copy and no null check; the other setters
         * behave the same way.
         */
        public void setActive(List<String> active) {
            this.active = active;
        }

        public void setCampaign_id(List<String> campaign_id) {
            this.campaign_id = campaign_id;
        }

        public void setCampaign_name(List<String> campaign_name) {
            this.campaign_name = campaign_name;
        }

        public void setCreated_on(List<Date> created_on) {
            this.created_on = created_on;
        }

        public void setFrame_content_type(List<String> frame_content_type) {
            this.frame_content_type = frame_content_type;
        }

        public void setFrame_hint(List<String> frame_hint) {
            this.frame_hint = frame_hint;
        }

        public void setFrame_id(List<String> frame_id) {
            this.frame_id = frame_id;
        }

        public void setFrame_name(List<String> frame_name) {
            this.frame_name = frame_name;
        }

        public void setFrame_type(List<String> frame_type) {
            this.frame_type = frame_type;
        }

        public void setLast_modified(List<Date> last_modified) {
            this.last_modified = last_modified;
        }

        public void setMovable(List<String> movable) {
            this.movable = movable;
        }

        public void setObjid(List<String> objid) {
            this.objid = objid;
        }

        public void setRelevance(List<String> relevance) {
            this.relevance = relevance;
        }

        public void setRetailer_id(List<String> retailer_id) {
            this.retailer_id = retailer_id;
        }

        public void setRetailer_name(List<String> retailer_name) {
            this.retailer_name = retailer_name;
        }

        public void setTag_id(List<String> tag_id) {
            this.tag_id = tag_id;
        }

        public void setTag_name(List<String> tag_name) {
            this.tag_name = tag_name;
        }

        public void setUpdated_on(List<Date> updated_on) {
            this.updated_on = updated_on;
        }
    }
}
