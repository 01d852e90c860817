package com.pelvovel.cameraplus.sdk.search.suggestions;

/**
 * One search suggestion, from the server's suggest endpoint or from the local search history.
 */
public class SearchSuggestion {
    private String suggestion;
    private String id;
    private int score;

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
