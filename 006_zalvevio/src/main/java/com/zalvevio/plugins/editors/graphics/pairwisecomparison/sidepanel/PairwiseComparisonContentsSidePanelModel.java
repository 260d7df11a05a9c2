/*
 * Backs the "Contents" side panel of the pairwise comparison editor, holding which comparison
 * fills the upper part, which fills the lower part, a color gradient for each, and where the
 * diagonal comes from. Both pickers are list pick models over one shared list of NamedKey entries
 * built from the editor's comparison keys. Any selection, gradient or limit change is forwarded as
 * a single fireModelChanged, which the side panel framework passes to listeners. loadModel and
 * saveModel map every setting to and from a State, and setToFactory restores the constructor
 * defaults.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelListener;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.util.model.ListPickModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.PairwiseComparisonEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A SidePanelModel that allows the user to select a comparison (denoted by its key) and a GradientModel. In addition,
 * there is a set of radio buttons to decide if the diagonal should be from the first comparison, the second comparison, or
 * none.
 *
 */
public final class PairwiseComparisonContentsSidePanelModel extends SidePanelModel
{
    /**
     * Keys under which saveModel writes and loadModel reads each setting in the State; renaming
     * any of these strings stops earlier saved states from restoring that setting.
     */
    private static final String UKEY_UPPER_COMPARISON_KEY = "upperComparisonKey";
    private static final String UKEY_LOWER_COMPARISON_KEY = "lowerComparisonKey";
    private static final String UKEY_UPPER_COLOR_GRADIENT = "upperColorGradient";
    private static final String UKEY_LOWER_COLOR_GRADIENT = "lowerColorGradient";
    private static final String UKEY_DIAGONAL_KEY = "diagonalFromUpper";

    private final PairwiseComparisonEditor editor;
    /**
     * One NamedKey per editor comparison key, in the set's iteration order; both pick models draw
     * on this same list, so upper and lower always offer the same choices.
     */
    private final List<NamedKey> namedKeys;
    private final ListPickModel<NamedKey> upperComparisonSelectionModel;
    private final ListPickModel<NamedKey> lowerComparisonSelectionModel;
    private final ColorGradientModel upperColorModel;
    private final ColorGradientModel lowerColorModel;
    /**
     * Tri-state diagonal choice: true takes the diagonal from the upper comparison, false from the
     * lower, and null shows no diagonal; it starts as null.
     */
    private Boolean diagonalFromUpper;
    /**
     * While true, fireModelChanged drops events, so bulk updates in loadModel and setToFactory
     * don't notify listeners once per field.
     */
    private boolean suppressEvents = false;

    public PairwiseComparisonContentsSidePanelModel(final PairwiseComparisonEditor editor)
    {
        super("Contents");
        this.editor = editor;
        namedKeys = createNamedKeys(editor);
        upperComparisonSelectionModel = new ListPickModel<>(namedKeys);
        lowerComparisonSelectionModel = new ListPickModel<>(namedKeys);
        // get(0) requires the editor to have at least one comparison key. The lower picker takes
        // the second key when there are two or more, so keys A, B, C give upper A and lower B,
        // while a lone key A puts A in both.
        upperComparisonSelectionModel.setSelectedItem(namedKeys.get(0));
        lowerComparisonSelectionModel.setSelectedItem(namedKeys.get(namedKeys.size() > 1 ? 1 : 0));
        // Only contentsChanged forwards a change, because that is what a pick model reports when
        // its selection moves; the key list itself is never edited after construction.
        ListDataListener comparisonSelectionListener = new ListDataListener()
        {
            @Override
            public void intervalAdded(ListDataEvent e)
            {
                // Do nothing
            }

            @Override
            public void intervalRemoved(ListDataEvent e)
            {
                // Do nothing
            }

            @Override
            public void contentsChanged(ListDataEvent e)
            {
                fireModelChanged();
            }
        };
        upperComparisonSelectionModel.addListDataListener(comparisonSelectionListener);
        lowerComparisonSelectionModel.addListDataListener(comparisonSelectionListener);
        // Both gradient models start from the same default gradient; a change to either the
        // gradient or its limits is forwarded below as one model change.
        upperColorModel = ColorGradientModel.begin().minMaxString()
                .defaultGradient(ColorGradientManager.LIGHTER_BLUE_WHITE_RED).finish();
        lowerColorModel = ColorGradientModel.begin().minMaxString()
                .defaultGradient(ColorGradientManager.LIGHTER_BLUE_WHITE_RED).finish();
        GradientModelListener gradientListener = new GradientModelAdapter()
        {
            @Override
            public void gradientChanged()
            {
                PairwiseComparisonContentsSidePanelModel.this.fireModelChanged();
            }

            @Override
            public void limitChanged()
            {
                PairwiseComparisonContentsSidePanelModel.this.fireModelChanged();
            }
        };
        upperColorModel.addListener(gradientListener);
        lowerColorModel.addListener(gradientListener);

        diagonalFromUpper = null;
    }

    @Override
    protected void fireModelChanged()
    {
        // Dirty hack to silence events when loading
        if (!suppressEvents)
        {
            super.fireModelChanged();
        }
    }

