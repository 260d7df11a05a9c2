package com.zalvevio.api.clc.search;

public class SearchField {
    /**
     * findSearchField checks this field before any database-specific one.
     */
    public static final SearchField QUERY = new SearchField("All Fields");

    private final String fieldType;

    public SearchField(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * @return the name of this field, e.g. "DNA Sequence Size:"
     * The name is displayed in the search field dropdown list.
     */
    @Override
    public String toString() {
        return fieldType;
    }

    /**
     * @return possible values that a user can select or enter for this field. Return null or an empty list to use
     * a text field for this search field.
     */
    public String[] getSearchFieldsValues() {
        return null;
    }

    /*
     * subclasses must override this method to support any given search field type
     */
    public boolean hasType(String text) {
        // Exact, case-sensitive match on the display name.
        return this.fieldType.equals(text);
    }

}
