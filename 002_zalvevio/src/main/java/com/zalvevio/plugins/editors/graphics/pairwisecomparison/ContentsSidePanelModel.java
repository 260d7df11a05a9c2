/*
 * Holds the settings of the contents side panel of a pairwise comparison editor: which comparison
 * table fills the upper triangle and which fills the lower, a colour gradient for each, and
 * whether the diagonal takes its values from the upper, the lower or neither. Changes from the two
 * pick lists, both gradients and the diagonal setters all go through fireModelChanged, which stays
 * silent while suppressEvents is set during loadModel and reset. saveModel and loadModel map the
 * same keys to and from a State, with comparisons stored as key strings and the gradients as child
 * states.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.util.model.ListPickModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A sidepanel model for the contents.
 */
public final class ContentsSidePanelModel extends SidePanelModel
{
    
    /** References editor */
    private final PairwiseComparisonEditor editor;
    
    /** List of possible comparisons */
    private final List<Comparison> comparisons;
    
    /** Models choice of comparisons for the upper triangle */
    private final ListPickModel<Comparison> upperPick;
    
    /** Models choice of comparisons for the lower triangle */
    private final ListPickModel<Comparison> lowerPick;
    
    /** Models the gradient for the upper triangle */
    private final ColorGradientModel upperGradient;
    
    /** Models the gradient for the lower triangle */
    private final ColorGradientModel lowerGradient;
    
    /** Which comparison fills the diagonal: true for upper, false for lower, null for none */
    private Boolean diagonalFromUpper;
    
    /** Flag to disable notification */
    private boolean suppressEvents = false;
    
    /**
     * Constructor.
     *
     * @param pairwiseEditor Editor we model
     */
    public ContentsSidePanelModel(final PairwiseComparisonEditor pairwiseEditor)
    {
        super("Contents");
        
        // Save reference
        editor = pairwiseEditor;
        
        // Initialize list of comparisons
        comparisons = buildComparisons(pairwiseEditor);
        
        // Create list picks for comparison choices
        upperPick = new ListPickModel<Comparison>(comparisons);
        // Both picks wrap the same comparisons list, so they offer identical choices in identical
        // order.
        lowerPick = new ListPickModel<Comparison>(comparisons);
        
        // Initiate list picks
        upperPick.setSelectedItem(comparisons.get(0));
        // With two or more comparisons the lower triangle starts on the second one, so the two
        // halves differ; with exactly one, both show it. An editor with no comparison keys makes
        // get(0) throw IndexOutOfBoundsException.
        lowerPick.setSelectedItem(comparisons.get(comparisons.size() > 1 ? 1 : 0));
        
        // Notification when pick list changes
        final ListDataListener listener = new ListDataListener()
        {
            // Only contentsChanged is forwarded to fireModelChanged; added or removed intervals
            // are ignored.
            public void contentsChanged(final ListDataEvent e)
            {
                fireModelChanged();
            }
            
            public void intervalAdded(final ListDataEvent e)
            {
            }
            
            public void intervalRemoved(final ListDataEvent e)
            {
            }
        };
        // One listener serves both picks, so a selection change in either raises the same model
        // event.
        upperPick.addListDataListener(listener);
        lowerPick.addListDataListener(listener);
        
        // Make color gradients
        upperGradient = ColorGradientModel.begin().gradients(ColorGradientManager.getGradients()).startEndString("min", "max").finish();
        // Each triangle gets its own gradient model, built from the same gradient list with end
        // labels min and max, so the two halves can be coloured independently.
        lowerGradient = ColorGradientModel.begin().gradients(ColorGradientManager.getGradients()).startEndString("min", "max").finish();
        
        // Notification when gradient model changes
        final GradientModelAdapter gradientListener = new GradientModelAdapter()
        {
            // Both gradient and limit changes are relayed, so moving a start or end limit
            // refreshes listeners just as choosing another gradient does.
            public void gradientChanged()
            {
                ContentsSidePanelModel.this.fireModelChanged();
            }
            
            public void limitChanged()
            {
                ContentsSidePanelModel.this.fireModelChanged();
            }
        };
        
        upperGradient.addListener(gradientListener);
        lowerGradient.addListener(gradientListener);
        
        // Init diagonal model
        diagonalFromUpper = null;
    }
    
    
    /**
     * Every change notification in this class passes through here. While suppressEvents is true it
     * is dropped, so loadModel and reset can change several fields without raising one event per
     * field.
     */
    @Override
    protected void fireModelChanged()
    {
        if (!suppressEvents)
        {
            super.fireModelChanged();
        }
    }
    
