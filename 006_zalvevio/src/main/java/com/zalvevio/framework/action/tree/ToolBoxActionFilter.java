/*
 * Decides which actions and groups match the toolbox search text. An action matches if
 * SearchStringHelper accepts its name, tooltip paragraphs or aliases, or if the first letters of
 * its name match. A group matches on its name alone. FilterActionGroupTreeNode calls satisfies for
 * every node it builds.
 */
package com.zalvevio.framework.action.tree;

import com.zalvevio.api.clc.plugins.editors.table.SearchStringHelper;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.AliasProvider;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class ToolBoxActionFilter {
    private final SearchStringHelper searchStringHelper;
    /**
     * When true, an action's tooltip paragraphs are added to the terms it is matched against.
     */
    private boolean searchTooltip;

    public ToolBoxActionFilter(String searchText, boolean searchTooltip) {
        this.searchTooltip = searchTooltip;
        this.searchStringHelper = new SearchStringHelper(searchText, false, false);
    }

    /**
     * A match on the full terms or on the first letters of the name is enough.
     */
    public boolean satisfies(ClcAction action) {
        Collection<String> searchTerms = getSearchTerms(action);
        boolean bySearchTerms = searchStringHelper.matches(searchTerms);
        boolean byFirstLetters = searchStringHelper.matchesByFirstLetters(action.getName());
        return bySearchTerms || byFirstLetters;
    }

    public boolean satisfiesByName(String name) {
        return searchStringHelper.matches(name);
    }

    public boolean satisfies(ActionGroup actionGroup) {
        String name = actionGroup.getName();
        return satisfiesByName(name);
    }

    /**
     * Returns just the name when there is nothing else to search: no aliases, and either no
     * tooltips or a single tooltip equal to the name. Otherwise the list holds the name, then the
     * tooltips, then the aliases, so the name can appear twice.
     */
    private Collection<String> getSearchTerms(final ClcAction action) {
        String       name = action.getName();
        String[] toolTips = searchTooltip ? action.getToolTipHtmlParagraphs() : null;
        boolean noSearchOnToolTips = toolTips == null || (toolTips.length == 1 && Objects.equals(name, toolTips[0]));
        Collection<String> aliases;
        if (action instanceof AliasProvider) {
            aliases = ((AliasProvider)action).getAliases();
        } else {
            aliases = Collections.emptySet();
        }
        boolean noSearchOnAliases = aliases.isEmpty();
        if (noSearchOnToolTips && noSearchOnAliases) {
            return Collections.singleton(name);
        }
        Collection<String> searchTerms = new ArrayList<String>();
        searchTerms.add(name);
        if (toolTips != null) {
            searchTerms.addAll(Arrays.asList(toolTips));
        }
        searchTerms.addAll(aliases);
        return searchTerms;
    }
}
