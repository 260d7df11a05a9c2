package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

/**
 * <p>
 * Defines the data a blast editor can use.</p>
 *
 */
public interface BlastEditorModel extends SequenceClusterEditorModel {
}
