/*
 * Declares the settings model behind an info provider. It covers id and name, cloning for another
 * editor model, info and reload listeners, saving to and loading from a State, and a reset through
 * setToFactory.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;

public interface InfoProviderModel {
	public String getId();
	public String getName();
	public InfoProviderModel createClone(SequenceTypeEditorModel editorModel);
	public void addInfoListener(InfoListener listener);
	public void removeInfoListener(InfoListener listener);
	public void loadModel(State state);
	public State saveModel();

	public void setToFactory();
	public void addReloadModelListener(InfoProviderReloadModelListener listener);
	public void removeReloadModelListener(InfoProviderReloadModelListener listener);
}
