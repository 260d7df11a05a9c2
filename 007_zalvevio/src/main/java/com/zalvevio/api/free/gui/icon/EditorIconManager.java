/*
 * A lazily created singleton that routes editor icon lookups to a provider that can be replaced.
 * Until setEditorIconProvider is called, the default provider returns the passed default icon
 * unchanged and ignores the key and object.
 */
package com.zalvevio.api.free.gui.icon;

import com.zalvevio.api.free.datatypes.ClcObject;

import javax.swing.Icon;

public final class EditorIconManager
{
	private static EditorIconManager editorIconManager;
	private EditorIconProvider editorIconProvider = new EditorIconProvider()
	{
		@Override
		public Icon getEditorIcon(String editorClassKey, Icon defaultIcon, ClcObject clcObject)
		{
			return defaultIcon;
		}
	};
	
	public interface EditorIconProvider
	{
		public Icon getEditorIcon(String editorClassKey, Icon defaultIcon, ClcObject clcObject);
	}
	
	private EditorIconManager()
	{
		
	}
	
	/**
	 * The provider is replaced for every later lookup; a null provider makes getEditorIcon throw
	 * NullPointerException.
	 */
	public void setEditorIconProvider(EditorIconProvider editorIconProvider)
	{
		this.editorIconProvider = editorIconProvider;
	}
	
	public static EditorIconManager getInstance()
	{
		if(editorIconManager == null)
			editorIconManager = new EditorIconManager();
		
		return editorIconManager;
	}
	
	/**
	 * Passes all three arguments straight to the current provider and returns its result.
	 */
	public Icon getEditorIcon(String editorClassKey, Icon defaultIcon, ClcObject clcObject)
	{
		return editorIconProvider.getEditorIcon(editorClassKey, defaultIcon, clcObject);
	}
}
