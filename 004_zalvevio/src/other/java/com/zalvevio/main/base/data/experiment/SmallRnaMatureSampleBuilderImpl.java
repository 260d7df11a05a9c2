/*
 * Builds a small RNA mature sample from rows pushed one at a time. addRow buffers each probe ID,
 * its MatureGroup and its cluster. finish runs the inherited buildSample, which checks that both
 * buffers hold rowCount items and then calls populateSample to turn them into sample columns. When
 * a view was given, finish also initialises the sample's view by that view's name.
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
 * SmallRnaMatureSample builder by pushing.
 */
class SmallRnaMatureSampleBuilderImpl
		extends AbstractDualDataSampleBuilder<AssemblySequenceCluster, String, SmallRnaMatureSampleBuilder.MatureGroup, SmallRnaMatureSampleImpl, SmallRnaMatureSample>
		implements SmallRnaMatureSampleBuilder {

	/**
	 * Stays null when only the protected constructor is used, and then finish skips view setup.
	 */
	ExpressionView.View view = null;

	/**
	 * @param collectRowObjects if true, the clusters passed to addRow() are collected as row objects
	 */
	protected SmallRnaMatureSampleBuilderImpl(boolean collectRowObjects) {
		super(new SmallRnaMatureSampleImpl(0), collectRowObjects);
	}

	/**
	 * Chains to the protected constructor first, so the sample and row object buffer exist before
	 * the view is stored.
	 */
	public SmallRnaMatureSampleBuilderImpl(boolean collectRowObjects, ExpressionView.View view) {
		this(collectRowObjects);
		this.view = view;
	}

	/**
	 * populate sample. add ID column, default annotations and row groups
	 */
	@Override
	protected void populateSample(SmallRnaMatureSampleImpl sample, IoList<String> rowIDs, IoList<MatureGroup> matureGroups, Activity activity)
			throws InterruptedException {
		// ID column
		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.PROBE_ID, rowIDs);

		// The name, resource and match-type columns all read the same group list, so row i always
		// takes its values from the group added by the i-th addRow call.
		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.SMALL_RNA_NAME, MappedCollections.oneWayMappedList(matureGroups, new Mapper<MatureGroup, String>() {
			public String getMappingOf(MatureGroup group) {
				return group.name;
			}
		}));

		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.SMALL_RNA_RESOURCE, MappedCollections.oneWayMappedList(matureGroups, new Mapper<MatureGroup, String>() {
			public String getMappingOf(MatureGroup group) {
				return group.resource;
			}
		}));

		ExperimentalSamples.putSampleColumn(sample, SampleColumnEnum.SMALL_RNA_MATCH_TYPE, MappedCollections.oneWayMappedList(matureGroups, new Mapper<MatureGroup, String>() {
			public String getMappingOf(MatureGroup group) {
				return group.getType();
			}
		}));

		// expression data
		for (MatureCount colenum : MatureCount.values()) {
			// One int column per MatureCount constant, in row order.
			int[] data = collectCounts(matureGroups, colenum);
			ExperimentalSamples.putSampleColumn(sample, colenum.columnEnum, data);
		}

		sample.setExpressionColumnEnum(DEFAULT_EXPR_VALUE.columnEnum);
	}

	@Override
	public SmallRnaMatureSample finish(Activity activity) throws InterruptedException {
		SmallRnaMatureSampleImpl sample = buildSample(activity);

		if (view != null) {
			sample.initView(view.getName());
		}

		return sample;
	}

	/**
	 * Every call feeds all three buffers so they stay as long as rowCount. If the builder does not
	 * collect row objects, cluster must be null or addRowObject throws.
	 */
	@Override
	public void addRow(String probeID, MatureGroup group, AssemblySequenceCluster cluster) {
		addFirstData(probeID);
		addSecondData(group);
		addRowObject(cluster);
	}


	/**
	 * Copies each group's count for colenum into an array indexed by row; three groups with counts
	 * 5, 0 and 2 give [5, 0, 2].
	 */
	private int[] collectCounts(IoList<MatureGroup> t, MatureCount colenum) {
		int[] data = new int[t.size()];
		int i = 0;
		for (MatureGroup rowAnnotation : t) {
			data[i++] = rowAnnotation.getCount(colenum);
		}
		return data;
	}


}
