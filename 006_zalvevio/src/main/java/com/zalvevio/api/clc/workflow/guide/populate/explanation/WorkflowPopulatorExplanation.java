package com.zalvevio.api.clc.workflow.guide.populate.explanation;

/**
 * Objects that explain how a given workflow element parameter was populated.
 *
 */
public interface WorkflowPopulatorExplanation {

}
