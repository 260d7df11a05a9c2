/*
 * Experimental factor made of a non-empty, unmodifiable list of groups, each of which gets this
 * factor as its container, while the factor's own container is the experiment. A transient
 * flattened list of all the groups' samples is rebuilt on construction and on restore, and only
 * the groups are persisted. Cloning goes group by group through createGroupClone, splitting
 * progress evenly and checking for cancellation after each group.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.ExperimentalFactorImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

final class ExperimentalFactorImpl extends AbstractClcObject implements ExperimentalFactor, Replaceable {

	private List<ExperimentalGroup> groups;
	/**
	 * All samples of all groups in group order, derived from groups and never persisted.
	 */
	private transient List<ExperimentalSample> samples;

	public ExperimentalFactorImpl(List<ExperimentalGroup> groups) {
		this.groups = Collections.unmodifiableList(new ArrayList<ExperimentalGroup>(groups));
		// In the constructor this check also keeps the groups.get(0) call in getRowCount from
		// failing.
		if (this.groups.isEmpty())
			throw new IllegalArgumentException("Cannot create factor with no groups");
		samples = collectSamples();
		for (ExperimentalGroup group : this.groups) {
			group.setContainerObject(this);
		}
	}

	@Override
	public Experiment getExperiment() {
		// Throws ClassCastException if the container is not an Experiment, and returns null if no
		// container is set.
		return (Experiment)getContainerObject();
	}

	@Override
	public String getClassKey() {
		return "ExperimentalFactorImpl";
	}
	
	@Override
	public List<ClcObject> getContainedObjects() {
		return (List<ClcObject>)(List<?>)groups;
	}
	
	protected ClcObject createObjectInner() {
		try {
			// With NullActivity an InterruptedException is not expected, so one is turned into an
			// AssertionError; the null map and rows go straight to createGroupClone.
			return createFactorClone(null, null, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	ExperimentalFactor createFactorClone(
			Map<ExperimentalSample, ExperimentalSample> sampleMap, 
			SortedSet<Integer> groupColumnRows,
			Activity act) throws InterruptedException {
		List<ExperimentalGroup> newGroups = new ArrayList<ExperimentalGroup>(groups.size());
		for (ExperimentalGroup group : groups) {
			// Each group gets an equal share of progress; with 4 groups each child gets 0.25. The
			// double cast avoids integer division, which would give 0 for more than one group.
			newGroups.add(((ExperimentalGroupImpl)group).createGroupClone(sampleMap, groupColumnRows, act.getChildActivity(1/(double)groups.size())));
			// May throw InterruptedException, which abandons the clone after the current group.
			act.checkStop();
		}
		// The constructor makes this clone the container of the cloned groups and collects their
		// samples.
		ExperimentalFactorImpl result = new ExperimentalFactorImpl(newGroups);
		super.copyFields(result);
		return result;
	}

	@Override
	public List<ExperimentalGroup> getGroups() {
		return groups;
	}

	@Override
	public List<ExperimentalSample> getSamples() {
		return samples;

	}

	public int getRowCount() {
		// The row count is taken from the first group only.
		return groups.get(0).getRowCount();
	}

	private List<ExperimentalSample> collectSamples() {
		List<ExperimentalSample> result = new ArrayList<ExperimentalSample>();
		for (ExperimentalGroup group : groups)
			result.addAll(group.getSamples());
		return Collections.unmodifiableList(result);
	}
	
	// Serialization
	ExperimentalFactorImpl() {
		
	}
	
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		ExperimentalFactorImplValue v = (ExperimentalFactorImplValue)value;
		super.restoreStateClcObject(v);
		// Groups are copied into an unmodifiable list; unlike the constructor, this path does not
		// check for an empty list.
		groups = Collections.unmodifiableList(new ArrayList<ExperimentalGroup>(v.groups));
		samples = collectSamples();
		super.initializeContainedObjects();
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		ExperimentalFactorImplValue result = new ExperimentalFactorImplValue();
		super.writeReplaceClcObject(result);
		// Samples are not written, because restoreState rebuilds them from the groups.
		result.groups = groups;
		return result;
	}
}
