/*
 * A Swing tree of the toolbox's action groups and actions, all taken from the static toolbox top
 * group. init creates the enable listener, runs the parent init, adds mouse and key handlers, and,
 * when the action manager is a DefaultActionManager, subscribes to registration events.
 * Registration of an AlgoAction queues one refresh on the event thread, and cleanup removes that
 * subscription. A double-click or Enter runs the selected enabled action, and a popup trigger
 * shows the shared toolbox group after every context action in it has been given the selected key.
 */
package com.zalvevio.framework.action.tree;

import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.clc.framework.action.tree.ActionTreeContextAction;
import com.zalvevio.api.clc.framework.action.tree.ActionTreeNode;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.DefaultActionManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * 
 * The tree showing all the actions relevant to the toolbox.
 * 
 */
public class ToolBoxActionTree extends ActionTree implements UserSettingsStateable{

	/** standard serialization class id */
	private static final long serialVersionUID = 673651694971010225L;
	
	private ClcAction.EnableListener eListener;
	private DefaultActionManager.ActionManagerListener actionListListener;
	/**
	 * Set while a refresh is waiting on the event queue, so a burst of registrations produces a
	 * single refresh.
	 */
	private AtomicBoolean refreshInQueue = new AtomicBoolean(false); 

	public ToolBoxActionTree(WorkbenchManager manager)
	{
		super(manager);
		setName("toolbox.action.tree");
	}
	
	
	@Override
	protected final void init()
	{
		// Created before super.init() runs. Enabling or disabling an action only repaints the
		// tree; the nodes are not rebuilt.
		eListener = new ClcAction.EnableListener()
		{						
						
			@Override
			public void enabled(boolean state)
			{
				repaint();
			}
		};
		
		super.init();
		addCustomBehaviour();
		
		// listen for registration of new dynamically added actions
		ActionManager am = getManager().getActionManager();
		if (am instanceof DefaultActionManager)
		{
			DefaultActionManager dam = (DefaultActionManager) am;
			// Kept in a field so cleanup can remove the same listener instance.
			actionListListener = actionEvent -> checkRefreshNeeded(actionEvent);
			dam.addActionManagerListener(actionListListener);
		}
	}
	
	
	
	
	
	

	
	private void addCustomBehaviour()

	{
		addMouseListener(new ClcMouseAdapter()
		{
					

			@Override
			public void mouseClicked(MouseEvent e)
			{
				ToolBoxActionTree tree = ToolBoxActionTree.this;
	            TreePath path = tree.getSelectionPath();
	            if (path != null)
	            {
	            	Object last = path.getLastPathComponent();
	            	// Only a left-button double-click on an action node runs anything; group nodes
	            	// and other clicks fall through.
	            	if (last instanceof  ActionTreeNode && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
	            	{
	            		
	                    TreePath closestPath = tree.getClosestPathForLocation(e.getX(), e.getY());
	                    
	                    ClcAction action = ((ActionTreeNode) last).getAction();
	                    // The action runs only if it is enabled and the path nearest the click is
	                    // the selected path.
	                    if (action.isEnabled() && closestPath == path)
	                    {
	                    	action.actionPerformed(new ActionEvent(tree, 0, ""));
	                    }
	            	}
	            	
	            }
			}




			// Shows no menu when getActionPopup returns null, which happens when nothing is
			// selected.
			protected void handlePopup(MouseEvent e)
			{
				JPopupMenu popup = getActionPopup();
				if (popup != null)
				{
					popup.show(ToolBoxActionTree.this, e.getX(), e.getY());
				}

			}
			
			
			
			
					});

		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
					{

				// Enter is detected by its character '\n' rather than by key code.
				if (e.getKeyChar() == '\n')
				{
					ClcAction action = getSelectedAction();
					if (action != null && action.isEnabled())
					{
						
						action.actionPerformed(new ActionEvent(ToolBoxActionTree.this, 0, ""));
					}
				}
			}
					});
		
		setDragEnabled(true);
	}


	protected List<ActionGroup> getGroups()
	{
		// Sorting a new list leaves the top group's own child list in its order.
		ArrayList<ActionGroup> groups = new ArrayList<ActionGroup>(StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroups());
		Collections.sort(groups);
		return groups;
	}




	protected List<ClcAction> getActions()
	{
		List<ClcAction> actions = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getContainedActions();

		
		/*
		 * 
		 * this is done so that we get repainted if an action is updated. 
		 * 
		 */
		for (ClcAction a : (List<ClcAction>) (List) StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getContainedActionsDeep())
		{
			// Removing first means repeated calls to getActions never register the listener twice
			// on the same action. The deep list also covers actions in nested groups.
			a.removeEnableListener(eListener);			
			a.addEnableListner(eListener);			
		}
		

		Collections.sort(actions);
		return actions;
	}
	
	@Override
	public void cleanup(){
	    super.cleanup();
	    ActionManager am = getManager().getActionManager();
	    // The listener is only set when init found a DefaultActionManager, so the null check
	    // covers every other manager.
	    if (am instanceof DefaultActionManager && actionListListener != null)
	    {
	    	((DefaultActionManager) am).removeActionManagerListener(actionListListener);
	    }
	}
	
	private void checkRefreshNeeded(DefaultActionManager.ActionRegistrationEvent actionEvent)
	{
		Object src = actionEvent.getSource();
		// new action registered?		
		if (src instanceof AlgoAction)
		{
			// The first registration queues the refresh. Later ones arriving before it runs find
			// the flag set and are dropped.
			if (refreshInQueue.compareAndSet(false, true))
			{
				SwingUtilities.invokeLater(
						()->
						{
							// The flag is cleared before refreshing, so a registration arriving
							// during the refresh queues another one.
							refreshInQueue.set(false);
							refreshTree(this);							
						}
				);
				
			}
		}
		
	}
	
	

	private JPopupMenu getActionPopup()
	{
		JPopupMenu popup;
		String classKey = getSelectedClasskey();
		if (classKey == null)
		{
			return null;
		}
		ActionGroup executeGrp = ToolBoxActionTreePopupGroup.getSharedToolboxActionGroup();
		// Every context action, including those in nested groups, is told the selected key and
		// this tree before the popup is built.
		for (ClcAction action : (List<ClcAction>) (List) executeGrp.getContainedActionsDeep()) 
		{
			if (action instanceof ActionTreeContextAction)
			{				
				((ActionTreeContextAction) action).setContext(classKey, this);				
			}
		}
		
		popup = executeGrp.getPopup();
		return popup;
	}





}
