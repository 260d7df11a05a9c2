/*
 * Supplies the info-editor widgets for sequence objects: a fixed list of core field widgets,
 * followed by one widget for each recognised annotation key on the sequence. Each annotation gets
 * an editable or a read-only widget depending on whether SequenceEditingTools allows editing its
 * name. The annotation widgets are sorted by name, while the core widgets keep their listed order.
 * Every getWidgets call builds new widgets from the given input.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.AnnotationNameComparator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContribution;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.TextInfoEditorWidget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SequenceInfoEditorContribution implements ClcObjectInfoEditorContribution {

    /**
     * The class has no fields, so this single instance can serve every caller.
     */
    public static final ClcObjectInfoEditorContribution SEQUENCE_CONTRIBUTION = new SequenceInfoEditorContribution();

    @Override
    public boolean supports(ClcObject object) {
        return object instanceof Sequence;
    }

    @Override
    public List<? extends ClcObjectInfoEditorWidget> getWidgets(ClcObjectInfoEditorContributionInput input) {
        // Core widgets are added first and annotations after them, so fixed fields always come
        // before annotations in the returned list.
        List<ClcObjectInfoEditorWidget> result = new ArrayList<ClcObjectInfoEditorWidget>();
        result.addAll(getCoreWidgets(input));
        result.addAll(getAnnotationWidgets(input));
        return result;
    }

    private List<? extends ClcObjectInfoEditorWidget> getCoreWidgets(ClcObjectInfoEditorContributionInput input) {
        // Nine widgets in a fixed order, which the caller receives unchanged, since only the
        // annotation list is sorted.
        return Arrays.<TextInfoEditorWidget>asList (
                new CommentsWidget(input),
                new KeywordsWidget(input),
                new DbSourceWidget(input),
                new GbDivisionWidget(input),
                new LengthDivisionWidget(input),
                new ModificationDateWidget(input),
                new LatinNameWidget(input),
                new CommonNameWidget(input),
                new TaxonomyWidget(input));
    }

    private List<AnnotationWidget> getAnnotationWidgets(ClcObjectInfoEditorContributionInput input) {
        List<AnnotationWidget> result = new ArrayList<AnnotationWidget>();
        Sequence sequence = (Sequence)input.getObject();
        // Keys arrive as Object; keys that are not Strings, and Strings that
        // SequenceAnnotationKeys does not recognise, are skipped and get no widget.
        Iterator<Object> iterator = sequence.getAnnotationKeyIterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof String) {
                String annotationKey = (String)next;
                if (SequenceAnnotationKeys.isRecognizedAnnotationKey(annotationKey)) {
                    String annotationName = SequenceAnnotationKeys.getAnnotationNameFromKey(annotationKey);
                    // Editability depends on the annotation name derived from the key, not on the
                    // key itself; a recognised key whose name is not editable gets a
                    // ReadOnlyAnnotationWidget.
                    if (SequenceEditingTools.isAnnotationEditable(annotationName)) {
                        result.add(new EditableAnnotationWidget(input, annotationKey, annotationName));
                    } else {
                        result.add(new ReadOnlyAnnotationWidget(input, annotationKey, annotationName));
                    }
                }
            }
        }
        // sort the annotation widgets by annotation name
        Collections.sort(result, AnnotationWidgetComparator.INSTANCE);
        // The list is already ordered by name, whatever order the sequence yields its keys in;
        // Collections.sort is stable, so widgets whose names compare equal keep their iteration
        // order.
        return result;
    }

    /**
     * Adapts AnnotationNameComparator, which compares name strings, to widgets by comparing their
     * getAnnotationName values; through the AnnotationWidget interface it handles both editable
     * and read-only widgets.
     */
    private static class AnnotationWidgetComparator implements Comparator<AnnotationWidget> {
        public static final Comparator<AnnotationWidget> INSTANCE = new AnnotationWidgetComparator();
        
        @Override
        public int compare(AnnotationWidget o1, AnnotationWidget o2) {
            return AnnotationNameComparator.INSTANCE.compare(o1.getAnnotationName(), o2.getAnnotationName());
        }
    }
}
