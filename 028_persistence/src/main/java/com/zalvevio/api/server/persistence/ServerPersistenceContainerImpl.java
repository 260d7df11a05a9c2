/*
 * Folder container on a server persistence model; its parent and read/write flags come from the
 * constructor, and it shows closed and open folder icons.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.icon.IconLoader;

import javax.swing.Icon;

public class ServerPersistenceContainerImpl extends AbstractServerPersistenceContainer
{
	/**
	 * Holder class, so both icons load on the first getIcon or getOpenIcon call and not when the
	 * container class loads.
	 */
	private static final class LazyInitialized
	{
		private static final Icon CLOSED_ICON = IconLoader.loadIcon("navigator/folder_closed_flat_16_n_p.png");
		private static final Icon OPEN_ICON = IconLoader.loadIcon("navigator/folder_open_flat_16_n_p.png");
	}

	public ServerPersistenceContainerImpl(String id, String name, boolean readable, boolean writable, AbstractServerPersistenceContainer parent, int count)
	{
		super(id,name,count);
		this.parent = parent;
		this.readable = readable;
		this.writeable = writable;
	}

	@Override
	public Icon getIcon()
	{
		return LazyInitialized.CLOSED_ICON;
	}

	@Override
	public Icon getOpenIcon()
	{
		return LazyInitialized.OPEN_ICON;
	}
}
