/*
 * Adds a "Copy Cell" entry to a table's context menu. The entry puts the clicked cell's text on
 * the system clipboard. The constructor turns the cell value into plain text once.
 * getCopyOfActionGroupWithCopyCellAction copies the context action group and inserts the new
 * action into whichever group already holds an action named "Copy".
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.LongTableString;
import com.zalvevio.api.base.util.table.MultiValueLongTableString;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

final class CopyTableCellAction extends ClcAction
{
    private static final long serialVersionUID = 1;

    private final String cellContents;

    public CopyTableCellAction(Object contents)
    {
        // Null becomes empty text, which keeps the action disabled. The instanceof chain picks a
        // conversion by value type. HTML is stripped, and long strings give their full rather than
        // shortened form. MultiValueLongTableString is tested before LongTableString, so a value
        // of both types uses the multi-value full strings.
        if (contents == null)
        {
            cellContents = "";
        }
        else if (contents instanceof HtmlString)
        {
            cellContents = StringTools.removeHtml(((HtmlString) contents).getHtml());
        }
        else if (contents instanceof MultiValueLongTableString)
        {
            MultiValueLongTableString longTableStrings = (MultiValueLongTableString) contents;
            cellContents = longTableStrings.getFullStrings();
        }
        else if (contents instanceof LongTableString)
        {
            LongTableString longTableString = (LongTableString) contents;
            cellContents = longTableString.getFullString();
        }
        else
        {
            cellContents = contents.toString();
        }
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/copy");
    }

    /**
     * Disabled when the converted text is empty, which includes null cell values.
     */
    @Override
    public boolean isEnabled()
    {
        return !Null.isEmpty(cellContents);
    }

    @Override
    public double getVersion()
    {
        return 1.0;
    }

    @Override
    public String getClassKey()
    {
        return "com.zalvevio.api.clc.plugins.editors.table.CopyTableCellAction";
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList)
    {
        return true;
    }

    @Override
    public String getName()
    {
        return "Copy Cell";
    }

    @Override
    public int getPreferredMenuLocation()
    {
        return 25;
    }

    @Override
    public boolean isInToolBar()
    {
        return false;
    }

    @Override
    public boolean isInMenu()
    {
        return true;
    }

    @Override
    protected void execute(ActionEvent e) throws Exception
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(cellContents);
        // The StringSelection serves both as the content and as its own clipboard owner.
        clipboard.setContents(selection, selection);
    }

    /**
     * The action is added only if some group in the copy contains an action named "Copy", matched
     * without regard to case. Otherwise the copy is returned without it. The new action is
     * initialised with the manager before it is added.
     */
    static ActionGroup getCopyOfActionGroupWithCopyCellAction(ActionGroup contextGroup, Object cellContents, WorkbenchManager manager)
    {
        ActionGroup copyOfContextGroup = new ActionGroup(contextGroup, false);
        ActionGroup copyGroup = findActionGroupContainingActionWithName(copyOfContextGroup, "Copy");
        if (copyGroup != null)
        {
            CopyTableCellAction copyTableCellAction = new CopyTableCellAction(cellContents);
            copyTableCellAction.init(manager);
            copyGroup.addAction(copyTableCellAction);
        }
        return copyOfContextGroup;

    }

    /**
     * Depth-first search that checks a group's own actions before its child groups, in order. It
     * returns the first group that matches, or null.
     */
    private static ActionGroup findActionGroupContainingActionWithName(ActionGroup group, String name)
    {
        for (ClcAction action : group.getContainedActions())
        {
            if (action.getName().equalsIgnoreCase(name))
            {
                return group;
            }
        }

        for (ActionGroup child : group.getChildGroups())
        {
            ActionGroup found = findActionGroupContainingActionWithName(child, name);
            if (found != null)
            {
                return found;
            }
        }

        return null;
    }
}
