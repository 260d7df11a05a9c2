package com.zalvevio.framework.action.tree.favorites;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;

/**
 * An action group plug-in is structured as an action group. This
 *  plug-in serves as an extension point for adding things in the sub
 *  groups.
 */
public class FavoritesToolBoxCanvasActionGroup extends ActionGroupPlugin
{
	/**
	 *  The key for the plug in action group
	 */
	public static final String CLASSKEY = "FavoritesToolBoxCanvasActionGroup";

	public double getVersion()
	{
		return 1.0;
	}


	@Override
	public String getClassKey()
	{
		// The key is also returned as the name, so both read "FavoritesToolBoxCanvasActionGroup".
		return CLASSKEY;
	}

	public String getName()
	{
		return CLASSKEY;		
	}

	
	/**
	 * No parent and VOIDTYPE make this a top-level group that acts only as an extension point.
	 */
	public ActionGroup getParent()	
	{
		return null;
	}

	public ActionGroup.GroupType getType()
	{
		return ActionGroup.VOIDTYPE;
	}

}
