package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Superclass for plot side panel models with multiple dot properties models.
 */
public class DefaultMultiSeriesSidePanelModel extends SidePanelModel
{
	/**
	 * Model changer for the changeAllModels method.
	 */
	public static interface ModelChanger
	{
		/**
		 * Change the given model.
		 * @param i index into the names array.
		 * @param name the current name.
		 * @param model the model at this name/index.
		 */
		public void changeModel(int i, String name, DefaultSingleSeriesSidePanelModel model);
	}
	
	/**
	 * Side panel event for multi series models.
	 */
	public static final class MultiSeriesSidePanelEvent extends SidePanelEvent
	{
		private final String name;
		private final DefaultSingleSeriesSidePanelModel singleModel;
		private final SidePanelEvent event;
		
		/**
		 * Create a new event.
		 * @param name the name of the sub model.
		 * @param model the sub model that changed.
		 * @param event the event fired by the sub model.
		 */
		public MultiSeriesSidePanelEvent(String name, DefaultSingleSeriesSidePanelModel model, SidePanelEvent event)
		{
			super();
			this.name = name;
			this.singleModel = model;
			this.event = event;
		}
		
		/**
		 * Get the name of the sub model.
		 * @return the name.
		 */
		public final String getName()
		{
			return name;
		}
		
		/**
		 * Get the sub model that changed.
		 * @return the sub model.
		 */
		public DefaultSingleSeriesSidePanelModel getSingleModel()
		{
			return singleModel;
		}

		/**
		 * Get the original event that created this event.
		 * @return the original event.
		 */
		public SidePanelEvent getOriginalEvent()
		{
			return event;
		}
	}
	
	private static final String UKEY_SUB_MODELS = "subModels";
	private static final String UKEY_CURRENT_NAME = "current name";
    private static final String UKEY_PLOTABLE_ID = "plotableId";
    private static final String UKEY_PLOT_ID = "plotId";

	private final Plotable plotable;
	private final Plot plot;
	/**
	 * Insertion order follows the names given to the constructor, so the first entry is the first
	 * name. setToFactoryInternal relies on this.
	 */
	private final Map<String, DefaultSingleSeriesSidePanelModel> subModels;
	// will always have the same order as the names given in the constructor.
	private final String[] names;
	// Incremented when the array of names has changed
	private int namesVersion = 0;
	/**
	 * While true, changes in sub models are not forwarded. Bulk operations set it and then fire
	 * one event at the end.
	 */
	protected boolean suppressEvents;
	
	private String currentName;
    private String[] sampleNames;
	
	/**
	 * Create a new empty side panel model.
	 * @param id the id of this model.
	 * @param names the names of the sub models in use. The order used here
	 *        will be used throughout the model.
	 * @param subModels the sub models. Obviously the same order as the names
	 *        must be used.
	 * @throws ArrayIndexOutOfBoundsException if subModels is shorter than names.
	 */
	public DefaultMultiSeriesSidePanelModel(String id, final String[] names, final DefaultSingleSeriesSidePanelModel[] subModels, final Plotable plotable, final Plot plot)
	{
		super(id);
        this.plotable = plotable;
        this.plot = plot;
		this.subModels = new LinkedHashMap<String, DefaultSingleSeriesSidePanelModel>(names.length);
		suppressEvents = true;
		for (int i=0; i<names.length; i++)
		{
			// The listener reads the constructor's arrays, not the clone kept in names. Forwarded
			// events therefore carry the name given at construction, even after changeName.
			final int fi = i;
			this.subModels.put(names[i], subModels[fi]);
			subModels[i].addSidePanelListener(new SidePanelListener()
			{
				@Override
				public void modelChanged(SidePanelModel model, SidePanelEvent event)
				{
					if (!suppressEvents)
					{
						fireModelChanged(new MultiSeriesSidePanelEvent(names[fi], subModels[fi], event));
					}
				}
			});	
		}
		suppressEvents = false;
		// The array is cloned so a caller can't reorder or rename entries afterwards.
		this.names = names.clone();
		// Fires a change and makes the first name current, if any name exists.
		setToFactory();
	}
	
	/**
	 * Get the number of models in this side panel model.
	 * @return the number of models.
	 */
	public final int getModelCount()
	{
		return names.length;
	}
	
	/**
	 * If the array of names has changed version will be incremented.
	 * This field can be used to make sure you only change the
	 * name array on the side panel when it has actually changed.
	 */
	public final int getNamesVersion()
	{
		return namesVersion;
	}
	
	/**
	 * Get the names of the models in this model.
	 * Note that the order of names is the same as the order of model.
	 * @return a copy of the internal array of names.
	 */
	public final String[] getNames()
	{
		return names.clone();
	}
	
	/**
	 * Get the name of the currently active sub model.
	 * @return the currently active sub model if any exists, else null.
	 */
	public final String getCurrentName()
	{
		return currentName;
	}
	
	/**
	 * Get the current model.
	 * @return the current model if one exists, else null.
	 */
	public final DefaultSingleSeriesSidePanelModel getCurrentModel()
	{
		return subModels.get(currentName);
	}
	
	/**
	 * Get a model by the index in the array of names.
	 * @param i the index.
	 * @return the model at this given index.
	 * @throws ArrayIndexOutOfBoundsException if i is larger than number of models - 1.
	 */
	public final DefaultSingleSeriesSidePanelModel getModel(int i)
	{
		return subModels.get(names[i]);
	}
	
