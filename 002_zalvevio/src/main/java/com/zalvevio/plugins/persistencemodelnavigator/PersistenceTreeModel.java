/*
 * Adapts a tree of PersistenceNode objects to the Swing TreeModel interface and creates the root
 * node lazily on the first getRoot call. A container node reports no children and counts as a leaf
 * until it is expanded, so a view that relies on getChildCount sees no children before they are
 * loaded. Alongside the tree, the model keeps a per-key cache of pending-transaction entries. It
 * sends events to its listeners through a dispatcher chosen for each call, and it can report the
 * id paths of the deepest visible nodes. cleanup clears the tree, the listeners and the cache
 * together.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class PersistenceTreeModel implements TreeModel, Cleanupable
{
	private PersistenceNode rootNode = null;
	private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	private final PersistenceModelNavigator navigator;
	private final WorkbenchManager workbench;
	
	/**
	 * Maps a cache key to its entries in the order they were added; keys are dropped only by
	 * cleanup.
	 */
	private final Map<String, List<Entry>> cache = new HashMap<String, List<Entry>>();

	public PersistenceTreeModel( final WorkbenchManager workbench, final PersistenceModelNavigator navigator )
	{
		this.navigator = navigator;
		this.workbench = workbench;
	}

	/**
	 * Get the data node corresponding to the root of this tree 
	 * 
	 * {@inheritDoc}
	 */
	public Object getRoot()
	{
		// The root's parent is null, and its structure is the model manager singleton.
		if ( rootNode == null )
		{
			final PersistenceModelManager manager = PersistenceModelManager.getInstance();
			rootNode = new PersistenceNode( workbench, null, manager, this, navigator );
		}
		return rootNode;
	}
	
	public void addEntry( final String cacheKey, final PersistenceStructure pendingStructure, final PersistenceTransaction transaction, final Activity activity )
	{
		// The entry keeps only the structure's id, or null when no structure is given.
		final Entry e = new Entry( pendingStructure == null ? null : pendingStructure.getId(), transaction, activity );
				
		List<Entry> l = cache.get(cacheKey);
		if (l == null)
		{
			l = new ArrayList<Entry>();
		}
		l.add(e);
		
		cache.put(cacheKey, l);
	}
	
	public void removeEntry( final String cacheKey, final PersistenceTransaction transaction )
	{
		final List<Entry> l = cache.get( cacheKey );
		
		for( Iterator<Entry> it = l.iterator(); it.hasNext(); )
		{
			final Entry e = it.next();
			// Entries are matched by identity, and every entry of that transaction under the key
			// is removed.
			if ( e.transaction == transaction )
			{
				it.remove();
			}
		}
	}
	
	public List<Entry> getEntries( final String cacheKey )
	{
		final List<Entry> list = cache.get( cacheKey );
		if ( list != null )
		{
			// Callers get a read-only view that reflects later addEntry calls; an unknown key
			// yields an empty list.
			return Collections.unmodifiableList( list );
		}
		return Collections.emptyList();
	}
	
	public List<PersistenceNode> getRootChildren()
	{
		return rootNode.getChildren();
	}
	
	public void reloadRoot()
	{
		final PersistenceNode root = ( PersistenceNode )getRoot();
		root.reload();
	}

	public void refreshRoot()
	{
		final PersistenceNode root = ( PersistenceNode )getRoot();
		root.refresh();
	}
	
	/**
	 * Cleanup the rootNode and the rest of the tree. See {@link PersistenceNode} for further details
	 * 
	 * {@inheritDoc}
	 */
	public void cleanup()
	{
		rootNode.cleanup();
		listeners.clear();
		cache.clear();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getChild(final Object parent, final int index)
	{
		final PersistenceNode node = ( PersistenceNode )parent;
		// Only container nodes are indexed into; for any other node the answer is null.
		if ( node.getStructure() instanceof PersistenceContainer )
		{
			return ( ( PersistenceNode )parent ).getChildren().get( index );
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getChildCount(final Object parent)
	{
		final PersistenceNode node = ( PersistenceNode )parent;
		if ( node.getStructure() instanceof PersistenceContainer )
		{
			if ( !node.isExpanded() )
			{
				// fake 0 children - if node hasn't been expanded yet
				// (children aren't loaded)
				return 0;
			}
			
			if ( node.getChildren() == null )
			{
				// no child list yet - report 0
				return 0;
			}
			
			
			return ( ( PersistenceNode )parent ).getChildren().size();
		}
		
		return 0;
	}

	/**
	 * Is the node a leaf.
	 * 
	 * {@inheritDoc}
	 */
	public boolean isLeaf(final Object node) 
	{
		final PersistenceNode pNode = ( PersistenceNode )node;
		final PersistenceStructure struct = pNode.getStructure();
		
		// An unexpanded container counts as a leaf, which matches its zero child count. Otherwise
		// a node is a leaf only when it has no structure or its structure is a PersistenceElement.
		if ( struct instanceof PersistenceContainer && !pNode.isExpanded() )
		{
			return true;
		}
		return struct == null || struct instanceof PersistenceElement;
	}

	/**
	 * Does nothing; the tree is not edited through this model.
	 * 
	 * {@inheritDoc}
	 */
	public void valueForPathChanged(final TreePath path, final Object newValue) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIndexOfChild(final Object parent, final Object child) 
	{
		if ( ( ( PersistenceNode )parent ).getStructure() instanceof PersistenceContainer )
		{
			// indexOf compares with equals, so -1 is returned for a child that is not in the list
			// as well as for a non-container parent.
			return ( ( PersistenceNode )parent ).getChildren().indexOf( child );
		}
		return -1;
	}

	/**
	 * The dispatcher decides which listener method receives the event, so this one loop serves
	 * every kind of event.
	 */
	void fireEvent( final TreeModelEvent event, final TreeModelEventDispatcher dispatcher )
	{
		for( TreeModelListener listener : listeners )
		{
			dispatcher.dispatch( listener, event );
		}
	}
	
	/**
	 * Builds the path root first, as TreeModelEvent expects; a null node gives an empty path.
	 * Example: for node C under B under root R, the loop collects C, B, R, and reversing gives [R,
	 * B, C].
	 */
	Object[] getPathTo( final PersistenceNode node )
	{
		if ( node == null )
		{
			return new Object[0];	
		}
		
		final List<PersistenceNode> l = new ArrayList<PersistenceNode>();
		
		PersistenceNode n = node;
		while ( n != null )
		{
			l.add( n );
			n = n.getParent();
		}
		
		Collections.reverse( l );
		
		final Object[] o = new Object[l.size()];
		
		int i = 0;
		for( Object no : l )
		{
			o[i++] = no;
		}
		return o;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addTreeModelListener(final TreeModelListener l)
	{
		listeners.add( l );
	}
	
	/**
	 * One pending transaction recorded under a cache key; only the model itself can create one.
	 */
	public static final class Entry
	{
		public final String structureId;
		public final PersistenceTransaction transaction;
		public final Activity activity;
		
		private Entry( final String id, final PersistenceTransaction transaction, final Activity activity )
		{
			this.structureId = id;
			this.transaction = transaction;
			this.activity = activity;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeTreeModelListener(final TreeModelListener l)
	{
		listeners.remove( l );
	}

	/**
	 * For each included child, returns that child's deepest included descendants, or the node
	 * itself when none of its children is included. Example: a root with included A and B, where A
	 * has an included child A1 and B has none, yields [A1, B]. The root alone is returned when
	 * nothing below it is included.
	 */
	private List<PersistenceNode> collectVisibleNodes( final PersistenceNode node )
	{
		final List<PersistenceNode> children = node.getChildren();
		
		final List<PersistenceNode> included = new ArrayList<PersistenceNode>();
		if ( children != null )
		{
			for( PersistenceNode n : children )
			{
				if ( n.isIncluded() )
				{
					included.add( n );
				}
			}
		}
		final List<PersistenceNode> result = new ArrayList<PersistenceNode>();
		if ( included.size() == 0 )
		{
			result.add( node );
		}
		else
		{
			for( PersistenceNode n : included )
			{
				result.addAll( collectVisibleNodes( n ) );
			}
		}
		
		return result;
	}
	
	/**
	 * Each visible node becomes the list of structure ids from the root down to it, with the
	 * root's id first.
	 */
	List<List<String>> getNodeIdPaths()
	{
		final List<PersistenceNode> paths = collectVisibleNodes( rootNode );
		
		final List<List<String>> idPaths = new ArrayList<List<String>>();
		
		for( PersistenceNode n : paths )
		{
			final List<String> idPath = new ArrayList<String>();
			
			PersistenceNode node = n;
			while ( node != null )
			{
				idPath.add( node.getStructure().getId() );
				node = node.getParent();
			}
			
			Collections.reverse( idPath );
			idPaths.add( idPath );
		}
		
		return idPaths;
	}
}
