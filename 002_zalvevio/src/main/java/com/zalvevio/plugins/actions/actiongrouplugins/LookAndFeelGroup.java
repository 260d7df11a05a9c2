/*
 * Builds a "Look and Feel" submenu under the debug top group, with one menu action per Swing look
 * and feel. The entries are the ones UIManager reports as installed, followed by three fixed class
 * names. Choosing an entry sets that look and feel globally through UIManager and then refreshes
 * the main frame's component tree. The inner action class reaches the outer group's manager to
 * find that frame, so each action is tied to the group instance that created it.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LookAndFeelGroup extends ActionGroupPlugin {

	@Override
	public String getClassKey() {
		return "actiongroup.lookandfeel";
	}

	@Override
	public String getName() {
		return "Look and Feel";
	}

	@Override
	public ActionGroup getParent() {
		return StaticActionGroupDefinitions.DEBUG_TOP_GROUP;
	}

	@Override
	public ActionGroup.GroupType getType() {
	return ActionGroup.SUBMENUTYPE;
	
}

	@Override
	public Collection<ClcAction> getInitialActionList() {
		List<ClcAction> list = new ArrayList<ClcAction>();
		// One LFObject per installed entry, keeping UIManager's order. The display name becomes
		// the menu text and the class name is what execute passes to UIManager.
		UIManager.LookAndFeelInfo[] lfs = UIManager.getInstalledLookAndFeels();
		for (int i = 0; i < lfs.length; i++) {
			String displayName = lfs[i].getName();
			String className = lfs[i].getClassName();
			list.add(new LFObject(className, displayName));
		}
		
		// These three are added whether or not their classes are on the classpath. Choosing one
		// whose class is absent makes UIManager.setLookAndFeel throw ClassNotFoundException inside
		// execute.
		list.add(new LFObject("napkin.NapkinLookAndFeel", "Napkin"));
		
		list.add(new LFObject("com.jgoodies.looks.windows.WindowsLookAndFeel", "JGoodie WLF"));
		list.add(new LFObject("com.jgoodies.looks.plastic.PlasticLookAndFeel", "JGoodie Plastic"));
		return list;
	}

	@Override
	public double getVersion() {
		return 1;
	}

	/**
	 * Inner, not static, so execute can reach LookAndFeelGroup.this.getManager(). Each instance is
	 * a menu-only action whose name is the look and feel's display name.
	 */
	private class LFObject extends ClcAction {

		private static final long serialVersionUID = -2079239610555758448L;

		public LFObject(String className, String displayName) {
			this.className = className;
			this.displayName = displayName;
			// Must run after both fields are set, since it copies displayName into the Swing
			// action properties.
			initNames();
		}

		/**
		 * Sets the look and feel by its class name, then repaints the main window with it.
		 */
		protected void execute(ActionEvent arg0) {
			try {
				UIManager.setLookAndFeel(className);
			} catch (InstantiationException e) {
			} catch (ClassNotFoundException e) {
			} catch (UnsupportedLookAndFeelException e) {
			} catch (IllegalAccessException e) {
			}
			// Runs after the try block whatever its outcome, re-applying UI delegates to every
			// component under the current main frame.
			SwingUtilities.updateComponentTreeUI(LookAndFeelGroup.this.getManager()
					.getCurrentMainFrame());
		}

		public ClcIcon createIcon() {
			return EmptyIcon.getInstance();
		}

		private String className;

		private String displayName;

		public void initNames() {
			// The same display name is used for the menu text, the tooltip and the long
			// description.
			putValue(AbstractAction.NAME, displayName);
			putValue(AbstractAction.SHORT_DESCRIPTION, displayName);
			putValue(AbstractAction.LONG_DESCRIPTION, displayName);

		}

		@Override
		public boolean appliesTo(Class<?>[] classes) {
			// Returns true for any selection, so the entry is never disabled by what is selected.
			return true;
		}

		@Override
		public String getName() {
			return displayName;
		}

		@Override
		public double getVersion() {
			return 1;
		}

		@Override
		public String getClassKey() {
			// Every look-and-feel entry shares this one class key; only the display name tells
			// them apart.
			return "lookandfeelgroup";
		}

		@Override
		public int getPreferredMenuLocation() {
			return 10;
		}

		public boolean isInToolBar() {
			return false;
		}

		@Override
		public boolean isInMenu() {
			return true;
		}

		public JComponent getToolbarComponent() {
			return null;
		}
	}

}
