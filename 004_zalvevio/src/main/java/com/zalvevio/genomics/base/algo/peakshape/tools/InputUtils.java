/*
 * Converts between peak shape filter plots and the input objects they are applied to. createPlot
 * builds a line graph from a DSP chunk and writes the annotations that inputTypesOf later
 * requires: a version marker and the list of input type names. inputTypesOf reads those names
 * back, in order, as the input type list. checkInputs and pairInputs walk that list together with
 * the object collection and give each type the next getInputSize objects. checkInputs reports
 * every mismatch to a target, while pairInputs throws on the first one and returns the grouped
 * objects.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class InputUtils {

    /**
     * Fails fast on plots that lack the version marker, so a graph not written by createPlot is
     * never read as a filter.
     */
    static final List<PeakShapeInputType> inputTypesOf(Plot plot) {
        List<PeakShapeInputType> bic= CreateList.of();
        if(!plot.hasAnnotation("Built withPeak Shape version")) {
            throw new IllegalArgumentException("The chosen peak shape filter was not generated with Peak Shape");
        }

        if(!plot.hasAnnotation("Input types")) {
            // No input types stored: assume forward/reverse ChIP-seq inputs for every series
            for(int i=0;i<plot.getSeriesCount()*PeakShapeInputType.CHIP_SEQ_FWD_REV.getInputSize()/PeakShapeInputType.CHIP_SEQ_FWD_REV.getOutputSize();i++) {
                bic.add(PeakShapeInputType.CHIP_SEQ_FWD_REV);
            }
        } else {
            // The stored order matters because checkInputs and pairInputs consume the input
            // objects in this same order.
            Collection<String> types = (Collection<String>) (Collection) plot.getAnnotation("Input types");
            for(String typeName : types) {
                PeakShapeInputType type = PeakShapeInputType.valueOf(typeName);
                if(type==null) {
                    throw new IllegalArgumentException("Uknown input type: "+typeName);
                }
                bic.add(type);
            }
        }
        return bic;
    }

    /**
     * Sums the objects each type consumes, e.g. types needing 2 and 1 give 3; an empty collection
     * gives 0.
     */
    static final int totalInputSize(Collection<? extends PKSBoundedInputType> types) {
        int count = 0;
        for(PKSBoundedInputType t : types) {
            count+=t.getInputSize();
        }
        return count;
    }

    /**
     * Adapts checkInputs to a validation handler, so each message is posted as an inconsistency
     * against all the given keys.
     */
    static final void validateInputs(Plot plot,
                                     final Collection<? extends ClcObject> objects,
                                     final ParameterValidationHandler handler,
                                     final Key<?>... keys) {
        checkInputs(plot, objects, new Target<String>() {
            @Override
            public void put(String value) {
                handler.postInconsistentParameters(value,keys);
            }
        });
    }

    static final void checkInputs(Plot plot,
                                  final Collection<? extends ClcObject> objects,
                                  Target<String> errorTarget) {
        List<PeakShapeInputType> ts = inputTypesOf(plot);
        int expected = totalInputSize(ts);
        // A count mismatch is reported once and checking stops, because the grouping loop below
        // would run out of objects.
        if(objects.size()!=expected) {
            errorTarget.put(String.format("Expected %d inputs, but %d found. ",
                    expected, objects.size()));
            return;
        }

        // Objects are taken in iteration order, in consecutive groups: for types of sizes 2 and 1
        // with objects o1, o2, o3, the first gets [o1, o2] and the second gets [o3]. Every
        // incompatible group is reported, not just the first.
        Iterator<? extends ClcObject> iter = objects.iterator();
        for(PKSBoundedInputType t: ts) {
            ClcObject[] srcs = new ClcObject[t.getInputSize()];
            for(int i=0;i<srcs.length;i++) {
                srcs[i] = iter.next();
            }
            if(!t.inputCompatible(srcs)) {
                errorTarget.put("Filter incompatible with input "+
                        StringTools.getCountedForm(srcs.length,"object")+
                        " "+ Arrays.toString( srcs ));
            }
        }
    }

    /**
     * Same grouping as checkInputs, but it throws on the first problem and returns one array per
     * type, index-aligned with ts.
     */
    static final List<ClcObject[]> pairInputs(List<PeakShapeInputType> ts,  Collection<? extends ClcObject> objects) {

        List<ClcObject[]> bic= CreateList.of();
        int expected = totalInputSize(ts);
        if(objects.size()!=expected) {
            throw new IllegalArgumentException(String.format("Expected %d inputs, but %d found. ",
                    expected, objects.size()));
        }

        Iterator<? extends ClcObject> iter = objects.iterator();
        for(PKSBoundedInputType t: ts) {
            ClcObject[] srcs = new ClcObject[t.getInputSize()];
            for(int i=0;i<srcs.length;i++) {
                srcs[i] = iter.next();
            }
            if(!t.inputCompatible(srcs)) {
                throw new IllegalArgumentException("Filter incompatible with input object "+StringTools.getCountedForm(srcs.length,"object")+
                        " "+Arrays.toString( srcs ));
            }
            bic.add(srcs);
        }
        return bic;
    }
    /**
     * lower.data holds the series back to back, one block of numBins values per column id, in
     * columnIds order.
     */
    public static Plot createPlot(String title, DSPChunk lower, List<? extends Named> columnIds,
                                  int binSize, PKSTools.Mode mode, List<PKSBoundedInputType> inputTypes) {
        int numSeries = columnIds.size();
        // columnIds must be non-empty, since its size is the divisor; for example, 300 values and
        // 3 series give 100 bins per series.
        int numBins = lower.size()/numSeries;
        Plot plot = new LineGraph(title);

        double[] midPoints = new double[numBins];
        String[] midPointIDs = new String[numBins];
        String midPointType;
        // REGION labels bins 1..n, while the two fixed modes label them as base-pair offsets
        // around zero and record the bin size.
        switch (mode) {
            case REGION:
                midPointType = "Bin";
                for(int i=0;i<midPoints.length;i++) {
                    midPoints[i] = i+1;
                    midPointIDs[i] = String.valueOf( midPoints[i] );
                }
                break;
            case FIXED_AROUND_CENTER:
            case FIXED_AROUND_MAX:
                for(int i=0;i<midPoints.length;i++) {
                    // Integer arithmetic: with binSize 10 and 4 bins this yields -15, -5, 5, 15,
                    // i.e. bin centres around position 0.
                    midPoints[i] = binSize*(i-midPoints.length/2)+binSize/2;
                    midPointIDs[i] = String.valueOf( midPoints[i] );
                }
                midPointType = "Position (bp)";
                plot.addAnnotation("bin-size",binSize);
                break;
            default:
                throw new IllegalStateException();
        }
        for(int k=0;k<numSeries;k++) {
            double[] values = new double[lower.size() / numSeries];
            // Series k copies the k-th block, e.g. with 100 bins series 2 takes data[200..299].
            System.arraycopy(lower.data,values.length*k,values,0,values.length);
            AssociativeDataSeries ds = new AssociativeDataSeries(columnIds.get(k).getName(), midPointType, "Normalized density", midPoints, values, midPointIDs);
            plot.addData(ds);
        }
        plot.addAnnotation("mode",mode.name());
        // This annotation and "Input types" below must use exactly the keys that inputTypesOf
        // checks, or the plot cannot be reused as a filter.
        plot.addAnnotation("Built withPeak Shape version", 2.0);
        plot.setName(title);
        List<String> inputTypeIds = IterableTools.getMappedList(inputTypes, new Mapper<PKSBoundedInputType, String>() {
            @Override
            public String getMappingOf(PKSBoundedInputType element) {
                return element.getName();
            }
        });
        // Names come from getName and are turned back into types by inputTypesOf with
        // PeakShapeInputType.valueOf.
        plot.addAnnotation("Input types",inputTypeIds);
        return plot;
    }

}
