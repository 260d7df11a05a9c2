/*
 * Subtype of the linear editor model that declares no methods of its own.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

public interface MultiSequenceEditorModel extends LinearSequenceTypeEditorModel {

}