    /**
     * Restores the selections without firing events. A stored key is used only if the editor still
     * has it; otherwise each picker falls back to the first key. A new NamedKey(s) works as a
     * selection because equals compares only the key. Unlike setToFactory, no event is fired once
     * loading ends.
     */
    protected void loadModel(State model)
    {
        suppressEvents = true;
        String s = (String) model.get(UKEY_UPPER_COMPARISON_KEY, String.class);
        if (editor.getComparisonKeys().contains(s))
        {
            upperComparisonSelectionModel.setSelectedItem(new NamedKey(s));
        }
        else
        {
            upperComparisonSelectionModel.setSelectedItem(namedKeys.get(0));
        }
        s = (String) model.get(UKEY_LOWER_COMPARISON_KEY, String.class);
        if (editor.getComparisonKeys().contains(s))
        {
            lowerComparisonSelectionModel.setSelectedItem(new NamedKey(s));
        }
        else
        {
            lowerComparisonSelectionModel.setSelectedItem(namedKeys.get(0));
        }
        upperColorModel.setState(model.getChild(UKEY_UPPER_COLOR_GRADIENT));
        lowerColorModel.setState(model.getChild(UKEY_LOWER_COLOR_GRADIENT));
        // A null result leaves diagonalFromUpper null, which means no diagonal.
        diagonalFromUpper = (Boolean) model.get(UKEY_DIAGONAL_KEY, Boolean.class);
        suppressEvents = false;
    }

    protected State saveModel()
    {
        State state = new State();
        // The casts assume each pick model currently holds a NamedKey; the diagonal value may be
        // null, standing for no diagonal.
        state.put(UKEY_UPPER_COMPARISON_KEY, ((NamedKey) upperComparisonSelectionModel.getSelectedItem()).key);
        state.put(UKEY_LOWER_COMPARISON_KEY, ((NamedKey) lowerComparisonSelectionModel.getSelectedItem()).key);
        state.put(UKEY_UPPER_COLOR_GRADIENT, upperColorModel.getState());
        state.put(UKEY_LOWER_COLOR_GRADIENT, lowerColorModel.getState());
        state.put(UKEY_DIAGONAL_KEY, diagonalFromUpper);
        return state;
    }

    @Override
    public String getId()
    {
        return "PairwiseComparisonContentsSidePanelModel";
    }

    ComboBoxModel<NamedKey> getUpperComparisonSelectionModel()
    {
        return upperComparisonSelectionModel;
    }

    ComboBoxModel<NamedKey> getLowerComparisonSelectionModel()
    {
        return lowerComparisonSelectionModel;
    }

    /**
     * Build a HTML description of the currently loaded comparisons
     */
    public String getDescriptionHtml()
    {
        // Appends one line per comparison key, with the bold table name followed by its
        // description, for example <b>Name:</b> text<br>; with no keys the result is just
        // <html></html>.
        StringBuffer sb = new StringBuffer("<html>");
        for (String key : editor.getComparisonKeys())
        {
            String name = editor.getTable(key).getName();
            String description = editor.getTable(key).getDescription();
            sb.append("<b>").append(name).append(":</b> ").append(description).append("<br>");
        }
        sb.append("</html>");
        return sb.toString();
    }

    public String getComparisonKeyUpper()
    {
        return ((NamedKey) upperComparisonSelectionModel.getSelectedItem()).key;
    }

    public String getComparisonKeyLower()
    {
        return ((NamedKey) lowerComparisonSelectionModel.getSelectedItem()).key;
    }

    public ColorGradientModel getUpperColorGradientModel()
    {
        return upperColorModel;
    }

    public ColorGradientModel getLowerColorGradientModel()
    {
        return lowerColorModel;
    }

    /**
     * Each of the three diagonal setters returns early when the state is already set, so clicking
     * the same choice again fires no model change.
     */
    void setDiagonalFromUpper()
    {
        if (isDiagonalFromUpper()) return;
        diagonalFromUpper = true;
        fireModelChanged();
    }

    void setDiagonalFromLower()
    {
        if (isDiagonalFromLower()) return;
        diagonalFromUpper = false;
        fireModelChanged();
    }

    void setNoDiagonal()
    {
        if (diagonalFromUpper == null) return;
        diagonalFromUpper = null;
        fireModelChanged();
    }

    public boolean isDiagonalFromUpper()
    {
        // The null check comes first because unboxing a null Boolean throws NullPointerException;
        // a null value makes both this and isDiagonalFromLower return false.
        return diagonalFromUpper != null && diagonalFromUpper == true;
    }

    public boolean isDiagonalFromLower()
    {
        return diagonalFromUpper != null && diagonalFromUpper == false;
    }

    /**
     * Resets both pickers to the constructor defaults, both gradients to factory settings and the
     * diagonal to none, then fires exactly one model change after suppression is lifted.
     */
    public void setToFactory()
    {
        suppressEvents = true;
        upperComparisonSelectionModel.setSelectedItem(namedKeys.get(0));
        lowerComparisonSelectionModel.setSelectedItem(namedKeys.get(namedKeys.size() > 1 ? 1 : 0));
        upperColorModel.setToFactory();
        lowerColorModel.setToFactory();
        diagonalFromUpper = null;
        suppressEvents = false;
        fireModelChanged();
    }

    private List<NamedKey> createNamedKeys(final PairwiseComparisonEditor editor)
    {
        Set<String> keys = editor.getComparisonKeys();
        List<NamedKey> result = new ArrayList<>(keys.size());
        for (String key : keys)
        {
            result.add(new NamedKey(key));
        }
        return result;
    }

    /**
     * Combo box entry that pairs a comparison key with its table name. Equality and hash use only
     * the key, and toString returns the name the combo box displays.
     */
    final class NamedKey
    {
        final String key;
        final String name;

        NamedKey(String key)
        {
            this.key = key;
            // The table name is read once here and kept in a final field.
            this.name = editor.getTable(key).getName();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof NamedKey)) return false;
            return key.equals(((NamedKey) o).key);
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
