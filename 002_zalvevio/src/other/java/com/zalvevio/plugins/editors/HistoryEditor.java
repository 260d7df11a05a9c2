/*
 * Read-only view of one element's history, newest entry first, laid out row by row in a GridBag
 * panel inside a scroll pane. initEditorInstance records the object, its history and any workflow
 * annotations, and registers a listener that rebuilds the view on every history change.
 * createModelView builds the scroll pane and the first view, and relies on those fields being set.
 * refresh clears the panel and adds rows through helpers that all share one constraints object and
 * advance its gridy row counter. Printing builds a graphical printer from the same entries in the
 * same newest-first order, and cleanupInner unregisters the listener.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.HistoryPrinter;
import com.zalvevio.api.clc.print.fo.HistoryPrinterGraphical;
import com.zalvevio.api.clc.util.ColorToolsInternal;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcStackListener;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The history editor is used to view the history entries of an element
 */
public final class HistoryEditor extends AbstractEditor implements ClcPrintable {

	/**
	 * Array handed to initEditorInstance; getEditingObjects returns it whatever the full flag is,
	 * and createGraphicalPrinter uses its first element.
	 */
	private ClcObject[] editingObjects;

	/**
	 * The history of the edited element
	 */
	private History history;

	/**
	 * The panel in which the history information is shown
	 */
	private JPanel contentPanel;

	/**
	 * Package-visible so ScrollToTopTask can reach the vertical scroll bar; it stays null until
	 * createModelView runs, which scrollToTop checks.
	 */
	ClcFocusScrollPane scrollPane;

	/**
	 * Kept so cleanupInner can remove the same listener instance that initEditorInstance added.
	 */
	private ClcStackListener<HistoryEntry> historyListener;

	private final Insets insets = new Insets(2, 2, 0, 2);

