/*
 * Turns each name token into a search guide keyed by its placeholder and labelled with its
 * description, with one selection per guide.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.List;

public class RenameSearchGuides {
    public static List<SearchGuide> getAsSearchGuides(List<? extends NameToken> nameTokens) {
        List<SearchGuide> result = new ArrayList<>(nameTokens.size());
        for(NameToken token : nameTokens) {
            String description = token.getDescription();
            // Both arguments are the description's length, for example 13 and 13 for "Parent
            // folder".
            SearchGuide.GuideSelection selection = new SearchGuide.GuideSelection(description.length(), description.length());
            SearchGuide.GuideSelection[] selections = {selection};
            result.add(new SearchGuide(token.getPlaceholder(), description, selections));
        }
        return result;
    }
}
