/*
 * Shows a placeholder view for objects that are still being produced: a label and an indeterminate
 * progress bar, until the wrapped BusyClcObjects report completion. initEditorInstance registers
 * one shared listener on all of them. When the number of completion callbacks reaches the number
 * of objects, fireDone hands the result to the registered DoneListener on the Swing event thread.
 * A listener set after completion is called at once with the contained models instead. Cleanup
 * stops the controlling processes of top-level objects.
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

public final class BusyEditor extends AbstractEditor{

	private BusyClcObject[] models ;
		
	private DoneListener doneListener = null;
	private BusyClcObject.BusyCLCObjectListener busyListener;
	private boolean isDone = false;

	public interface DoneListener{
		public void isDone(ClcObject[] model);
	}
		
	/**
	 * Every class must be a BusyClcObject. An empty array passes because the loop rejects nothing,
	 * while null is refused.
	 */
	public boolean canEdit(Class<?>[] classes) {
    	if(classes == null)
    		return false; 
		for(int i = 0; i < classes.length; i++){
			Class<?> cl = classes[i];
			if(!BusyClcObject.class.isAssignableFrom( cl ) ){
		    	return false;
		    }
		}
    	return true;
    }
		
	public boolean isDefaultEditor() {
		return false;
	}
	
	protected JComponent createModelView() {
		JPanel panel = new JPanel();
		
		panel.setLayout( new FlowLayout() );
		panel.add( new JLabel("Downloading...") );
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar);
		return panel;
    }	
	
	public String getSideTitle()
    {
		return getName();
    }
	
	public String getName()
    {
		return "Downloading..";
    }
	
	/**
	 * Counts completion callbacks, not distinct objects, so the threshold is reached after
	 * models.length callbacks in total.
	 */
	private int readyCounter = 0; 
		
	public void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {
		super.initEditorInstance(manager, models, ws);
		this.models = new BusyClcObject[models.length];
		for (int i = 0; i < models.length; i++) {
			ClcObject model = models[i];
			// The cast assumes canEdit admitted only busy objects; any other object here throws
			// ClassCastException.
			this.models[i] = (BusyClcObject) model;
		}
		busyListener = new BusyClcObject.BusyCLCObjectListener() {			
			public void gModelDone(ClcObject[] model) {
				readyCounter++;
				// Only the model array from the callback that reaches the threshold is forwarded.
				if(readyCounter == BusyEditor.this.models.length)
					fireDone(model);				
			}
		};
		
		for (int i = 0; i < this.models.length; i++) {
			BusyClcObject model = this.models[i];
			model.addBusyListener( busyListener );			
		}
		

		
	}
	
	public Serializable getUserStateKey(){return null;}

	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		doneListener = null;
		for (int i = 0; i < models.length; i++) {
			BusyClcObject model = models[i];
			if(model.getControllingProcess()  != null && model.getParent() == null) {// only stop processes of objects without a parent
				model.getControllingProcess().doStop();
			}
		}
	}

	public ClcObject[] getEditingObjects(boolean isDragging) {
        return models;
    }
   
    
    public String toString() {
        return getName();
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/download_from_web");
    }


    
    
    public void setDoneListner(DoneListener listener ){
    	// Before completion, the listener replaces any earlier one and waits for fireDone.
    	// Afterwards it is called immediately, with the flattened contained models rather than the
    	// array fireDone would have passed.
    	if(!isDone)
    		this.doneListener = listener;
    	else{
    		ClcObject[] realModels = getDownloadedModels();
    		listener.isDone(realModels);
    	}
    }
       
    /**
     * Collects each non-null object's contained models into one array, skipping null entries and
     * null contents; with none it returns an empty array.
     */
    private ClcObject[] getDownloadedModels(){
    	List<ClcObject> reals = new ArrayList<ClcObject>();
    	for (int i = 0; i < models.length; i++) {
			BusyClcObject model = models[i];
			if(model != null){
				ClcObject[] containedModel = model.getContainedModel();
				if(containedModel != null){
					reals.addAll(Arrays.asList(containedModel));
				}
			}
		}
    	return reals.toArray( new ClcObject[0] );
    }


	private void fireDone(final ClcObject[] model) {
		SwingUtilities.invokeLater( new Runnable() {			
			public void run() {				
				// The listener is cleared after one call, so it fires at most once. isDone is set
				// in the same event-thread task, so a listener set later takes the immediate path
				// in setDoneListner.
				if(doneListener != null){
					doneListener.isDone( model );
					doneListener = null;
				}
				isDone = true;
			}
		});

	}
    
	@Override
	public boolean showInEditorList() {
		return false;
	}
	
	public double getVersion() {
        return 1.0;
    }

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.BusyEditor";
	}

	public String getClcHelpId() {
		return null;
	}
	
        @Override
	public int getPreferredLocation() {
		return 21;
	}
}
