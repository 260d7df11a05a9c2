/*
 * Holds the groups of one experimental factor as an unmodifiable list, derives a flat unmodifiable
 * list of all their samples, and makes itself the container object of each group.
 * createFactorClone clones the factor group by group, giving each group an equal share of the
 * activity's progress. For serialization, writeReplace stores the groups in a value object;
 * restoreState rebuilds the list, recomputes the transient samples and reinitializes the contained
 * objects.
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

/**
 * Core implementation of an experimental factor in an Experiment.
 */
final class ExperimentalFactorImpl extends AbstractClcObject implements ExperimentalFactor, Replaceable {

	private List<ExperimentalGroup> groups;
	private transient List<ExperimentalSample> samples;

	/**
	 * The groups are copied and must not be empty; getRowCount depends on the first group
	 * existing.
	 */
	public ExperimentalFactorImpl(List<ExperimentalGroup> groups) {
		this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
		if(this.groups.isEmpty()) {
			throw new IllegalArgumentException("Cannot create factor with no groups");
		}
		samples = collectSamples();

		for(ExperimentalGroup group : this.groups) {
			group.setContainerObject(this);
		}
	}

	public Experiment getExperiment() {
		return (Experiment)this.getContainerObject();
	}

	public String getClassKey() {
		return "ExperimentalFactorImpl";
	}

  @Override
	public List<ClcObject> getContainedObjects() {
  	return (List<ClcObject>)(List)groups;
  }
  
	/**
	 * Null map and selection are passed straight to each group's createGroupClone; the checked
	 * interruption is turned into an AssertionError.
	 */
	protected ClcObject createObjectInner() {
		try {
			return createFactorClone(null, null, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
  }

	/**
	 * Each group receives a child activity of 1/n of the progress, e.g. 0.25 with four groups, and
	 * checkStop runs after each group so a stop request can interrupt the cloning between groups.
	 */
	ExperimentalFactor createFactorClone(Map<ExperimentalSample, ExperimentalSample> originalToClonedSamples, SortedSet<Integer> selection, Activity activity) throws InterruptedException {
	  List<ExperimentalGroup> clonedGroups = new ArrayList<>(groups.size());
	  for(ExperimentalGroup group : groups) {
	  	ExperimentalGroup clonedGroup = ((ExperimentalGroupImpl)group).createGroupClone(
	  			originalToClonedSamples,
	  			selection, 
	  			activity.getChildActivity(1.0/groups.size()));
	  	clonedGroups.add(clonedGroup);
	  	activity.checkStop();
	  }
	  ExperimentalFactorImpl clone = new ExperimentalFactorImpl(clonedGroups);
	  super.copyFields(clone);
	  return clone;
  }
	
	public List<ExperimentalGroup> getGroups() {
		return groups;
	}

	public List<ExperimentalSample> getSamples() {
		return samples;
  }
	
	/**
	 * Taken from the first group only; the constructor guarantees that group exists.
	 */
	public int getRowCount() {
		return groups.get(0).getRowCount();
	}

	private List<ExperimentalSample> collectSamples() {
		List<ExperimentalSample> samples = new ArrayList<ExperimentalSample>();
		for(ExperimentalGroup group : groups) {
			samples.addAll(group.getSamples());
		}
		return Collections.unmodifiableList(samples);
	}
	
	//
	// Implementation of Replaceable
	//
	
	ExperimentalFactorImpl() {
	}

	/**
	 * samples is transient, so it is recomputed from the restored groups before the contained
	 * objects are initialized.
	 */
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		ExperimentalFactorImplValue value = (ExperimentalFactorImplValue)state;
		super.restoreStateClcObject(value);
		groups = Collections.unmodifiableList(new ArrayList<>(value.groups));
		samples = collectSamples();
		super.initializeContainedObjects();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ExperimentalFactorImplValue value = new ExperimentalFactorImplValue();
		super.writeReplaceClcObject(value);
		value.groups = groups;
		return value;
	}
	
}