    @Override
    protected void loadModel(final State state)
    {
        // Block event notification while loading
        suppressEvents = true;
        
        final String key1 = (String)state.get("upperComparisonKey", String.class);
        // A stored key is used only if the editor still has a table for it. The new Comparison
        // equals the matching list entry because equality goes by key. Otherwise the selection
        // falls back to the first comparison: a saved key that is no longer present selects
        // comparisons.get(0).
        if (editor.getComparisonKeys().contains(key1))
        {
            upperPick.setSelectedItem(new Comparison(key1));
        }
        else
        {
            upperPick.setSelectedItem(comparisons.get(0));
        }
        
        final String key2 = (String)state.get("lowerComparisonKey", String.class);
        if (editor.getComparisonKeys().contains(key2))
        {
            lowerPick.setSelectedItem(new Comparison(key2));
        }
        else
        {
            // An unknown or absent lower key also falls back to the first comparison.
            lowerPick.setSelectedItem(comparisons.get(0));
        }
        
        upperGradient.setState(state.getChild("upperColorGradient"));
        lowerGradient.setState(state.getChild("lowerColorGradient"));
        // The tri-state value is taken as-is, so null keeps meaning no diagonal.
        diagonalFromUpper = (Boolean)state.get("diagonalFromUpper", Boolean.class);
        
        suppressEvents = false;
    }
    
    
    @Override
    protected State saveModel()
    {
        final State state = new State();
        
        // Selections are saved as key strings rather than labels, which matches the key lookup in
        // loadModel.
        state.put("upperComparisonKey", ((Comparison)upperPick.getSelectedItem()).key);
        state.put("lowerComparisonKey", ((Comparison)lowerPick.getSelectedItem()).key);
        
        state.put("upperColorGradient", upperGradient.getState());
        state.put("lowerColorGradient", lowerGradient.getState());
        
        // Stores null when no diagonal is chosen.
        state.put("diagonalFromUpper", diagonalFromUpper);
        
        return state;
    }
    
    @Override
    public String getId()
    {
        return "PairwiseComparisonContentsSidePanelModel";
    }
    
    ComboBoxModel<Comparison> getUpperComparisons()
    {
        return upperPick;
    }
    
    ComboBoxModel<Comparison> getLowerComparisons()
    {
        return lowerPick;
    }
    
    public String getTooltip()
    {
        // Builds an HTML tooltip with one line per comparison key: the table name in bold, then
        // its description. For example, two keys give two lines, each ended by a br tag.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        
        for (final String key : editor.getComparisonKeys())
        {
            final String name = editor.getTable(key).getName();
            final String description = editor.getTable(key).getDescription();
            buffer.append("<b>").append(name).append(":</b> ").append(description).append("<br>");
        }
        
        buffer.append("</html>");
        
        return buffer.toString();
    }
    
    public String getUpperKey()
    {
        // Returns the key of the upper selection, the same string that saveModel stores.
        return ((Comparison)upperPick.getSelectedItem()).key;
    }
    
    public String getLowerKey()
    {
        return ((Comparison)lowerPick.getSelectedItem()).key;
    }
    
    public ColorGradientModel getUpperGradient()
    {
        return upperGradient;
    }
    
    public ColorGradientModel getLowerGradient()
    {
        return lowerGradient;
    }
    
    /**
     * The three diagonal setters return early when the state already matches, so re-selecting the
     * current choice fires no event.
     */
    void setDiagonalFromUpper()
    {
        if (isDiagonalFromUpper())
        {
            return;
        }
        
        diagonalFromUpper = Boolean.TRUE;
        fireModelChanged();
    }
    
    void setDiagonalFromLower()
    {
        if (isDiagonalFromLower())
        {
            return;
        }
        
        diagonalFromUpper = Boolean.FALSE;
        fireModelChanged();
    }
    
    void clearDiagonal()
    {
        if (diagonalFromUpper == null)
        {
            return;
        }
        
        diagonalFromUpper = null;
        fireModelChanged();
    }
    
    public boolean isDiagonalFromUpper()
    {
        // Null counts as neither upper nor lower, so both checks are false then, which the view
        // shows as No diagonal.
        return diagonalFromUpper != null && diagonalFromUpper;
    }
    
    public boolean isDiagonalFromLower()
    {
        return diagonalFromUpper != null && diagonalFromUpper == false;
    }
    
    /**
     * Resets the model to its default values
     */
    public void reset()
    {
        // Suppresses events while every field is restored, then fires a single change at the end.
        suppressEvents = true;
        upperPick.setSelectedItem(comparisons.get(0));
        lowerPick.setSelectedItem(comparisons.get(comparisons.size() > 1 ? 1 : 0));
        // Selects the gradient at index 5 and sets the limits back to the full 0 to 1 range; the
        // lower gradient below gets the same values.
        upperGradient.setSelected(5);
        upperGradient.setStart(0.0F);
        upperGradient.setEnd(1.0F);
        lowerGradient.setSelected(5);
        lowerGradient.setStart(0.0F);
        lowerGradient.setEnd(1.0F);
        diagonalFromUpper = null;
        suppressEvents = false;
        
        fireModelChanged();
    }
    
    private List<Comparison> buildComparisons(final PairwiseComparisonEditor editor)
    {
        final Set<String> keys = editor.getComparisonKeys();
        // Follows the iteration order of the editor's key set, which decides which comparison is
        // first and which is second by default.
        final List<Comparison> comparisons = new ArrayList<Comparison>(keys.size());
        
        for (final String comparisonKey : keys)
        {
            comparisons.add(new Comparison(comparisonKey));
        }
        
        return comparisons;
    }
    
    /**
     * Identifies a table to show in the editor.
     */
    final class Comparison
    {
        /** A unique key for the table */
        final String key;
        
        /**
         * Text shown in the combo boxes through toString, read once from the editor's table name
         * when the object is built.
         */
        final String label;
        
        Comparison(final String keyValue)
        {
            key = keyValue;
            label = editor.getTable(keyValue).getName();
        }
        
        /**
         * Equality and hash code depend only on key, so a Comparison built in loadModel matches
         * the list entry with the same key even though they are different objects.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            
            if (!(o instanceof Comparison))
            {
                return false;
            }
            
            return key.equals(((Comparison)o).key);
        }
        
        @Override
        public int hashCode()
        {
            return key.hashCode();
        }
        
        @Override
        public String toString()
        {
            return label;
        }
    }
}
