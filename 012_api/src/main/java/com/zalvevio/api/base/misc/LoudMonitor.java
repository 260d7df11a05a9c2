/*
 * Implements the task monitor callbacks by printing a labelled line to standard output for
 * confirmations, errors, successes, subtasks and steps. It never reports cancellation and answers
 * every confirmation with true.
 */
package com.zalvevio.api.base.misc;

import java.awt.event.ActionEvent;

/**
 * Dummy task monitor that prints progress to standard output
 *
 */
public class LoudMonitor implements TaskMonitor {

    protected String getTitleString() {
        return null;
    }

    protected void localInit() {
    }

    /**
     * Prints only the question, not the description, and the answer is always yes.
     */
    public boolean confirm(String question, String description) {
        System.out.println("Confirm: " + question);
        return true;
    }

    public void endSubTaskWithError(String headline, String errorDescription) {
        System.out.println("Error: " + headline);
        System.out.println(errorDescription);
    }

    public void endSubTaskWithSuccess(String headline, String successDescription) {
        System.out.println("Success: " + headline);
        System.out.println(successDescription);
    }

    public boolean isCancelled() {
        return false;
    }

    /**
     * The step count is ignored; only the title is printed.
     */
    public void startSubTask(String taskTitle, int nrOfSteps) {
        System.out.println("Subtask: " + taskTitle);
    }

    public void step(String description) {
        System.out.println("Step: " + description);
    }

    /**
     * The jump target is ignored, so this prints the same line as the one-argument step.
     */
    public void step(String description, int jumpToStepNr) {
        System.out.println("Step: " + description);
    }

    public void actionPerformed(ActionEvent e) {
    }

    public void completeTask() {
    }

    /**
     * Reports false whatever outcomes were printed, since no state is kept.
     */
    public boolean isSuccessful() {
        return false;
    }
}
