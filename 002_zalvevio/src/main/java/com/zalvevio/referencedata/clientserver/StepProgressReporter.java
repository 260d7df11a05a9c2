/*
 * Wraps another controllable and maps progress within each of a fixed number of steps onto one
 * overall scale. Callers advance the step before reporting progress for it. Status text and stop
 * requests pass through to the wrapped controllable.
 */
package com.zalvevio.referencedata.clientserver;

import com.zalvevio.api.base.command.direct.DirectControllable;

/**
 * A simple progress reporter that divides reporting to a number of steps. Used with {@link IWorkflowReferenceDataConfigurator}. 
 *
 */
public class StepProgressReporter extends DirectControllable {
    
    private DirectControllable controllable;
    
    private Integer totalSteps;
    private Integer currentStep;
    
    
    public StepProgressReporter(DirectControllable controllable, Integer totalSteps) {
        
        this.controllable = controllable;
        
        this.totalSteps = totalSteps;
        this.currentStep = 0;
    }
    
    public void advanceStep(String statusDescription) {
        this.onStatusDescription(statusDescription);
        
        // The step count never goes past totalSteps, so extra advances only update the status
        // text.
        if ((currentStep + 1) <= totalSteps) {
            currentStep++;
        }
    }
    
    public void complete() {
        // Jumps to the last step whatever the current one is, then passes 100 and a final status
        // through.
        this.currentStep = totalSteps;
        
        this.onProgress(100);
        this.onStatusDescription("done");
    }
    
    @Override
    public void onProgress(Integer arg) {
        
        // With 6 steps, step 2 and arg 50 give 200/6=33 plus 50/6=8, so 41 is forwarded; integer
        // division drops remainders.
        int stepProgress = (currentStep * 100 / totalSteps);
        int subProgress = arg / totalSteps;

        controllable.onProgress(stepProgress + subProgress);
    }

    @Override
    public void onStatusDescription(String description) {
        // Null or empty text is not forwarded, so the wrapped controllable keeps its last status.
        if (description == null || description.isEmpty()) {
            return;
        }

        controllable.onStatusDescription(description);
    }

    @Override
    public Boolean getShouldStop() {
        return controllable.getShouldStop();
    }

}
