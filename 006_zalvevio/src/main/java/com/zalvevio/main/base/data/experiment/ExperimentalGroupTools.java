package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroups;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.GroupColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static tools to read and write data to{@link com.zalvevio.api.main.base.data.experiment.ExperimentalGroup}
 * objects
 */
public final class ExperimentalGroupTools {
	private static final Map<SampleColumnEnum<Double>, GroupColumnEnum<Double>> SAMPLE_TO_GROUP_MEANS;

	static {
		Map<SampleColumnEnum<Double>, GroupColumnEnum<Double>> map = new HashMap<SampleColumnEnum<Double>, GroupColumnEnum<Double>>(3);
		map.put(SampleColumnEnum.EXPR_VAL, GroupColumnEnum.MEANS);
		map.put(SampleColumnEnum.EXPR_VAL_NORM, GroupColumnEnum.NORMALIZED_MEANS);
		map.put(SampleColumnEnum.EXPR_VAL_TRANSF, GroupColumnEnum.TRANSFORMED_MEANS);
		SAMPLE_TO_GROUP_MEANS = map;
	}

	private ExperimentalGroupTools() {
		// Forbidden
	}



	/**
	 * Finds all keys of all sample columns of given type present in a group.
	 * 
	 * @param <T>
	 *            the type of sample columns to look for
	 * @param type
	 *            the type of sample columns to look for
	 * @param group
	 *            the group to look in
	 * @return all keys of all sample columns of given type present in group
	 */
	public static <T> Set<SampleColumnEnum<T>> getCommonSampleValues(Class<T> type, ExperimentalGroup group) {
		Set<SampleColumnEnum<T>> result = new HashSet<SampleColumnEnum<T>>();
		// The first sample supplies the candidates and every sample narrows them, so the result
		// holds only keys of this type present in all samples. An empty group throws. The type
		// must match exactly, because == does not accept subclasses.
		ExperimentalSample firstSample = group.getSamples().get(0);
		for (SampleColumnEnum<?> e : firstSample.getSampleColumnEnums())
			if (e.getType() == type) {
				@SuppressWarnings("unchecked")
				SampleColumnEnum<T> casted = (SampleColumnEnum<T>) e;
				result.add(casted);
			}
		for (ExperimentalSample sample : group.getSamples())
			result.retainAll(sample.getSampleColumnEnums());

		return result;
	}

	/**
	 * Calculates means of all values of given type of samples within a group.
	 * 
	 * @param group
	 *            the group to process
	 * @param key
	 *            the type of sample value to process
	 * @return the means of key calculated across the member samples
	 */
	public static double[] getMeansOfSampleValues(ExperimentalGroup group, SampleColumnEnum<Double> key) {
		List<ExperimentalSample> samples = group.getSamples();
		// Every sample's column must have at least getRowCount() values; extra values are ignored.
		double[] means = new double[group.getRowCount()];
		for (ExperimentalSample sample : samples) {
			DoubleColumn dc = (DoubleColumn) sample.getSampleColumn(key);
			if (dc == null)
				throw new IllegalArgumentException("Sample column key " + key + " does not exist for all samples in group "
						+ group);
			double[] sampleValues = ((DoubleColumn) sample.getSampleColumn(key)).toDoubleArray();
			for (int i = 0; i < means.length; i++)
				means[i] += sampleValues[i];
		}
		int sampleCount = samples.size();
		// Plain arithmetic mean: values 2 and 4 from two samples give 3. A NaN in any sample makes
		// that row NaN.
		for (int i = 0; i < means.length; i++)
			means[i] /= sampleCount;

		return means;
	}

	/**
	 * Sets the means of sample column values within the member samples as
	 * group columns, and removes mean group columns whose sample column is not
	 * present in all samples.
	 * <p>
	 * Presently, it works for{@link
	 * com.zalvevio.api.main.base.data.experiment.SampleColumnEnum#EXPR_VAL},
	 * {@link com.zalvevio.api.main.base.data.experiment.SampleColumnEnum#EXPR_VAL_NORM}
	 * and{@link
	 * com.zalvevio.api.main.base.data.experiment.SampleColumnEnum#EXPR_VAL_TRANSF}
	 * 
	 * @param group
	 *            the group to install the means to, if present in all samples
	 */
	public static void installMeansOfSampleValues(ExperimentalGroup group) {
		Map<SampleColumnEnum<Double>, GroupColumnEnum<Double>> restrictedSampleToGroupMap = new HashMap<SampleColumnEnum<Double>, GroupColumnEnum<Double>>(
				SAMPLE_TO_GROUP_MEANS);
		Set<SampleColumnEnum<Double>> commonSampleColumnEnums = getCommonSampleValues(Double.class, group);
		restrictedSampleToGroupMap.keySet().retainAll(commonSampleColumnEnums);
		// Returns early only if there is nothing to install and no group column that could need
		// removal.
		if (restrictedSampleToGroupMap.isEmpty() && group.getGroupColumns().isEmpty())
			return;
		group.startEventBlock();
		for (Map.Entry<SampleColumnEnum<Double>, GroupColumnEnum<Double>> entry : restrictedSampleToGroupMap.entrySet()) {
			double[] groupMeans = getMeansOfSampleValues(group, entry.getKey());
			ExperimentalGroups.putGroupColumn(group, entry.getValue(), groupMeans);
		}
		// Mean columns whose sample column is missing from some sample are removed, so stale means
		// do not remain.
		Set<GroupColumnEnum<Double>> toRemove = new HashSet<GroupColumnEnum<Double>>(SAMPLE_TO_GROUP_MEANS.values());
		toRemove.removeAll(restrictedSampleToGroupMap.values());
		for (GroupColumnEnum<Double> remove : toRemove)
			group.removeGroupColumn(remove);
		group.endEventBlock();
	}

	/**
	 * Counts per row the samples whose absolute/present call is "P" and stores
	 * the counts as a group column.
	 */
	public static void installPresentCount(ExperimentalGroup group) {
		// Sized by the first sample that has the column. Samples without it are skipped, so the
		// counts cover only samples with calls. If no sample has the column, an existing present
		// count is left unchanged.
		int[] presentCount = null;
		for (ExperimentalSample sample : group.getSamples()) {
			Column<String> sampleColumn = sample.getSampleColumn(SampleColumnEnum.ABS_PRES_CALL);
			if (sampleColumn == null)
				continue;
			if (presentCount == null)
				presentCount = new int[sampleColumn.getLength()];
			MovableObjectIterator<String> iter = sampleColumn.getMovableObjectIterator();
			int row = 0;
			while (iter.hasNext()) {
				String call = iter.next();
				// Exact, case-sensitive match; a null call throws here.
				if (call.equals("P"))
					presentCount[row]++;
				row++;
			}
		}
		if (presentCount == null)
			return;
		group.startEventBlock();
		ExperimentalGroups.putGroupColumn(group, GroupColumnEnum.PRESENT_COUNT, presentCount);
		group.endEventBlock();
	}
}
