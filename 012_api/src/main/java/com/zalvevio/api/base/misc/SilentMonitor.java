/*
 * Implements the task monitor callbacks as no-ops: nothing is reported, every confirmation is
 * accepted with true, the task is never cancelled and isSuccessful always answers false.
 */
package com.zalvevio.api.base.misc;

import java.awt.event.ActionEvent;

/**
 * Dummy task monitor
 * 
 *
 */
public class SilentMonitor implements TaskMonitor {

    protected String getTitleString() {
        return null;
    }

    protected void localInit() {
    }

    /**
     * Both arguments are ignored and the answer is always yes.
     */
    public boolean confirm(String question, String description) {
        return true;
    }

    public void endSubTaskWithError(String headline, String errorDescription) {
    }

    public void endSubTaskWithSuccess(String headline, String successDescription) {
    }

    public boolean isCancelled() {
        return false;
    }

    public void startSubTask(String taskTitle, int nrOfSteps) {
    }

    public void step(String description) {
    }

    /**
     * The step number is ignored like every other argument.
     */
    public void step(String descripton, int jumpToStepNr) {
    }

    public void actionPerformed(ActionEvent e) {
    }

    public void completeTask() {
    }

    public boolean isSuccessful() {
        return false;
    }  
}