	/**
	 * Set the current model.
	 * @param name the name of the model that is to be current.
	 */
	public final void setCurrentName(String name)
	{
		// No event is fired when the name is unchanged.
		if(!Null.equals(currentName, name))
		{
			currentName = name;
			fireModelChanged();
		}
	}
	
	/**
	 * Change the name at the given index in the internal array.
	 * @param i the index in the internal array of names.
	 * @param newName the new name.
	 * @throws ArrayIndexOutOfBoundsException if i larger than models count - 1.
	 */
	public final void changeName(int i, String newName)
	{
		final String oldName = names[i];
		final DefaultSingleSeriesSidePanelModel oldModel = subModels.get(oldName);
		this.subModels.put(newName, oldModel);
		names[i] = newName;
		// Views compare this counter with the value they saw last, so they rebuild their name list
		// only after a rename.
		namesVersion+=1;
		fireModelChanged();
	}
	
	/**
	 * Change all the models and only fire a change event when done.
	 * @param changer an object that does the changing of all the models.
	 * @throws NullPointerException if changer is null.
	 */
	public final void changeAllModels(ModelChanger changer)
	{
		// Only one event is fired for all changes. If changer throws, suppressEvents stays true
		// and later sub model changes are not forwarded.
		suppressEvents = true;
		for(int i=0; i<names.length; i++)
		{
			changer.changeModel(i, names[i], subModels.get(names[i]));
		}
		suppressEvents = false;
		fireModelChanged();
	}

    @Override
    public final String getId()
    {
        return "Multi dot properties";
    }
	
	@Override
	protected final void loadModel(State userState)
	{
        final String xmlPlotId = (String)userState.get(UKEY_PLOT_ID, String.class);
        final String xmlPlotableId = (String)userState.get(UKEY_PLOTABLE_ID, String.class);
        // Saved state matches this model when its plot id equals this plot's id, or when its
        // plotable id equals this plotable's id. plot must not be null. Without a plotable, only
        // the plot id can match.
        final boolean shouldTryToLoadUserState = (plot.getId().equals(xmlPlotId) ||
                (plotable != null && xmlPlotableId != null && xmlPlotableId.equals(plotable.getId()) ));
        loadModelInternal(userState, shouldTryToLoadUserState);
	}

    protected void loadModelInternal(State userState, final boolean shouldTryToLoadUserState)
    {
        // When the state is not plot specific, it is loaded whatever ids it holds.
        if (shouldTryToLoadUserState || !isUserStatePlotSpecific())
        {
            suppressEvents = true;

            final State subModelStates = userState.getChild(UKEY_SUB_MODELS);
            // Sub model settings are restored only if the saved names are exactly the current
            // names. Otherwise the sub models keep their values, but the current name can still be
            // restored.
            if (subModelStates.asMap().keySet().equals(subModels.keySet()))
            {
                for (final String name : (Set<String>) (Set) subModelStates.keySet())
                {
                    State state = subModelStates.getChild(name);
                    DefaultSingleSeriesSidePanelModel model = subModels.get(name);
                    if (model != null)
                    {
                        model.loadModel(state);
                    }
                }
            }
            final String newName = (String)userState.get(UKEY_CURRENT_NAME, String.class);
            // A saved name that no longer exists leaves the current name as it is.
            if (newName != null && subModels.containsKey(newName))
            {
                currentName = newName;
            }

            suppressEvents = false;
            // One event is fired after loading, and only if the state was considered.
            fireModelChanged();
        }
    }

	@Override
	protected State saveModel()
	{
		State subModelsSavedState = new State();
		for (final Map.Entry<String, DefaultSingleSeriesSidePanelModel> e : subModels.entrySet())
		{
			subModelsSavedState.put(e.getKey(), e.getValue().saveModel());
		}
		State result = new State();
		result.put(UKEY_SUB_MODELS, subModelsSavedState);
		result.put(UKEY_CURRENT_NAME, currentName);

        // Ids are stored so that loadModel can tell whether the state belongs to this plot.
        result.put(UKEY_PLOT_ID, plot.getId());
        if (plotable != null)
        {
            result.put(UKEY_PLOTABLE_ID, plotable.getId());
        }
        else
        {
            // An explicit null is stored when there is no plotable.
            result.put(UKEY_PLOTABLE_ID, null);
        }

		return result;
	}

    /**
     * Override to specify whether the user state should respect the plot.
     * @return true if the current user state for a plot is only to be loaded
     * from the same plot.
     */
    protected boolean isUserStatePlotSpecific()
	{
        // Default: state is loaded from any plot.
        return false;
    }
	
	/**
	 * Set this model to its factory state.
	 */
	public final void setToFactory()
	{
		suppressEvents = true;
		setToFactoryInternal();
		suppressEvents = false;
		fireModelChanged();
	}
	
	/**
	 * Set this model to its factory state without firing any events.
	 * The caller will fire events when this method is done.
	 */
	protected void setToFactoryInternal()
	{
		setExpanded(true);
		for (DefaultSingleSeriesSidePanelModel m : subModels.values())
		{
			m.setToFactory();
		}
		if (!subModels.isEmpty())
		{
			// The first name in constructor order becomes current. With no sub models, currentName
			// is left unchanged.
			currentName = subModels.keySet().iterator().next();
		}
	}

    /**
     * Returns the live map, so changes to it affect this model.
     */
    public Map<String, DefaultSingleSeriesSidePanelModel> getSubModels()
    {
        return this.subModels;
    }

    public String[] getSampleNames()
    {
        return sampleNames;
    }

    public void setSampleNames(String[] sampleNames)
    {
        this.sampleNames = sampleNames;
    }
}
