/*
 * Runs once the busy objects finish: hands the models to the editor's waiting callback, clears it
 * so it fires only once, then marks the editor ready.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.free.datatypes.ClcObject;

class ModelsRunnable implements Runnable
{
	final ClcObject[] models; 
	final BusyEditor editor; 
	ModelsRunnable(BusyEditor BusyEditor, ClcObject[] endResult)
	{
		this.editor = BusyEditor;
		this.models = endResult;
	}
	@Override
	public void run()
	{			
		if(editor.callback != null)
		{
			editor.callback.onModelsReady(models);
			editor.callback = null;
		}
		editor.ready = true;
	}
}
