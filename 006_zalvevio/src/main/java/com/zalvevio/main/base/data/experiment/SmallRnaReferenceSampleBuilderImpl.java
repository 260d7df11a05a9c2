/*
 * Collects rows through addRow and turns them into a merged small RNA sample when finish is
 * called. Each row is a probe id string, a ReferenceGroup and a sequence cluster, appended in
 * lockstep. When the base builder flushes, addColumns creates the probe id, name and resource
 * columns, plus one integer column per ReferenceCount. finish returns the filled sample without
 * setting any view.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder;

/**
 * Class for creating merged small RNA samples
 */
class SmallRnaReferenceSampleBuilderImpl extends AbstractClcObjectExperimentalSampleBuilder2<AssemblySequenceCluster, String, SmallRnaReferenceSampleBuilder.ReferenceGroup, SmallRnaReferenceSampleImpl, SmallRnaReferenceSample> implements SmallRnaReferenceSampleBuilder {

    /**
     * The builder writes into a sample created with capacity 0.
     */
    protected SmallRnaReferenceSampleBuilderImpl(boolean alwaysStoreRowObjects) {
        super(new SmallRnaReferenceSampleImpl(0), alwaysStoreRowObjects);
    }

    @Override
    protected void addColumns(final SmallRnaReferenceSampleImpl resultSample, IoList<String> probeIDList, IoList<ReferenceGroup> rowData2List, Activity activity) throws InterruptedException {
        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.PROBE_ID, probeIDList);
        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.SMALL_RNA_NAME, MappedCollections.oneWayMappedList(rowData2List, new Mapper<SmallRnaReferenceSampleBuilder.ReferenceGroup, String>() {
            @Override
            public String getMappingOf(ReferenceGroup individualAnnotation)
            {
                return individualAnnotation.name;
            }
        }));

        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.SMALL_RNA_RESOURCE, MappedCollections.oneWayMappedList(rowData2List, new Mapper<SmallRnaReferenceSampleBuilder.ReferenceGroup, String>()
        {
            @Override
            public String getMappingOf(ReferenceGroup group) {
                return group.resource;
            }
        }));

        // Adds one int[] column per ReferenceCount constant, stored under that constant's
        // columnEnum.
        for (ReferenceCount c : ReferenceCount.values())
        {
            int[] counts = getCounts(rowData2List, c);
            ExperimentalSamples.putSampleColumn(resultSample, c.columnEnum, counts);
        }


        // Expression values are read from the column of DEFAULT_EXPR_VALUE.
        resultSample.setExpressionColumnEnum(DEFAULT_EXPR_VALUE.columnEnum);
    }

    @Override
    public SmallRnaReferenceSample finish(Activity activity) throws InterruptedException
    {
        flushToSample(activity);
        return sample;
    }

    @Override
    public void addRow(String row1, ReferenceGroup row2, AssemblySequenceCluster probe)
    {
        addRowData1(row1);
        addRowData2(row2);
        addRowObject(probe);
    }

    private int[] getCounts(IoList<ReferenceGroup> rowData2List, ReferenceCount c)
    {
        int[] result = new int[rowData2List.size()];
        int i = 0;
        for (ReferenceGroup individualRow : rowData2List) {
            result[i++] = individualRow.getCount(c);
        }

        return result;
    }
}
