package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.actions.framework.ClcAction;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/** A widget in the contribution.
 *
 */
public interface ClcObjectInfoEditorWidget {


	/** The group this widget belongs to.
	 *
	 * @return The group. Null if ungrouped.
	 */
	public ClcObjectInfoEditorWidgetGroup getGroup();

	/** Caption for this property. By convention gives the name of the property.
	 *
	 * @return The caption.
	 */
	public String getCaption();

	/** The component for this property.
	 * If the component throws an UnsupportedOperationException the contribution's
	 * {@link #getStringForPrint()} must return its print data which then will
	 * be printed as a simple text. The {@link #getCaption()} will be used as a title.
	 *
	 * @return The component for this property.
	 */
	public JComponent getComponent();

	/** Returns the string to be used for printing. This is only for the case
	 * where the component throws an {@link UnsupportedOperationException}.
	 * By convention this string will not to contain any API line breaks (round trips: they
	 * may be represented with a white space before the next word), only line breaks
	 * inherent to the data, such as the ones in the nucleotide sequence.
	 *
	 * @return The string to be used for printing.
	 *
	 * @throws UnsupportedOperationException	The component does not provide any string for printing.
	 */
	public String getStringForPrint() throws UnsupportedOperationException;


	/** The key this is mapped to in the plugin extension. This method is meaningless for
	 * automatically provided widgets.
	 *
	 * @return The key.
	 */
	public String getKey();

	/** Update the property by fetching all data from the underlying CLC object.
	 *
	 */
	public void update();

	/** If true the component will be set to fill its containing column if possible.
	 * A containing column will not be added automatically. This is used to add text
	 * content.
	 *
	 * @return True to let the component get the column to itself.
	 */
	public default boolean isFillHorizontal() { return true; }

	/** If true - the default - the widget will be open by default.
	 *
	 * @return Whether the widget should be open by default.
	 */
	public default boolean isOpenByDefault() { return true; }

	/** Not strictly a part of the API. This method is a best effort method for
	 * whether the property should be visible or not. Subclasses are allowed not
	 * to honor this.
	 *
	 * @return True for visible if possible.
	 */
	public default boolean isVisible() { return true; }

	/** If true it is supposed that printing is taken care of otherwise.
	 *
	 * @return Whether to skip in print operations.
	 *
	 */
	public default boolean isSkipInPrint() { return false; }

	/** The actions to be presented as buttons on the property. These actions present
	 * functions that are performed by the plugin or by the ClcObject. The actions
	 * are normal ClcActions. An action performed means a change in the underlying object.
	 *
	 * @return The actions; probably these should be provided by the plugin; an empty list is okay; it may return defensive copies
	 */
	public default List<? extends ClcAction> getActions() {
		// By default no buttons are offered. EditableTextInfoEditorWidget returns a fresh action
		// on every call, so callers should not rely on the identity of the returned actions.
		return Collections.emptyList();
	}

	/** Cleanup. This method must release as many references as possible so
	 * that very little remains. This method is allowed to be expensive.
	 *
	 */
	public default void cleanup() {}

}
