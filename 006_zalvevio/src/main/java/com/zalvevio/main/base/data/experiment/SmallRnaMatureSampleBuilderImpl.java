/*
 * Collects rows through addRow and turns them into a mature small RNA sample when finish is
 * called. Each row is a probe id string, a MatureGroup and a sequence cluster, appended in
 * lockstep. When the base builder flushes, addColumns turns the collected lists into sample
 * columns. These are probe id, name, accession, resource, match type, and one integer column for
 * each MatureCount. finish then names the sample's view, but only if a view was given.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder;

/**
 * Class for creating mature miRNA samples
 */
class SmallRnaMatureSampleBuilderImpl extends AbstractClcObjectExperimentalSampleBuilder2<AssemblySequenceCluster, String, SmallRnaMatureSampleBuilder.MatureGroup, SmallRnaMatureSampleImpl, SmallRnaMatureSample> implements SmallRnaMatureSampleBuilder
{
    /**
     * Stays null when the one-argument constructor is used, and then finish skips initView.
     */
    ExpressionView.View view = null;

    /**
     * The builder writes into a sample created with capacity 0.
     */
    protected SmallRnaMatureSampleBuilderImpl(boolean alwaysStoreRowObjects) {
        super(new SmallRnaMatureSampleImpl(0), alwaysStoreRowObjects);
    }

    public SmallRnaMatureSampleBuilderImpl(boolean alwaysStoreRowObjects, ExpressionView.View view) {
        this(alwaysStoreRowObjects);
        this.view = view;
    }

    @Override
    protected void addColumns(final SmallRnaMatureSampleImpl resultSample, IoList<String> probeIDList, IoList<MatureGroup> rowData2List, Activity activity) throws InterruptedException
    {
        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.PROBE_ID, probeIDList);
        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.SMALL_RNA_NAME, MappedCollections.oneWayMappedList(rowData2List, new Mapper<MatureGroup, String>()
        {
            @Override
            public String getMappingOf(MatureGroup group) {
                return group.name;
            }
        }));
        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.SMALL_RNA_ACCESSION, MappedCollections.oneWayMappedList(rowData2List, new Mapper<MatureGroup, String>()
        {
            @Override
            public String getMappingOf(MatureGroup source) {
                // A group without an accession gives null in that cell.
                return source.getAccession().orElse(null);
            }
        }));
        ExperimentalSamples.putSampleColumn(resultSample, SampleColumnEnum.SMALL_RNA_RESOURCE, MappedCollections.oneWayMappedList(rowData2List, new Mapper<MatureGroup, String>()
        {
            @Override
            public String getMappingOf(MatureGroup group) {
                return group.resource;
            }
        }));
        ExperimentalSamples.putSampleColumn(resultSample,  SampleColumnEnum.SMALL_RNA_MATCH_TYPE, MappedCollections.oneWayMappedList(rowData2List, new Mapper<MatureGroup, String>()
        {
            @Override
            public String getMappingOf(MatureGroup group) {
                return group.getType();
            }
        }));

        // Adds one int[] column per MatureCount constant, stored under that constant's columnEnum.
        for (MatureCount c : MatureCount.values())
        {
            int[] counts = getCounts(rowData2List, c);
            ExperimentalSamples.putSampleColumn(resultSample, c.columnEnum, counts);
        }


        // Expression values are read from the column of DEFAULT_EXPR_VALUE.
        resultSample.setExpressionColumnEnum(DEFAULT_EXPR_VALUE.columnEnum);
    }

    @Override
    public SmallRnaMatureSample finish(Activity activity) throws InterruptedException {
        flushToSample(activity);

        if (view != null)
        {
            sample.initView(view.getName());
        }
        return sample;
    }

    @Override
    public void addRow(String row1, MatureGroup row2, AssemblySequenceCluster probe)
    {
        addRowData1(row1);
        addRowData2(row2);
        addRowObject(probe);
    }

    private int[] getCounts(IoList<MatureGroup> rowData2List, MatureCount c)
    {
        int[] result = new int[rowData2List.size()];
        int i = 0;
        for (MatureGroup individualRow : rowData2List)
        {
            result[i++] = individualRow.getCount(c);
        }
        return result;
    }
}
