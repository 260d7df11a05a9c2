/*
 * Registers a menu-only action in the file-new sub-group that creates a sequence list by handing
 * the workbench manager to a new SequenceListAlgo. The selection restrictor first keeps picks to
 * SequenceSource objects. It then checks the whole selection, including the candidate, with
 * SequenceListAlgo.validateSequences. Any message that check returns is shown through the warning
 * receptor, and the result can either block the candidate or only warn about it. Name, tooltip,
 * icon and menu position are fixed values read by the action framework.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.algorithms.SequenceListAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewSequenceListAction extends AlgoAction
{
    public static final String PLUGIN_GROUP = "free";
    public static final Double defaultScale = 0.1;

    // <editor-fold defaultstate="collapsed" desc="init">
    public final static String ACTION_ID = "NewSequenceListAction";
    public final static String ACTION_ID_ALT = "NewSequenceListAction";
    private static final long serialVersionUID = 1L;

    //methods
    public String getClassKey()
    {
        return ACTION_ID;
    }

    protected void initInner()
    {
        // L is the keyboard mnemonic when the action appears in a menu.
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
    }

    @Override
    protected void addToActionGroup()
    {
        StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);
    }

    public Algo createAlgo()
    {
        // A fresh algorithm is built on each call, bound to the manager the superclass holds.
        return new SequenceListAlgo(getManager());
    }

    @Override
    public MultiSelectRestrictor createRestrictor(final WarningReceptor warningReceptor)
    {
        return new MultiSelectClassRestrictor(new Class[]{SequenceSource.class}, "Select sequences or sequence lists")
        {
            public boolean canAddObject(ClcObject[] all, ClcObject o)
            {
                // The superclass class check runs first, so validateSequences only ever sees
                // SequenceSource objects.
                if (!super.canAddObject(all, o))
                {
                    return false;
                }
                else
                {
                    // The array is copied into an ArrayList because the list from Arrays.asList
                    // has a fixed size, and calling add on it would throw
                    // UnsupportedOperationException.
                    List<ClcObject> l = new ArrayList<ClcObject>(Arrays.asList(all));
                    l.add(o);
                    Pair<Boolean, String> validation = SequenceListAlgo.validateSequences(l);
                    // A null left means there is nothing to report and the object is accepted.
                    // Otherwise right holds the message and left decides the outcome: left true
                    // shows the warning and rejects the object, while left false shows the warning
                    // but still accepts it.
                    if (validation.left() != null)
                    {
                        warningReceptor.showAddingWarning(validation.right());
                        return !validation.left();
                    }
                    else
                    {
                        return true;
                    }

                }
            }
        };
    }

    protected String getHelpPropertyID()
    {
        // The help lookup reuses the class key, so renaming ACTION_ID also changes the help entry
        // looked up.
        return ACTION_ID;
    }

    // </editor-fold>
    public String getName()
    {
        return "Sequence List";
    }

    public String getToolTip()
    {
        return "Create a new sequence list";
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // This position orders the action among the others in the file-new sub-group.
        return 5;
    }

    public boolean isInToolBar()
    {
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/sequencelistgraphicalviewer");
    }
}
