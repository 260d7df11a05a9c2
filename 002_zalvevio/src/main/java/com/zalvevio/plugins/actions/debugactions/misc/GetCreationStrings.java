/*
 * Debug action that prints diagnostic text for the current selection to standard output. It prints
 * the runtime class of every selected object and, for each sequence cluster, the creation strings
 * returned by the cluster factory, framed by dash lines. init adds the action to the misc debug
 * group, and execute does all the work in one pass over the selection.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class GetCreationStrings extends ClcAction {
	private static final long serialVersionUID = 1390876075232382352L;
	public static final String PLUGIN_GROUP = "free";

	public GetCreationStrings() {

	}

	public boolean appliesTo(Class<?>[] classes) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Get Creation Strings";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "get creation strings";
	}

	protected void execute(ActionEvent evt) {
		ClcObject[] objects =
			manager.getWorkspaceManager()
				.getCurrentObjectsContainer()
				.getCurrentObjects();
		SequenceClusterFactory clusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
	
		// There is no null check, so the selection must be non-null; an empty one prints nothing.
		for (int i = 0; i < objects.length; ++i) {
			System.out.println(objects[i].getClass());
			if (objects[i] instanceof SequenceCluster) {
				SequenceCluster cluster = (SequenceCluster) objects[i];

				String[] creationStrings = clusterFactory.getCreationStrings(cluster);
				// The heading also sets the ruler length: a cluster named "abc" gives a
				// 42-character heading, so 42 dashes are printed under the heading and again after
				// the strings.
				String sep = "Creation Strings for SequenceCluster '" + cluster.getName() + "'"; 
				System.out.println(sep);
				for (int j = 0; j < sep.length(); ++j) {
					System.out.print('-');
				}
				System.out.println();
				// Each creation string goes on its own line between the two dash lines.
				for (String str : creationStrings) {
					System.out.println(str);
				}
				for (int j = 0; j < sep.length(); ++j) {
					System.out.print('-');
				}
				System.out.println();
			}
		}
	}

	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}
	
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}
}
