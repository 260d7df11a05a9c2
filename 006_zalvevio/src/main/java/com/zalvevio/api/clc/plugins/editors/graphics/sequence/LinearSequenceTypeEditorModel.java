package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

/**
 * A model for any object being presented as symbols along a main axis e.g. sequences or sequence lists
 */
public interface LinearSequenceTypeEditorModel extends SequenceTypeEditorModel {
}