	/**
	 * One mutable constraints object reused for every row: column 0, horizontal weight 1, anchored
	 * west, filling horizontally, with gridy as the running row counter. Mutating it between adds
	 * works because GridBagLayout stores its own copy on each add.
	 */
	private final GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);

	/**
	 * Empty unless the object carries both a String workflow-name and a Double workflow-version
	 * annotation.
	 */
	private Optional<WorkflowInfo> workflowInfo;

	/**
	 * Can edit a single element that is not a FileObject, BusyClcObject,
	 * FolderObject or PersistenceModelSearchObject
	 */
	@Override
	public boolean canEdit(final Class<?>[] objects) {
		if (objects == null) {
			return false;
		}
		// isAssignableFrom also rejects subclasses of the excluded types. An empty array fails the
		// length check before objects[0] is read.
		return objects.length == 1 && !FileObject.class.isAssignableFrom(objects[0])
				&& !BusyClcObject.class.isAssignableFrom(objects[0])
				&& !FolderObject.class.isAssignableFrom(objects[0])
				&& !PersistenceModelSearchObject.class.isAssignableFrom(objects[0]);
	}

	@Override
	public String getSideTitle() {
		return getName();
	}

	/**
	 * @return The name of the "History" editor
	 */
	@Override
	public String getName() {
		return "History";
	}

	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/history");
	}

	/**
	 * The history editor is not the default editor for any type
	 * 
	 * @return false
	 */
	@Override
	public boolean isDefaultEditor() {
		return false;
	}

	@Override
	public void doPopup(final MouseEvent e) {
		super.doPopup(e);
		// The popup is placed at the click position relative to the component that fired the
		// event, so the event source must be a Component.
		getContextGroup().getPopup().show((Component) e.getSource(), e.getX(), e.getY());
	}

	@Override
	public void initEditorInstance(final WorkbenchManager manager, final ClcObject[] objects, final Workspace parent) {
		super.initEditorInstance(manager, objects, parent);
		editingObjects = objects;
		// refresh reads history and workflowInfo, so this must run before createModelView builds
		// the view.
		history = getObject().getHistory();
		workflowInfo = getWorkflowInfo(getObject());
		// Any change to the history list rebuilds the whole view and scrolls back to the top.
		historyListener = new ClcStackListener<HistoryEntry>() {
			@Override
			public void update(final List<HistoryEntry> list) {
				refresh(true);
			}
		};
		history.addListener(historyListener);
	}

	/**
	 * @return version 1.0
	 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * @return HistoryEditor.class.getName()
	 */
	@Override
	public String getClassKey() {
		return HistoryEditor.class.getName();
	}

	@Override
	public ClcObject[] getEditingObjects(final boolean full) {
		return editingObjects;
	}

	private void scrollToTop() {
		if (scrollPane != null) {
			// The scroll reset runs later on the event queue; when no view has been built yet,
			// nothing is queued.
			SwingUtilities.invokeLater(new ScrollToTopTask(this));
		}
	}

	/**
	 * Builds the scroll pane around contentPanel and fills it once without scrolling; both scroll
	 * bars move 16 per unit step and 48 per block.
	 */
	protected JComponent createModelView() {

		contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());

		scrollPane = new ClcFocusScrollPane(contentPanel);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(48);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		scrollPane.getVerticalScrollBar().setBlockIncrement(48);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		refresh(false);

		return scrollPane;
	}

	private void refresh(final boolean scrollToTop) {
		contentPanel.removeAll();
		// Rows restart at 0 because the panel has just been emptied.
		constraints.gridy = 0;

		// If this object originates from a workflow, show the name and version.
		addWorkflowInfo();

		final List entries = this.history.getEntries();
		String tooManyString = "";
		// Iterates backwards, so the last entry in the list is shown at the top.
		for (int i = entries.size() - 1; i >= 0; i--) {
			final HistoryEntry e = (HistoryEntry) entries.get(i);
			// The cap counts grid rows, not entries. Each entry takes at least five rows (header,
			// user, parameters label, parameters area, comment panel), plus version and origin
			// rows. For example, with no workflow info and entries without version or origins,
			// entry k starts at row 5k, so 80 entries are shown and the loop stops at row 400.
			if (constraints.gridy < 400) {
				addEntry(e);
			} else {
				// Set only when entries are left over; it is shown in the final glue label and
				// stays empty when everything fits.
				tooManyString = "Too many entries (" + entries.size() + "). The rest will not be shown";
				break;
			}
		}

		// No history is present
		if (entries.size() == 0) {
			// With no entries, the message gets vertical weight and is centered in the free space,
			// in a 24-point font.
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.CENTER;
			JLabel l;
			contentPanel.add(l = new JLabel("No entries found in history for this element"), constraints);
			l.setFont(l.getFont().deriveFont(24.0f));
		}

		// Glue to keep everything at top
		constraints.fill = GridBagConstraints.BOTH;
		// This last label absorbs all leftover height, so the earlier rows with weight 0 stay
		// packed at the top; it also carries the too-many message.
		constraints.weighty = 1.0;
		contentPanel.add(new JLabel(tooManyString), constraints);

		// reset for next calculation
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Every later add reuses this object, so the fill, weight and anchor changed for the empty
		// and glue rows must be restored.
		constraints.weighty = 0;
		constraints.anchor = GridBagConstraints.WEST;

		contentPanel.revalidate();
		// Only listener-triggered refreshes scroll to the top; the first build from
		// createModelView does not.
		if (scrollToTop) {
			scrollToTop();
		}
		contentPanel.repaint();
	}

	private void addWorkflowInfo() {
		if (workflowInfo.isPresent()) {
			// Adds two rows, a bold header and a Version line; String.valueOf prints a double, so
			// an annotation of 2 shows as "2.0".
			final String displayString = "Originates from workflow: " + workflowInfo.get().name;
			addHeaderLabel(displayString);
			addKeyValueLabel("Version", String.valueOf(workflowInfo.get().version));
		}
	}

	private void addHeaderLabel(final String labelText) {
		final JLabel header = new JLabel(labelText);
		header.setFont(header.getFont().deriveFont(Font.BOLD));
		header.setOpaque(true);
		header.setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);
		// Each header gets a 5-pixel top gap to separate blocks, then the gap goes back to 2 so
		// the following rows stay tight.
		constraints.insets.top = 5;
		contentPanel.add(header, constraints);
		constraints.insets.top = 2;
		constraints.gridy++;
	}

	private void addKeyValueLabel(final String key, final String value) {
		// Swing renders the HTML, showing the key in bold followed by a colon and the value on one
		// row.
		final JLabel label = new JLabel("<html><b>" + key + ": </b>" + value + "</html>");
		contentPanel.add(label, constraints);
		constraints.gridy++;
	}

	/**
	 * Adds one entry's block: header, optional version, user, parameters label and text, and a
	 * comment panel with an Edit link. Then come up to 101 origin lines; every row advances gridy.
	 */
	private void addEntry(final HistoryEntry entry) {
		// Add entry description and date.
		addHeaderLabel(entry.getDescription() + " (" + entry.getDate() + ")");

		// Add version info, if present
		final String version = entry.getVersionInfo();
		if (version != null) {
			addKeyValueLabel("Version", version);
		}

		addKeyValueLabel("User", entry.getUserName());

		// Parameters label
		JLabel parameterString = new JLabel("<html><b>Parameters:</b></html>");
		contentPanel.add(parameterString, constraints);
		constraints.gridy++;

		// Parameters
		final JTextAreaNotPasteable parameterArea = new JTextAreaNotPasteable();
		parameterArea.setEditable(false);
		parameterArea.setLineWrap(true);
		parameterArea.setWrapStyleWord(true);
		parameterArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		parameterArea.setText(entry.getSimpleParameterString());
		// Matching the panel background makes the read-only area look like plain text.
		parameterArea.setBackground(contentPanel.getBackground());

		// add the parameterArea to the panel directly.
		contentPanel.add(parameterArea, constraints);

		constraints.gridy++;

		// the comment panel gridbag
		final JPanel commentPanel = new JPanel();
		commentPanel.setLayout(new GridBagLayout());

		String theComment = entry.getComment();
		if (theComment == null) {
			// The placeholder is only displayed; the Edit dialog still starts from the entry's own
			// comment, which may be null.
			theComment = "No Comment";
		}

		// Comment panel layout: row 0 holds the label, the Edit link and an empty weight-1 filler
		// that pushes both left; row 1 holds the comment area spanning all three columns.
		commentPanel.add(new JLabel("<html><b>Comments:</b></html>"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));

		final JTextAreaNotPasteable comment = new JTextAreaNotPasteable();
		comment.setEditable(false);
		comment.setLineWrap(true);
		comment.setWrapStyleWord(true);
		comment.setFont(new Font("Monospaced", Font.PLAIN, 12));
		comment.setBackground(contentPanel.getBackground());
		comment.setText(theComment);

		// The link gets the entry and this comment area, so a confirmed edit can update the area
		// directly.
		commentPanel.add(new CommentLinkLabel(this, entry, "Edit", comment), new GridBagConstraints(1, 0, 1, 1, 0,
				0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));

		commentPanel.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		commentPanel.add(comment, new GridBagConstraints(0, 1, 3, 1, 1, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		contentPanel.add(commentPanel, constraints);
		constraints.gridy++;

		// Origin elements
		final List referredObjects = entry.getReferredObjects();

		if (referredObjects != null && referredObjects.size() > 0) {
			contentPanel.add(new JLabel("<html><b>Originates from: </b>"), constraints);
			constraints.gridy++;
			final Iterator iterator = referredObjects.iterator();
			for (int i = 0; iterator.hasNext(); i++) {
				// i <= 100 admits indices 0 through 100, so up to 101 origin lines appear before
				// the notice and a glue label end the list.
				if (i <= 100) {
					final String id = (String) iterator.next();
					ClcObject obj = null;
					boolean valid;
					try {
						// Each id is fetched now to choose between a live link and a
						// missing-element line; null and PersistenceException both count as
						// missing.
						obj = PersistenceModelManager.getInstance().fetch(id, getObject().getPersistenceModel())
								.getObject();
						valid = obj != null;
					} catch (final PersistenceException e) {
						valid = false;
					}

					// Create a panel to hold link to element (icon, name,
					// button, ..)
					final JPanel line = new JPanel();
					final FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
					fl.setHgap(0);
					line.setLayout(fl);

					if (valid) {
						final JLabel iconLabel = new JLabel(" ");
						iconLabel.setIcon(obj.getIcon());
						line.add(new JLabel("                  "));
						line.add(iconLabel);
						final String displayName = obj.getName();
						final JLabel l1 = new JLabel(" (");
						final JLabel l2 = new JLabel(")");
						// The id serves as both link object and lookup key. Both link labels get
						// the line panel, so a later failed fetch on click can replace the whole
						// line.
						final ElementLinkLabel name = new ElementLinkLabel(this,
								id, displayName, id, line, entry);
						name.setToolTipText("Selects the element in the Navigation Area");
						final ElementEditLinkLabel showButton = new ElementEditLinkLabel(this,
								id, "history", id, line, entry);
						name.setValidity(valid);
						line.add(name);
						line.add(l1);
						line.add(showButton);
						line.add(l2);
					} else {
						// The entry's id-to-name map supplies the label; showMissingElement
						// substitutes a default text when this is null.
						final String origin = (String) entry.getReferredObjectsNameMap().get(id);
						showMissingElement(line, origin);
					}

					contentPanel.add(line, constraints);

					constraints.gridy++;
				} else {
					contentPanel.add(new JLabel("More than 100.. The rest will not be shown"), constraints);

					// Glue to keep everything at top
					constraints.weighty = 1.0;
					constraints.gridy++;
					constraints.fill = GridBagConstraints.BOTH;
					contentPanel.add(new JLabel(), constraints);
					break;
				}
			}
		}
	}

	/**
	 * Called while building and from both link label types after a failed click. It empties the
	 * given line, then refills it with an indent, a warning icon and the name in red, falling back
	 * to "Element is deleted". Only that line is revalidated.
	 */
	void showMissingElement(final JPanel line, final String name) {
		line.removeAll();
		final JLabel warningIconLabel = new JLabel(" ");
		warningIconLabel.setIcon(IconLoader.loadIcon("editors/missing_element_16_n_p.png"));
		warningIconLabel
				.setToolTipText("The element cannot be found in the navigation area and has probably been deleted");
		line.add(new JLabel("                  "));
		line.add(warningIconLabel);

		String n;
		if (name == null) {
			n = "Element is deleted";
		} else {
			n = name;
		}

		final JLabel nameLabel = new JLabel(n);
		nameLabel.setToolTipText("The element cannot be found in the navigation area and has probably been deleted");
		nameLabel.setForeground(Color.red);
		line.add(nameLabel);
		line.revalidate();
		line.repaint();
	}

	/**
	 * @see com.zalvevio.api.free.editors.framework.AbstractEditor#cleanupInner()
	 */
	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		// history is still null if initEditorInstance never ran, so removal is skipped.
		if (history != null) {
			history.removeListener(historyListener);
		}
	}

	/**
	 * @see com.zalvevio.api.clc.print.ClcPrintable#doPrint()
	 */
	@Override
	public void doPrint() {
		// Offers view and canvas settings; print and preview each build a fresh printer from the
		// history as it is when the button is pressed.
		final PrintDialog pd = new PrintDialog(getManager().getCurrentMainFrame(),
				new PrintSetting[] { PrintSetting.VIEW, PrintSetting.CANVAS }, getManager(), "Print",
				"PrintGraphics", 1) {
			private static final long serialVersionUID = 1L;

			private HistoryPrinterGraphical getPrinter() {
				return createGraphicalPrinter();
			}

			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				getPrinter().print();
			}

			@Override
			public void previewPressed() {
				super.previewPressed();
				getPrinter().preview();
			}
		};
		pd.setVisible(true);
	}

	/**
	 * Create graphical printable
	 * 
	 * @return a printer for the history entries, newest first
	 */
	private HistoryPrinterGraphical createGraphicalPrinter() {
		final HistoryEntry[] list = (HistoryEntry[]) history.getEntries().toArray(new HistoryEntry[] {});
		final HistoryPrinter.PrintableHistoryEntry[] phList = new HistoryPrinter.PrintableHistoryEntry[list.length];
		for (int i = 0; i < list.length; i++) {
			// Reverses the order to match the screen: entries e0, e1, e2 become e2, e1, e0.
			phList[i] = HistoryPrinter.createPrintableHistoryEntry(list[list.length - i - 1], true);
		}
		// Only the first editing object is passed to the printer.
		return new HistoryPrinterGraphical(editingObjects[0], phList, manager);
	}

	/**
	 * Get the help page for this editor type
	 * 
	 * @return "history_editor"
	 */
	@Override
	public String getClcHelpId() {
		return "history_editor";
	}

	@Override
	public int getPreferredLocation() {
		return 89;
	}

	private Optional<WorkflowInfo> getWorkflowInfo(final ClcObject clcObject) {
		final Object workflowName = clcObject.getAnnotation("workflow-name");
		final Object workflowVersion = clcObject.getAnnotation("workflow-version");
		// Both annotations need these exact types; for example, a version stored as an Integer
		// gives no workflow info at all.
		return workflowName instanceof String && workflowVersion instanceof Double
				? Optional.of(new WorkflowInfo((String) workflowName, (Double) workflowVersion))
				: Optional.empty();
	}

	/**
	 * Name and version pair read from the object's workflow annotations for the header rows.
	 */
	static class WorkflowInfo {
		final String name;
		final double version;

		WorkflowInfo(final String name, final double version) {
			this.name = name;
			this.version = version;
		}
	}
}
