package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Iterator;
import java.util.List;

/*
* Abstract class for an algorithm that processed Sequence(s) in order to find Features (features) which are
* then added to the Sequence(s).
* If no features are found, the modification step is not performed, but the algorithm may produce
* information about the search (e.g. using results, reportText or a log entry).
*/
public abstract class AbstractAddFeaturesAlgorithm extends AbstractModifySequenceAlgorithm
{
	protected abstract String getFeatureName();
	protected abstract String getPluralFeatureName();

	protected abstract List<Feature> getFeatures(Sequence sequence, Activity progressMeasurer) throws PersistenceException, AlgorithmException, InterruptedException;

	public AbstractAddFeaturesAlgorithm(WorkbenchManager manager)
	{
		super(manager);
	}

	@Override
	protected SequenceModification getSequenceModification(Sequence sequence, Activity progressMeasurer) throws PersistenceException, AlgorithmException, InterruptedException
	{
		List<Feature> features = getFeatures(sequence, progressMeasurer);
		// The stop check comes before logging, so a stopped run adds no log entry for this
		// sequence.
		checkStop();
		if(makeLog())
    {
      addLogEntry(sequence, getLogEntry(sequence, features));
    }
		// A null or empty result returns no modification, so the sequence is left untouched.
		if(Null.isEmpty(features))
		{
			return null;
		}
		return new FeatureModification(features);
	}

	protected String getLogEntry(Sequence sequence, List<Feature> features)
	{
		StringBuffer sb = new StringBuffer("Found ");
		if(Null.isEmpty(features))
    {
      sb.append("no ");
    }
		else
    {
      sb.append(features.size() + " ");
    }
		// The singular name is used only for exactly one feature; null and zero take the plural,
		// as in "Found no Xs".
		if(features != null && features.size() == 1)
    {
      sb.append(getFeatureName());
    }
		else
    {
      sb.append(getPluralFeatureName());
    }

		return sb.toString();
	}
	//Replace if necessary using call-back methods to provide relevant interaction with user.
  @Override
	protected String getName()
	{
		return "Find "+getFeatureName();
	}

	//Replace if necessary using call-back methods to provide relevant interaction with user.
  @Override
	protected boolean modifySequence(Sequence sequence, SequenceModification modification) throws PersistenceException
	{
		List<Feature> features = ((FeatureModification)modification).features;
		// Returns whether the sequence was actually changed.
		if(!features.isEmpty())
		{
			sequence.addFeatures(features);
      return true;
		}
    return false;
	}

	//Replace if necessary using call-back methods to provide relevant interaction with user.
  @Override
	protected String getUndoName()
	{
		return "finding "+getPluralFeatureName();
	}

	/*
	* Once features are added, the residues of the sequence can not be changed.
	* */
	public Permissions getDeniedPermissions(ClcObject obj, Object seeker)
	{
		// Feature positions depend on the residues, so changing, inserting or deleting residues is
		// denied while features are being added.
		return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES);
	}

	public Permissions getNotifyPermissions(ClcObject obj, Object seeker)
	{
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject obj, Object seeker)
	{
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getReservedPermissions(ClcObject obj, Object seeker)
	{
		return Permissions.SEQUENCE_ADD_FEATURES;
	}

	public String getReason()
	{
		return "Searching for "+getPluralFeatureName();
	}


	protected class FeatureModification implements SequenceModification
	{
		public List<Feature> features;

		public FeatureModification(List<Feature> features)
		{
			this.features = features;
		}

		public String getInfoOnUnexpectedModification(Sequence sequence)
		{
			return null;
		}
	}

  /**
   * Sums features over all modifications. Every entry must be a FeatureModification or null; lists
   * of 2 and 3 plus a null give "Found 5 ...".
   */
  protected void setComment(HistoryEntry entry, List<SequenceModification> modifications) {
    int features = 0;
    for(Iterator<SequenceModification> i = modifications.iterator(); i.hasNext();) {
      FeatureModification seqMod = (FeatureModification) i.next();
      if(seqMod != null && seqMod.features != null) {
        features += seqMod.features.size();
      }
    }
    if(features == 1) {
      entry.setComment("Found 1 "+getFeatureName()+".");
    } else if (features == 0){
      entry.setComment("Found no "+getPluralFeatureName()+".");
    } else if (features > 1) {
      entry.setComment("Found "+features+" "+getPluralFeatureName()+".");
    }
  }
}
