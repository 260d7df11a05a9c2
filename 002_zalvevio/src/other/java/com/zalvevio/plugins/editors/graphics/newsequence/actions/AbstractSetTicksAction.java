/*
 * Sets the editor's position numbering (ticks) to start at a chosen feature or selection.
 * setContext picks the region to number from, and disables the action when the sequence is not the
 * editor's main one. execute then turns ticks on and takes the start position and direction from
 * that region.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public abstract class AbstractSetTicksAction extends AbstractSequenceTypeFeatureAction {
    /**
     * Set in setContext. It holds the feature's own region when a feature is present and a main
     * locator exists, and the selected region otherwise.
     */
    private Region region;




    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
        super.setContext(editor, sequence, featureInfo);
        MultiIndexer indexer = editor.getMultiIndexer();
        SequenceLocator locator = indexer.getSequenceLocator(sequence);
        // The main-sequence check applies only when the indexer has a main locator; without one
        // the action is enabled for any sequence.
        if (indexer.getMainLocator() != null) {
            region = featureInfo.feature == null ? featureInfo.region : featureInfo.feature.getRegion();
            if (locator != indexer.getMainLocator()) {
                putValue(SHORT_DESCRIPTION, "Numbering can only be set for main sequence");
                setEnabled(false);
                return;
            }
        } else {
            region = featureInfo.region;
        }
        putValue(SHORT_DESCRIPTION, null);
        setEnabled(true);
    }

    protected void execute(ActionEvent actionEvent) {

        editor.getLayoutModel().setTicked(true);
        // The strand is read from featureInfo.region, while positions come from the region field.
        // On the minus strand numbering runs from the end: with intervals ending at 20 and then
        // 40, the loop keeps the last value, 40, and the tick start becomes 39.
        if (featureInfo.region.getStrand() == Region.STRAND_MINUS) {
            int tickStart = 0;
            for (Iterator iter = region.getIntervalIterator(); iter.hasNext(); ) {
                Interval currInterval = (Interval) iter.next();
                tickStart = currInterval.getLastPos().getMax();
            }
            editor.getLayoutModel().setTickStart(tickStart - 1);
            editor.getLayoutModel().setTicksOnPositiveStrand(false);
        } else {
            // On the plus strand the start of the first interval is used. For example, an interval
            // from 10 to 20 gives a tick start of 10.
            Interval currInterval = (Interval) region.getIntervalIterator().next();
            editor.getLayoutModel().setTickStart(currInterval.getFirstPos().getMin());
            editor.getLayoutModel().setTicksOnPositiveStrand(true);
        }
    }

    @Override
    public ClcIcon createIcon() {
        return null;
    }


    private static final long serialVersionUID = 6615765361551284201L;
}
