/*
 * Base for the menu action that creates a sequence list with NewSequenceListAlgo. Its restrictor
 * limits input to SequenceSource objects. Before each object is added, it runs
 * NewSequenceListAlgo.checkInput on the current selection plus the candidate. A true result
 * records the returned text as an error, false shows it as an adding warning, and null leaves no
 * message.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.algorithms.newsequencelist.NewSequenceListAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractNewSequenceListAction extends RemoteAlgoAction {
	public static final String PLUGIN_GROUP = "free";
	public static final String HELP_ID = "NewSequenceListAction";
	private static final String SELCTION_MSG = "Select sequences or sequence lists";
	private static final long serialVersionUID = 1L;

	@Override
	public Algo createAlgo() {
		return new NewSequenceListAlgo(getManager());
	}

	@Override
	public MultiSelectRestrictor createRestrictor(
			final AlgoAction.WarningReceptor warningReceptor) {
		// Only SequenceSource objects pass the class check, and SELCTION_MSG is the prompt text
		// given to the restrictor.
		return new MultiSelectClassRestrictor(new Class[] {
				SequenceSource.class },
				SELCTION_MSG)
						.allowAddWhen(new SelectionAddConstraint() {

							@Override
							public void check(ClcObject[] inputObjects,
									ClcObject[] currentSelectedObjects,
									ClcObject candidateObject,
									Target<String> errorMessages) {
								// The selection is copied into an ArrayList because Arrays.asList
								// returns a fixed-size list that would reject the add below.
								List<ClcObject> list = new ArrayList<ClcObject>(
										Arrays.asList(currentSelectedObjects));
								// checkInput sees the candidate as if it were already selected, so
								// with two sequences selected it checks a list of three.
								list.add(candidateObject);
								Pair<Boolean, String> result = NewSequenceListAlgo
										.checkInput(list);
								// The Boolean is checked for null before it is unboxed, because
								// unboxing null in the next condition would throw
								// NullPointerException.
								if (result.left() != null) {
									if (result.left()) {
										// Only the true result puts text into errorMessages; the
										// false result goes to the warning receptor instead.
										errorMessages.put(result.right());
									}
									else {
										warningReceptor
												.showAddingWarning(result.right());
									}
								}
							}
						});
	}

	@Override
	protected String getHelpPropertyID() {
		return HELP_ID;
	}

	@Override
	public String getName() {
		return "Create Sequence List";
	}

	@Override
	public String getToolTip() {
		return "Create a new sequence list";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 5;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon(
				"actions/sequencelistgraphicalviewer");
	}

}
