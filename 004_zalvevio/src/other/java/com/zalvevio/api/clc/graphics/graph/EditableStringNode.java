package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * String node that opens an editor when clicked, if the environment allows editing.
 */
public class EditableStringNode extends StringNode {

	public interface EditableStringNodeEnvironment extends DrawingNodeEnvironment, StringNodeEnvironment {

		/**
		 * @return true if the string is allowed to be changed, ie a title
		 */
		public boolean isEditEnabled();

		/**
		 * This method is used to fetch and save changes to plottitle and axistitle.
		 * This method implements the fetching and saving of changes to the title
		 * being performed by this node.
		 * @param string the title being changed
		 * @return the new title, or null if it was not changed
		 */
		public String editStringNode(String string);
	}

	public EditableStringNode(final String s, double horAlign, double verAlign, final EditableStringNodeEnvironment environment) {
		super(s, horAlign, verAlign, environment);
		setString(s);
		// With a null environment or editing disabled, no listener is added and the string is
		// fixed.
		if (environment != null) {
			if (environment.isEditEnabled()) {
				addMouseListener(new MouseAdapter() {

					private boolean isPopupEvent = false;

					public void mouseClicked(MouseEvent mouseEvent) {
						// A popup trigger may come on press or release depending on the platform,
						// so both are checked. A click ending a popup gesture never edits, and the
						// flag resets after each click.
						if (!isPopupEvent) {
							String str = getString();
							String newStr = environment.editStringNode(str);
							// null means unchanged, so handleUpdate runs only after a real change.
							if (newStr != null) {
								setString(newStr);
								handleUpdate();
							}
						}
						isPopupEvent = false;
					}

					public void mousePressed(MouseEvent mouseEvent) {
						isPopupEvent |= mouseEvent.isPopupTrigger();
					}

					public void mouseReleased(MouseEvent mouseEvent) {
						isPopupEvent |= mouseEvent.isPopupTrigger();
					}
				});
			}
		}
	}

	/**
	 * Hook for subclasses, called after the string was changed; it does nothing here.
	 */
	public void handleUpdate() {
	}
}
