/*
 * Holds the output choices and cut-count bounds of a restriction-site wizard step, and saves and
 * restores them through a State under fixed keys, with factory defaults as the fallback. The view
 * is built lazily on the first getView call and works through the getters and setters. The step
 * can commit only after stepEntered has run. getNextStep exposes the stored following step only
 * while gel output is on and the wizard model reports preselected enzymes.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

class RestrictionOutputStepModel extends ClcWizardStepModel implements FactoryRestorable {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "RestrictionOutputStepModel2");

    private boolean featureEnabled;
    private boolean textOutput;
    private boolean newSet;
    private boolean gelOutput=false;
    private RestrictionOutputStepView2 view = null;
    private boolean committable = false;
    private boolean useMaxCuts;
    private int maxCuts;
    private int minCuts;
    private ClcWizardStepModel nextStep = null;  

    
    /**
     * Once committable is set, any one of gel output, new set, feature output or text output is
     * enough; with all four off the step cannot commit.
     */
    @Override public boolean isCommitable() {
    	boolean valid= (featureEnabled || textOutput) ;
    	return
    		committable && (
    		gelOutput || newSet || valid);
    }
    
    public ClcWizardStepModel getNextStep() { 
		return isGelOutputActive() ? nextStep : null;
    }
    public void setNextStep(ClcWizardStepModel nextStep) {
		this.nextStep=nextStep;
    }
	
  
    @Override
    public void loadState(State state) {
    	// An empty state means nothing was saved, so defaults replace the current values.
    	if( !state.isEmpty() ) {
    		try {
	    		this.featureEnabled = state.get("feature",Boolean.class, this.featureEnabled);
	    		this.textOutput = state.get("text",Boolean.class, textOutput);
	    		this.newSet = state.get("newset",Boolean.class, this.newSet );
	    		this.gelOutput = state.get("gel_output",Boolean.class, this.gelOutput );
	    		this.useMaxCuts =state.get("usemaxcuts",Boolean.class, this.useMaxCuts );
	    		this.maxCuts = state.get("maxcuts",Integer.class, this.maxCuts );
	    		this.minCuts = state.get("mincuts",Integer.class, this.minCuts );
    		} catch (NullPointerException ex) {
    			resetDefaults();
    			LOG.warn("", ex);
    		}
    	} else {
    		resetDefaults();
    	}
    	// The change event is deferred to the Swing event thread, so model-changed listeners are
    	// notified after loadState returns.
    	SwingUtilities.invokeLater( new Runnable() {
    		public void run() {
				RestrictionOutputStepModel.this.fireModelChanged();
			}
		});
    }
    
    public boolean isGelOutputActive() {
    	return 
    		gelOutput &&
    		( ((RestrictionSiteWizardModel)getModel()).hasPreselectedEnzymes() );
    	
    }

    /**
     * Defaults turn on only feature output, turn the max-cut limit off and set both bounds to 1,
     * so minCuts <= maxCuts holds.
     */
    private void resetDefaults() {
		this.featureEnabled=true;//feature output is the default
		textOutput=false;
		newSet=false;
		gelOutput=false;
		useMaxCuts=false;
		this.maxCuts = 1;
		this.minCuts =1;
	}
	@Override
    public State saveState() {
    	State state = super.saveState();
    	state.put("feature", this.featureEnabled);
    	state.put("text", textOutput);
    	state.put("newset", this.newSet);
    	state.put("gel_output", this.gelOutput);
    	state.put("maxcuts", this.maxCuts);
    	state.put("mincuts", this.minCuts);
    	state.put("usemaxcuts", this.useMaxCuts);
    	
    	return state;
    }

    public String getDescription() {
        return "Set exclusion criteria and output options";
    }

    public ClcWizardStepModel next() {
        return null;
    }

    public String getUniqueStepID() {
        return "output_step";
    }
    
    public ClcWizardStepView getView() {
    	if( this.view==null) {
    		this.view = new RestrictionOutputStepView2(this);
    	}
        return view;
    }
    
    @Override protected void stepEntered() {
    	super.stepEntered();
    	committable=getNextStep()==null;
    	// Entering the step is what lets isCommitable return true; until then it returns false.
    	committable=true;
    }
    
    
    boolean isTextOutput() {
    	return textOutput;
    }
    boolean isFeatureOutput() {
    	return this.featureEnabled;
    }
    
    public void setTextOutput( boolean enabled ) {
    	textOutput =enabled;
    }
    public void setFeatureOutput( boolean enabled ) {
    	this.featureEnabled =enabled;
    }
    boolean isUseMaxCuts() {
    	return useMaxCuts;
    }
	public int getMaxCuts() {
		return this.maxCuts;
	}
	public int getMinCuts() {
		return this.minCuts;
	}
	/**
	 * Keeps minCuts <= maxCuts by lowering the minimum: with min 5, setMaxCuts(3) leaves both at
	 * 3.
	 */
	public void setMaxCuts(int maxCuts) {
		this.maxCuts = maxCuts;
		if( this.minCuts > this.maxCuts ) {
			this.minCuts=this.maxCuts;
		}
	}
	/**
	 * Keeps the same invariant from the other side: with max 2, setMinCuts(4) raises maxCuts to 4.
	 */
	public void setMinCuts(int minCuts) {
		this.minCuts = minCuts;
		if( this.minCuts > this.maxCuts ) {
			this.maxCuts=this.minCuts;
		}
	}
	public void setUseMaxCuts(boolean useMaxCuts) {
		this.useMaxCuts = useMaxCuts;
	}

    public void setNewSet( boolean enabled ) {
    	this.newSet = enabled;
    }

    public void setGelOutput( boolean enabled ) {
    	this.gelOutput = enabled;
    }

    public boolean isNewSet() {
    	return newSet;
    }

	public void restoreToFactory() {
		resetDefaults();
	}
    
    
}
