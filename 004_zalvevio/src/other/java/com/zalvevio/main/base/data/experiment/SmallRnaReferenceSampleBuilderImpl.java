/*
 * Builds a small RNA reference sample from rows pushed by addRow: probe IDs and ReferenceGroups
 * are buffered side by side with the row clusters. finish hands over to the inherited buildSample,
 * which checks that the buffer sizes match the row count and then calls populateSample.
 * populateSample writes the ID, name and resource columns and one count column per ReferenceCount
 * constant.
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
 * SmallRnaReferenceSample builder by pushing.
 */
class SmallRnaReferenceSampleBuilderImpl
		extends AbstractDualDataSampleBuilder<AssemblySequenceCluster, String, SmallRnaReferenceSampleBuilder.ReferenceGroup, SmallRnaReferenceSampleImpl, SmallRnaReferenceSample>
		implements SmallRnaReferenceSampleBuilder {


	/**
	 * @param collectRowObjects if true, the clusters passed to addRow() are collected as row objects
	 */
	protected SmallRnaReferenceSampleBuilderImpl(boolean collectRowObjects) {
		super(new SmallRnaReferenceSampleImpl(0), collectRowObjects);
	}

	/**
	 * populate sample. add ID column, default annotations and row groups
	 */
	@Override
	protected void populateSample(SmallRnaReferenceSampleImpl sample, IoList<String> rowIDs, IoList<ReferenceGroup> matureGroups, Activity activity)
			throws InterruptedException {
		// ID column
		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.PROBE_ID, rowIDs);

		// The name and resource columns are mapped from the same group list, so row i always takes
		// its values from the i-th group added.
		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.SMALL_RNA_NAME, MappedCollections.oneWayMappedList(matureGroups, new Mapper<ReferenceGroup, String>() {
			public String getMappingOf(ReferenceGroup group) {
				return group.name;
			}
		}));

		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.SMALL_RNA_RESOURCE, MappedCollections.oneWayMappedList(matureGroups, new Mapper<ReferenceGroup, String>() {
			public String getMappingOf(ReferenceGroup group) {
				return group.resource;
			}
		}));


		// expression data
		for (ReferenceCount colenum : ReferenceCount.values()) {
			// Count columns follow ReferenceCount order, each holding one value per row.
			int[] data = collectCounts(matureGroups, colenum);
			ExperimentalSamples.putSampleColumn(sample, colenum.columnEnum, data);
		}

		// Marks the DEFAULT_EXPR_VALUE_2 column as the sample's expression column once all columns
		// exist.
		sample.setExpressionColumnEnum(DEFAULT_EXPR_VALUE_2.columnEnum);
	}

	/**
	 * Unlike the mature builder, no view is initialised; the built sample is returned as is.
	 */
	@Override
	public SmallRnaReferenceSample finish(Activity activity) throws InterruptedException {
		SmallRnaReferenceSampleImpl sample = buildSample(activity);
		return sample;
	}

	/**
	 * Each call adds one ID, one group and one row object. Skipping any of them makes populateRows
	 * throw an IllegalStateException when the counts differ.
	 */
	@Override
	public void addRow(String probeID, ReferenceGroup group, AssemblySequenceCluster cluster) {
		addFirstData(probeID);
		addSecondData(group);
		addRowObject(cluster);
	}


	/**
	 * Fills the array in list order; two groups with counts 3 and 7 give [3, 7].
	 */
	private int[] collectCounts(IoList<ReferenceGroup> t, ReferenceCount colenum) {
		int[] data = new int[t.size()];
		int i = 0;
		for (ReferenceGroup rowAnnotation : t) {
			data[i++] = rowAnnotation.getCount(colenum);
		}
		return data;
	}


}
