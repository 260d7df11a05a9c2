/*
 * Builds a read-only list of up to ten action entries from invocation statistics supplied by the
 * caller, ordered by descending weight. setActionInfo must be called before getEntries or
 * iterator, or getEntries throws. Each call sorts a copy of the statistics, looks up each key in
 * the shared workbench action manager, skips keys with no registered action, and wraps the rest as
 * FrequentActionEntry objects numbered by their place in the result.
 */
package com.zalvevio.framework.action.tree.favorites;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.tree.FrequentActionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of the 10 most used actions,
 * returned when the getEntries method is called of this
 * container.
 */
public class FrequentContainer extends AbstractFavoritesEntry implements FavoritesContainer 
{

    private static final long serialVersionUID = 6153807525413814132L;

    public static final int UNOBFUSCATED = 0;

    private String name;

    private String tooltip;

    /**
     * Transient, so after deserialization it is null until setActionInfo is called again.
     */
    private transient List<FrequentActionInfo> actionInfoList;

    private static final Comparator<FrequentActionInfo> COMPARATOR = new Comparator<FrequentActionInfo>()
    {
        @Override
        public int compare(FrequentActionInfo o1, FrequentActionInfo o2)
        {
            // The arguments are swapped so higher weights sort first; for example, weights 3.0 and
            // 5.0 put the 5.0 entry first.
            return Double.compare(o2.invocationWeight, o1.invocationWeight);
        }
    };

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setTooltip(String tt)
    {
        this.tooltip = tt;
    }

    @Override
    public String getTooltip()
    {
        return tooltip;
    }

    public List<FavoritesEntry> getEntries()
    {
        if (actionInfoList == null)
        {
            throw new RuntimeException("setActionInfo(...) must be called first");
        }
        // Sorting a copy leaves the caller's list in its own order.
        List<FrequentActionInfo> sorted = new ArrayList<FrequentActionInfo>(actionInfoList);
        Collections.sort(sorted, COMPARATOR);

        List<FavoritesEntry> rv = CreateList.of();
        for (FrequentActionInfo info : sorted)
        {
            // Skipped keys do not count toward the cap, so twelve infos with two unregistered keys
            // still yield ten entries.
            if (rv.size() >= 10)
            {
                return rv;
            }
            ClcAction action = WorkbenchManager.getSharedInstance().getActionManager().getAction(info.actionKey);
            if (action == null)
            {
                continue;
            }
            // rv.size() is read before the add, so positions run 0, 1, 2 and so on with no gaps,
            // even when keys were skipped.
            rv.add(new FrequentActionEntry(info.actionKey, rv.size(), FavoritesEntryAccess.READ_ONLY_ACCESS));
        }
        return rv;
    }

    @Override
    public String toString()
    {
        return "FrequentContainer [name=" + name + "]";
    }

    public void setActionInfo(List<FrequentActionInfo> ActionInformation)
    {
        this.actionInfoList = ActionInformation;
    }

    @Override
    public Iterator<FavoritesEntry> iterator()
    {
        // Each iteration calls getEntries again, so the list is re-sorted and re-resolved against
        // the action manager every time.
        return getEntries().iterator();
    }
}
