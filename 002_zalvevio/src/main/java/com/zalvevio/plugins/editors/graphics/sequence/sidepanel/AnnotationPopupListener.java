/*
 * Builds a dropdown of the annotations of one feature type when its icon is clicked, and lets the
 * user jump to one of them. mouseClicked walks the sequences of the editor's indexer and calls
 * collectAnnotations for each one. Each call appends labels and matching actions to two parallel
 * lists, so a label's combo box index picks its action. The popup is stored on the owner view. The
 * last chosen label is kept in selectedValue so the next click can preselect it.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

// When an annotation type is shown, the user can click on it to show a list of all annotations.
// This listener generates this popup and takes care of selection.

class AnnotationPopupListener extends MouseAdapter {
    /**
     * Written by AnnotationSelectListener after a pick, and read on the next click to preselect
     * that label.
     */
    Object selectedValue = null;
    final String type;
    final FeatureShowView owner;

    // Sort annotations in increasing start position
    class AnnotationComparator implements Comparator<Pair<Feature, Region>> {

        @Override
        public int compare(Pair<Feature, Region> p1, Pair<Feature, Region> p2)
        {
            // Only the regions are compared; Collections.sort is stable, so features with equal
            // starts keep their iteration order.
            Region r1 = p1.right();
            Region r2 = p2.right();
            return Region.ASCENDING_START_COMPARATOR.compare(r1, r2);
        }

    }

    AnnotationPopupListener(FeatureShowView owner, String type)
    {
        super();
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void mouseClicked(MouseEvent me)
    {
        super.mouseClicked(me);

        List actionListeners = new ArrayList();
        List regionNames = new ArrayList();

        MultiIndexer indexer = owner.sequenceTypeEditor.getMultiIndexer();

        int nSequencesExamined = 0;
        boolean tooManySequencesExamined = false;
        for (Iterator iter = indexer.getSequenceLocators(true, true); iter.hasNext();) {
            SequenceLocator loc = (SequenceLocator)iter.next();
            BasicSequence sequence = (BasicSequence)indexer.getBasicSequence(loc);
            try {
                collectAnnotations(type, regionNames, actionListeners, sequence, indexer, false);
            } catch (PersistenceException e) {
                // A sequence that fails is logged and skipped, but it still counts toward the
                // 1000-sequence limit.
                FeatureShowView.logger.warn("", e);
            }
            nSequencesExamined++;
            // The 1000th sequence is still collected before the loop stops.
            if (nSequencesExamined == 1000) {
                tooManySequencesExamined = true;
                break;
            }
        }
        // The 100000 cap applies per sequence, so this check asks whether the list reached at
        // least 100000. Only one marker row is appended, with this case taking precedence. Marker
        // rows have no matching action, which is why AnnotationSelectListener checks the index
        // against the action list size.
        if (regionNames.size() >= 100000) {
            regionNames.add("<<List incomplete - too many annotations>>");
        } else if (tooManySequencesExamined) {
            regionNames.add("<<Only first 1000 sequences scanned>>");
        } else if (regionNames.size() == 0) {
            // The list is empty when no feature of this type yielded a region for
            // collectAnnotations.
            regionNames.add("<<Feature type contains only external/remote intervals>>");
        }
        JComboBox regionBox = new JComboBox(regionNames.toArray(new String[] {}));
        // Clears the default first-item selection before the select listener is attached, so no
        // jump fires here.
        regionBox.setSelectedItem(null);
        regionBox.addActionListener(new AnnotationSelectListener(AnnotationPopupListener.this, regionBox, actionListeners));
        owner.popup = new BasicComboPopup(regionBox);
        // There is always at least one row, either labels or a marker, so the visible row count is
        // between 1 and 8.
        owner.popup.getList().setVisibleRowCount(Math.min(8, regionNames.size()));
        // Preselect the previously chosen item, without reacting to the selection
        if (selectedValue != null) {
            // The select listener returns early while this flag is true, so preselecting does not
            // jump. The flag must be reset, or every later pick is ignored.
            owner.updatingSelection = true;
            regionBox.setSelectedItem(selectedValue);
            owner.updatingSelection = false;
        }
        owner.popup.pack();
        // Show popup at end-of-label position
        Component comp = me.getComponent();

        // Aligns the popup's right edge with the label's right edge, one pixel above its bottom; a
        // 20-wide label and a 200-wide popup give x = -180.
        owner.popup.show(comp, comp.getWidth() - owner.popup.getPreferredSize().width, comp.getHeight() - 1);
    }

    /**
     * Collect all annotations from a given sequence and return a list of labels and a list of actions for selecting these in the main panel
     *
     * @param type
     * @param labels
     * @param actionListeners
     * @param includeSequenceName
     */
    private void collectAnnotations(String type, List labels, List actionListeners, BasicSequence s, MultiIndexer indexer,
                                    boolean includeSequenceName)
        throws PersistenceException
    {
        // The size check runs right after each add, so at most 100000 pairs are kept per sequence.
        final int maxNrAnnotationsToList = 100000;

        // Collect annotations
        List regionList = new ArrayList();
        for (Iterator iter = s.getFeatureIterator(type); iter.hasNext();) {
            Feature feature = (Feature)iter.next();
            Region region = RegionTools.getRegionWithoutExternalIntervals(feature.getRegion());
            // A null region means the feature gets no label and no action.
            if (region == null) {
                continue;
            }
            regionList.add(Pair.of(feature, region));
            // The cap is applied before sorting, so a truncated list holds the first features in
            // iteration order, not the lowest starts.
            if (regionList.size() == maxNrAnnotationsToList) {
                break;
            }
        }
        // Sort annotations
        Collections.sort(regionList, new AnnotationComparator());

        // Generate nice names and actions
        for (Iterator iter = regionList.iterator(); iter.hasNext();) {
            Pair pair = (Pair)iter.next();
            Feature feature = (Feature)pair.left();
            Region region = (Region)pair.right();
            // String used to describe the annotation
            final int MAX_LENGTH = 50;
            String regionUserString = StringTools.truncate(region.toUserString(), MAX_LENGTH);
            String featureName = feature.getName();
            String displayName;
            // A null name gives an empty display name, so the label starts with ": ".
            if (featureName != null) {
                final int MAX_FEATURE_NAME_LENGTH = 20;
                displayName = StringTools.truncate(featureName, MAX_FEATURE_NAME_LENGTH);
            } else {
                displayName = "";
            }

            // Add description and action for annotation
            String seqName = s.getName();
            String name;
            // The only caller passes false; with true, the label would be prefixed with "(" plus
            // the sequence name plus ") ".
            if (includeSequenceName) {
                name = new String("(" + seqName + ") " + displayName + ": " + regionUserString);
            } else {
                name = new String(displayName + ": " + regionUserString);
            }
            labels.add(name);
            // Added at the same index as its label; when run, it selects the region on the
            // sequence and fires a centering event.
            actionListeners.add(new FeatureShowView.SequenceRegionSelector(s, indexer, region));
        }
    }

}
