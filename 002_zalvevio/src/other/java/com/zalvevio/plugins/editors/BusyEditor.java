/*
 * Stands in as a placeholder editor while busy objects are still producing their content, and
 * shows a label with an indeterminate progress bar. On init it registers one shared listener on
 * every busy object and counts completions. When the last one reports, it posts a ModelsRunnable
 * to the Swing event thread, which hands the results to any stored callback and sets ready.
 * setCallback therefore either stores the callback or, once ready, calls it at once with the
 * contained models. Closing the editor drops the callback and stops the processes of top-level
 * busy objects.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.FlowLayout;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class BusyEditor extends AbstractEditor
{
	
	public static interface ModelsCallback
	{
		public void onModelsReady(ClcObject[] models);
	}
	private BusyClcObject[] models;
	/**
	 * Package-private because ModelsRunnable reads it and clears it after calling it once.
	 */
	ModelsCallback callback = null;
	private BusyClcObject.BusyCLCObjectListener listener;
	
	/**
	 * Set only by ModelsRunnable on the event thread. It decides whether setCallback stores the
	 * callback or calls it at once.
	 */
	boolean ready = false;
	
	// number of busy objects that have reported completion
	private int doneCount = 0;
	@Override
	public boolean canEdit(Class<?>[] classes)
	{
		// An empty array passes, because the loop never runs and true is returned.
		if(classes == null)
		{
			return false;
		}
		for(int i = 0; i < classes.length; i++)
		{
			Class<?> c = classes[i];
			if(!BusyClcObject.class.isAssignableFrom(c))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isDefaultEditor()
	{
		return false;
	}

	@Override
	protected JComponent createModelView()
	{
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new FlowLayout());
		JLabel label = new JLabel("Downloading...");
		mainPanel.add(label);
		
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		mainPanel.add(progressBar);
		return mainPanel;
	}

	@Override
	public String getSideTitle()
	{
		return getName();
	}

	@Override
	public String getName()
	{
		return "Downloading..";
	}

	@Override
	public void initEditorInstance(WorkbenchManager we, ClcObject[] editingObjects, Workspace theWorkspace)
	{
		super.initEditorInstance(we, editingObjects, theWorkspace);
		models = new BusyClcObject[editingObjects.length];
		for(int i = 0; i < editingObjects.length; i++)
		{
			ClcObject o = editingObjects[i];
			// The cast throws ClassCastException if a non-busy object was passed in.
			models[i] = (BusyClcObject) o;
		}
		listener = new BusyClcObject.BusyCLCObjectListener()
		{
			@Override
			public void gModelDone(ClcObject[] endResult)
			{
				BusyEditor.this.doneCount++;
				// Only the endResult of the object that completes last is forwarded; the earlier
				// ones are dropped. With three objects, the first two reports only raise the count
				// to 1 and 2, and the third posts the callback.
				if(doneCount == models.length)
				{
					BusyEditor.this.runCallbackLater(endResult);
				}
			}
		};
		
		for( int i = 0; i < models.length; i++)
		{
			models[i].addBusyListener(listener);
		}
	}

	public Serializable getState()
	{
		return null;
	}

	@Override
	protected void cleanupInner()
	{
		super.cleanupInner();
		
		// Clearing the callback makes an already-posted ModelsRunnable find null, so a closed
		// editor never delivers its models.
		callback = null;
		
		for(int i = 0; i < models.length; i++)
		{
			BusyClcObject m = models[i];
			// Stops only objects that have a controlling process and no parent; objects with a
			// parent are left running.
			if(m.getControllingProcess() != null)
			{
				if(m.getParent() == null)
				{
					m.getControllingProcess().doStop();
				}
			}
		}
	}

	@Override
	public ClcObject[] getEditingObjects(boolean b)
	{
		// Returns the busy objects whatever the flag is.
		return models;
	}

	public String toString()
	{
		return this.getName();
	}

	@Override
	public ClcIcon getMenuIcon()
	{

		return new DefaultClcIcon("editors/download_from_web");
	}

	public void setCallback(ModelsCallback modelsCallBack)
	{
		// Before completion, a later call replaces any callback stored earlier.
		if(!ready)
		{
			callback = modelsCallBack;
		}else
		{
			// After completion, the call runs at once on the caller's thread and gets the freshly
			// collected contained models, not the endResult that ModelsRunnable delivered.
			modelsCallBack.onModelsReady(collectContainedModels());
		}
		
	}
	private ClcObject[] collectContainedModels()
	{
		List<ClcObject> co = new ArrayList<ClcObject>();
		for( int i = 0; i < models.length; i ++)
		{
			BusyClcObject m = models[i];
			// Null entries and objects without contained models are skipped, so the result can be
			// empty but is never null.
			if(m != null)
			{
				ClcObject containedModel[] = m.getContainedModel();
			
				if(containedModel != null)
				{
					co.addAll( Arrays.asList(containedModel));
				}
			}
				
		}
		
		return co.toArray(new ClcObject[0]);
	}

	private void runCallbackLater(ClcObject[] endResult) 
	{
		// Posting to the event thread means the callback and the ready flag are changed there, not
		// on the thread that reported completion.
		SwingUtilities.invokeLater(new ModelsRunnable(this, endResult));	
	}
	
	@Override
	public boolean showInEditorList()
	{
		return false;
	}

	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getClassKey()
	{
		return "com.zalvevio.plugins.editors.BusyEditor";
	}

	@Override
	public String getClcHelpId()
	{
		return null;
	}

	@Override
	public int getPreferredLocation()
	{
		return 21;
	}
}
