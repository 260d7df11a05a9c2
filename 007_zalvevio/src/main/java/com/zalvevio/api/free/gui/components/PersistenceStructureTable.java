/*
 * Shows persistence structures in a two-column Swing table, one row per structure, with an icon in
 * the first column and the structure itself in the second. A single shared renderer draws both
 * columns: names, a red placeholder for null rows, italics for dirty elements, brackets for
 * contained elements, and a tooltip showing the parent path. Rows arrive through addObject or a
 * drag-and-drop TransferHandler. The handler tells a reorder drag inside this same table, matched
 * by a random per-instance id, apart from a drop of structures from elsewhere. Arrow-key
 * reordering runs through a MoveListItemsHelper subclass that calls back into this table, while
 * drop reordering uses moveToBefore; the can* flags are read at event time, so their setters take
 * effect at once.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.ClcTransferDataTools;
import com.zalvevio.api.free.framework.projecttree.NamePreferences;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.ClcKeyEvents;
import com.zalvevio.api.free.gui.icon.RecycledElementIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * <p>
 * A PersistenceStructureTable is a JTable capable of showing PersistenceStructure objects together with an icon.
 * </p>
 */
public abstract class PersistenceStructureTable extends JTable implements ObjectMoveable {

	/**
	 * Offered only by drags that start in this table; its payload is a DragInTableTransferData,
	 * which lets the receiver separate a reorder inside one table from an ordinary structure drop.
	 */
	private static final DataFlavor PERSISTENCE_STRUCTURE_TABLE_FLAVOUR = new DataFlavor(JComponent.class, "PersistenceStructureTable");

	/**
	 * The model's getColumnClass maps these two indices to Icon and PersistenceStructure, and that
	 * is how the shared renderer is chosen for each column.
	 */
	private static final int TYPE_COLUMN_INDEX = 0;
	private static final int PERSISTENCE_STRUCTURE_COLUMN_INDEX = 1;

	private static final long serialVersionUID = 6190053262371053560L;

	private DefaultTableModel tableModel;
	private SequenceNameFormatter nameFormatter;
	private String nullObjectString;

	/**
	 * When true, canImport accepts a drop if exactly one container is selected in this table; the
	 * check uses the table's own selection, not the row under the drop.
	 */
	private boolean canImport = true;
	private boolean canDragTo = false;
	/**
	 * Applies only to external drops: incoming structures whose id is already in a row, or
	 * repeated within the same drop, are skipped.
	 */
	private boolean canDragToDistinct = false;

	private boolean canDragFrom = true;
	private boolean canReorder = false;

	/**
	 * Each instance gets its own id, so isDraggingToSelf returns true only for drags that began in
	 * this very table, not in another instance of the same class.
	 */
	private final String tableIdentifier = UUID.randomUUID().toString(); // for distinguishing between different tables.

	private final MoveListItemsHelper moveListItemsHelper = new PersistenceStructureMoveListItemsHelper();

	public PersistenceStructureTable(WorkbenchManager manager, String nullObjectDescription) {
		this(manager, nullObjectDescription, false);
	}

	public PersistenceStructureTable(
			WorkbenchManager manager,
			String nullObjectDescription,
			boolean showHeaders) {
		this.nullObjectString = nullObjectDescription;

		// Remove copy cut paste support
		ClipBoardSupport.removeClipActions(getActionMap(), false);

		// These two names fix the model at two columns, matching TYPE_COLUMN_INDEX and
		// PERSISTENCE_STRUCTURE_COLUMN_INDEX.
		Object[] columnNames = new Object[] { "Type", "Label" };
		setShowGrid(false);
		setIntercellSpacing(new Dimension(1, 0));
		setShowHorizontalLines(false);
		setShowVerticalLines(true);
		setGridColor(CLCStyles.COLOR_TABLE_LINE);
		// A drop can land on a row or between rows; getRowInsertionIndex turns both into a row
		// index at which to insert.
		setDropMode(DropMode.ON_OR_INSERT_ROWS);

		tableModel = new DefaultTableModel(columnNames, 0) {
			private static final long serialVersionUID = -8600317700062863507L;

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch (columnIndex) {
				case TYPE_COLUMN_INDEX:
					return Icon.class;
				case PERSISTENCE_STRUCTURE_COLUMN_INDEX:
					return PersistenceStructure.class;
				}
				return String.class;
			};

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			};
		};

		// The renderer uses this formatter only for values that are Sequence instances.
		nameFormatter = ((NamePreferences) manager.getPreferenceManager().getPluginById("pref_namesettings")).getSequenceNameFormatter();

		TableCellRenderer renderer = new ClcTable.DefaultCLCTableCellRenderer() {
			private static final long serialVersionUID = -5900222924915816713L;

			@Override
			public Component getLocalTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column) {
				Component c = super.getLocalTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setHorizontalAlignment(JLabel.LEFT);
				// A null value occurs in the structure column of rows added with a null object;
				// such rows show nullObjectString in red.
				if (value == null) {
					((JLabel) c).setText(PersistenceStructureTable.this.nullObjectString);
					((JLabel) c).setForeground(Color.red);
				} else if (value instanceof Sequence && c instanceof JLabel) {
					((JLabel) c).setText(PersistenceStructureTable.this.nameFormatter.getName((Sequence) value));
					((JLabel) c).setForeground(Color.black);
				} else if (value instanceof PersistenceStructure && c instanceof JLabel) {
					((JLabel) c).setText(((PersistenceStructure) value).getName());
					((JLabel) c).setForeground(Color.black);
					((JLabel) c).setToolTipText(getToolTipIncludingPathAndFileName(((PersistenceStructure) value)));
				}

				// Add formatting for dirty status in wrapped elements.
				if (value != null && value instanceof PersistenceElement && c instanceof JLabel) {
					if (((PersistenceElement) value).isDirty()) {
						((JLabel)c).setFont(((JLabel)c).getFont().deriveFont(Font.ITALIC));
					}
					if (((PersistenceElement) value).getContainerObject() != null) {
						((JLabel)c).setText("[" + ((JLabel)c).getText() + "]");
					}

				}

				if (isSelected) {
					setForeground(Color.white);
				} else {
					setForeground(Color.black);
				}

				// The icon cell takes its tooltip from the structure in the same row, so both
				// cells of a row show the same path tooltip; for a null structure the tooltip is
				// null.
				if (value != null && value instanceof Icon) {
					((JLabel) c).setHorizontalAlignment(JLabel.CENTER);
					((JLabel) c).setIcon((Icon) value);
					((JLabel) c).setText("");
					((JLabel) c).setToolTipText(getToolTipIncludingPathAndFileName(((PersistenceStructure) PersistenceStructureTable.this.getValueAt(row, PERSISTENCE_STRUCTURE_COLUMN_INDEX))));
				} else {
					((JLabel) c).setIcon(null);
				}

				return c;
			}

			@Override
			protected void setToolTip(Object value, Component c, int row, int column) {
				if (value != null && value instanceof PersistenceStructure && c instanceof JLabel) {
					((JLabel) c).setToolTipText(getToolTipIncludingPathAndFileName(((PersistenceStructure) value)));
				}
				if (value != null && value instanceof Icon) {
					((JLabel) c).setToolTipText(getToolTipIncludingPathAndFileName(((PersistenceStructure) PersistenceStructureTable.this.getValueAt(row, PERSISTENCE_STRUCTURE_COLUMN_INDEX))));
				}
			}
		};

		setModel(tableModel);
		setDefaultRenderer(PersistenceStructure.class, renderer);
		setDefaultRenderer(Icon.class, renderer);
		setRowSelectionAllowed(true);

		// A zero-size preferred size hides the header while keeping the column model.
		if (!showHeaders) {
			getTableHeader().setPreferredSize(new Dimension(0, 0));

		}
		// Sizes
		Enumeration<TableColumn> e = getColumnModel().getColumns();
		// Widths are taken in column order; the type column is also capped at 80 pixels so the
		// label column gets the rest.
		int[] sizes = { 80, 1000, 1000, 200 };
		int i = 0;
		while (e.hasMoreElements()) {
			TableColumn c = e.nextElement();
			c.setPreferredWidth(sizes[i]);
			if (i == TYPE_COLUMN_INDEX) {
				c.setMaxWidth(80);
			}
			i++;
		}

		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// JTable updates the selection on mouse press, so by the time this click handler
				// runs, the first selected structure is the one just clicked, and it is passed to
				// the current navigator.
				if (e.isAltDown()) {
					// alt+click - select
					PersistenceStructure[] sel = getSelectedStructures();
					if (sel != null && sel.length > 0) {
						manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(sel[0]);
					}
				}
				if (e.getClickCount() > 1) {
					if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
						// getSelectedRow returns -1 when no row is selected, so subclasses must
						// handle -1.
						rowDoubleClicked(getSelectedRow());
					}
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				// Arrow-key moves need both reordering enabled and at least one selected row.
				if (canReorder && getSelectedRowCount() > 0) {
					if (ClcKeyEvents.isMoveUp(e)) {
						moveSelectedUp();
					}
					if (ClcKeyEvents.isMoveDown(e)) {
						moveSelectedDown();
					}
				}
			}
		});
		setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 8011667202682530003L;

			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				// The checks run in order: a drag from this same table is accepted as MOVE;
				// otherwise one selected container is enough; otherwise a structure-flavour drop
				// is accepted when canDragTo is set. COPY is forced only if the source offers it.
				if (canReorder && isDraggingToSelf(support)) {
					support.setDropAction(TransferHandler.MOVE);
					return true;
				} else if (canImport) {
					PersistenceStructure[] ss = getSelectedStructures();
					if (ss != null && ss.length == 1 && ss[0] instanceof PersistenceContainer) {
						return true;
					}
				}
				if (canDragTo && support.isDataFlavorSupported(ClcDataFlavors.PersistenceStructureFlavor)) {
					if ((support.getSourceDropActions() & TransferHandler.COPY) == TransferHandler.COPY) {
						support.setDropAction(COPY);
					}
					return true;
				}
				return false;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				// A drop from this table moves the rows that were selected when the drag started
				// and returns true. A foreign structure drop adds the dropped structures and then
				// returns whatever super.importData returns.
				if (support.isDrop()) {
					Transferable transferable = support.getTransferable();
					if (canReorder && isDraggingToSelf(support)) {
						try {
							DragInTableTransferData transferData = (DragInTableTransferData) transferable.getTransferData(PERSISTENCE_STRUCTURE_TABLE_FLAVOUR);
							int[] selectedRowsOnStart = transferData.getSelectedRows();
							int rowInsertionIndex = getRowInsertionIndex(support);
							if (selectedRowsOnStart.length > 0) {
								moveToBefore(selectedRowsOnStart, rowInsertionIndex);
							}
						} catch (UnsupportedFlavorException | IOException e) {
							// intentionally empty
						}
						return true;
					} else if (canDragTo && support.isDataFlavorSupported(ClcDataFlavors.PersistenceStructureFlavor)) {
						try {
							PersistenceStructure[] persistenceStructures = ClcTransferDataTools.getPersistenceStructureFlavorData(transferable);
							int rowInsertionIndex = getRowInsertionIndex(support);
							addObjects(persistenceStructures, rowInsertionIndex);
						} catch (UnsupportedFlavorException | IOException e) {
							// we checked with canImport and isDataFlavorSupported...something really bad must have happened for this to fail - ignore
						}
					}
				}

				return super.importData(support);
			}

			private int getRowInsertionIndex(TransferSupport support) {
				JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();
				int rowIndex = dropLocation.getRow();
				// A negative row means the drop fell below the last row; it becomes an append, so
				// a drop under five rows gives index 5.
				if (rowIndex < 0) {
					rowIndex = getRowCount();
				}
				return rowIndex;
			}

			private boolean isDraggingToSelf(TransferSupport support) {
				// Reading the payload's table id, rather than the flavour alone, keeps a drag from
				// another instance of this class from being treated as a reorder.
				if (support.isDataFlavorSupported(PERSISTENCE_STRUCTURE_TABLE_FLAVOUR)) {
					Transferable transferable = support.getTransferable();
					try {
						DragInTableTransferData transferData = (DragInTableTransferData) transferable.getTransferData(PERSISTENCE_STRUCTURE_TABLE_FLAVOUR);
						String thatTableIdentifier = transferData.getTableIdentifier();
						return tableIdentifier.equals(thatTableIdentifier);
					} catch (UnsupportedFlavorException | IOException e) {
						// we checked with canImport and isDataFlavorSupported...something really bad must have happened for this to fail - ignore
						return false;
					}
				}

				return false;
			}

			@Override
			public int getSourceActions(JComponent c) {
				// Example: with both canReorder and canDragFrom set this returns MOVE|COPY; with
				// neither it returns 0, and no drag starts.
				return (canReorder ? MOVE : 0) | (canDragFrom ? COPY : 0);
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				// The row indices are captured when the drag starts, while the structure flavour
				// calls getSelectedStructures only when the data is requested.
				final int[] selectedRows = getSelectedRows();
				Transferable trans = new Transferable() {

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						// The offered flavours follow the current flags, consistent with
						// isDataFlavorSupported below.
						if (canReorder && canDragFrom) {
							return new DataFlavor[] { PERSISTENCE_STRUCTURE_TABLE_FLAVOUR, ClcDataFlavors.PersistenceStructureFlavor };
						} else if (canReorder) {
							return new DataFlavor[] { PERSISTENCE_STRUCTURE_TABLE_FLAVOUR };
						} else if (canDragFrom) {
							return new DataFlavor[] { ClcDataFlavors.PersistenceStructureFlavor };
						} else {
							return new DataFlavor[0];
						}
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return (canReorder && flavor == PERSISTENCE_STRUCTURE_TABLE_FLAVOUR) || (canDragFrom && flavor == ClcDataFlavors.PersistenceStructureFlavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						// Flavours are matched by identity, so only these exact DataFlavor
						// instances yield data; any other flavour gets null.
						if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
							return getSelectedStructures();
						} else if (flavor == PERSISTENCE_STRUCTURE_TABLE_FLAVOUR) {
							return new DragInTableTransferData(tableIdentifier, selectedRows);
						}
						return null;
					}
				};
				return trans;

			}
		});
		setDragEnabled(true);
	}

	/**
	 * Set whether or not you can drop things into the table. True by default.
	 *
	 * @param modifiable
	 */
	public void setCanImport(boolean modifiable) {
		this.canImport = modifiable;
	}

	public void setCanDragTo(boolean canDragTo) {
		this.canDragTo = canDragTo;
	}

	public void setCanDragToDistinct(boolean canDragToDistinct) {
		this.canDragToDistinct = canDragToDistinct;
	}

	public void setCanDragFrom(boolean canDragFrom) {
		this.canDragFrom = canDragFrom;
	}

	public void setCanReorder(boolean canReorder) {
		this.canReorder = canReorder;
	}

	protected abstract void rowDoubleClicked(int selectedRow);

	/**
	 * Adds an object to the table
	 *
	 * @param object
	 */
	public final void addObject(PersistenceStructure object) {
		// A null object is accepted: its row gets a help icon and is rendered with
		// nullObjectString.
		tableModel.addRow(createRow(object));

	}

	private Object[] createRow(PersistenceStructure object) {
		Icon icon;
		if (object != null) {
			icon = object.getIcon();
			// Recycled items get their icon wrapped as RecycledElementIcon; the RecycleBin itself
			// keeps its plain icon.
			if (PersistenceUtil.isRecycled(object) && !(object instanceof RecycleBin)) {
				icon = new RecycledElementIcon(icon);
			}
		} else {
			icon = IconLoader.loadIcon("actions/help_blue_16_n_p.png");
		}

		return createRow(icon, object);
	}

	private String getToolTipIncludingPathAndFileName(PersistenceStructure pStructure) {
		// rows added with a null object have no path to show
		if (pStructure == null) {
			return null;
		}
		// Builds two HTML lines, path then name. A structure named reads under containers Project
		// and Data gives <html>/Project/Data/<br>reads</html> when the separator is /.
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append(getPath(pStructure));
		sb.append("<br>");
		sb.append(pStructure.getName());
		sb.append("</html>");
		return sb.toString();
	}

	private String getPath(PersistenceStructure pStructure) {
		StringBuffer sb = new StringBuffer();
		List<String> l = new ArrayList<String>();
		PersistenceContainer pc = pStructure.getParent();
		// Walks up the parent chain, collecting names from child to root, and stops at a null
		// parent or at the PersistenceModelManager, whose name is never included.
		while (pc != null && !(pc instanceof PersistenceModelManager)) {
			l.add(pc.getName());
			pc = pc.getParent();
		}
		Collections.reverse(l);
		// After the reversal, names run root first; every name is followed by a separator, and a
		// structure with no shown ancestors gives just one separator.
		sb.append(Platform.getFileSeparator());
		Iterator<String> iter = l.iterator();
		while (iter.hasNext()) {
			String s = iter.next();
			sb.append(s);
			sb.append(Platform.getFileSeparator());
		}
		return sb.toString();
	}

	/**
	 * Returns the object at the specified index
	 *
	 * @param  index
	 * @return
	 */
	public PersistenceStructure getObjectAt(int index) {
		// The index is used as a model row; callers pass view rows from getSelectedRows, which
		// agree as long as the view is not sorted or filtered.
		return (PersistenceStructure) tableModel.getValueAt(index, PERSISTENCE_STRUCTURE_COLUMN_INDEX);
	}

	/**
	 * Returns an array with the selected PersistenceStructure objects
	 *
	 * @return
	 */
	public final PersistenceStructure[] getSelectedStructures() {
		int[] idx = getSelectedRows();
		// Entries are null for rows added with a null object.
		PersistenceStructure[] res = new PersistenceStructure[idx.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = getObjectAt(idx[i]);
		}
		return res;
	}

	/**
	 * Returns an array with the selected ClcObject. For objects not yet loaded, use getSelectedStructures
	 *
	 * @return
	 */
	public final ClcObject[] getSelectedObjects() {
		int[] idx = getSelectedRows();
		ClcObject[] res = new ClcObject[idx.length];
		for (int i = 0; i < res.length; i++) {
			// Calls getObject on every selected structure, so every selected row must hold a
			// non-null structure.
			res[i] = getObjectAt(idx[i]).getObject();
		}
		return res;
	}

	/**
	 * Removes the selected structures
	 */
	public final void removeSelectedObjects() {
		int[] rows = getSelectedRows();
		// Rows are removed from the highest index down, so removing one does not shift the indices
		// still to be removed; for selection {1,3}, row 3 goes first, then row 1.
		for (int i = rows.length - 1; i >= 0; i--) {
			tableModel.removeRow(rows[i]);
		}
	}

	/**
	 * Returns all structures from the table
	 *
	 * @return
	 */
	public PersistenceStructure[] getAllStructures() {
		int cnt = tableModel.getRowCount();
		PersistenceStructure[] res = new PersistenceStructure[cnt];
		for (int i = 0; i < cnt; i++)
			res[i] = getObjectAt(i);
		return res;
	}

	/**
	 * Returns all objects from the table
	 *
	 * @return
	 */
	public ClcObject[] getAllObjects() {
		int cnt = tableModel.getRowCount();
		ClcObject[] res = new ClcObject[cnt];
		for (int i = 0; i < cnt; i++)
			res[i] = getObjectAt(i).getObject();
		return res;
	}

	/**
	 * Removes all rows from the table.
	 */
	public final void removeAllRows() {
		while (getRowCount() > 0)
			((DefaultTableModel) getModel()).removeRow(0);
	}

	@Override
	public final void moveSelectedUp() {
		// The helper drives the move through the hooks in PersistenceStructureMoveListItemsHelper:
		// it clears the selection, moves rows, then reselects them.
		moveListItemsHelper.moveSelectedUp();
	}

	@Override
	public final void moveSelectedDown() {
		moveListItemsHelper.moveSelectedDown();
	}

	private void selectNewRows(int[] newRows) {
		for (int i = 0; i < newRows.length; i++) {
			// Each row is added as its own one-row interval, so a non-contiguous selection
			// survives; callers clear the selection first.
			addRowSelectionInterval(newRows[i], newRows[i]);
		}
	}

	private void moveToBefore(int[] selectedRowIndices, int rowInsertionIndex) {
		// Row contents are copied before any removal, because removing rows shifts the indices
		// that would be read afterwards.
		RowData[] rowDatas = new RowData[selectedRowIndices.length];
		for (int i = 0; i < selectedRowIndices.length; i++) {
			int rowIndex = selectedRowIndices[i];
			rowDatas[i] = getRowData(rowIndex);
		}
		int curRowInsertionIndex = rowInsertionIndex;
		// Each removed row above the target shifts it up by one. For rows {1,3} and target 5 in a
		// six-row table, both removals decrement it, giving 3, and four rows are left.
		for (int i = selectedRowIndices.length - 1; i >= 0; i--) {
			int rowIndex = selectedRowIndices[i];
			tableModel.removeRow(rowIndex);
			if (rowIndex < rowInsertionIndex) {
				curRowInsertionIndex--;
			}
		}
		int[] newRows = new int[selectedRowIndices.length];
		// A target equal to the row count means appending. Dragging {1,3} below the last of six
		// rows makes the target 6, then 4 after removals; the rows are appended as rows 4 and 5.
		if (curRowInsertionIndex == getRowCount()) {
			for (int i = 0; i < rowDatas.length; i++) {
				RowData rowData = rowDatas[i];
				newRows[i] = getRowCount();
				tableModel.addRow(createRow(rowData));
			}
		} else {
			// insert in reversed order for selection order to be kept
			for (int i = rowDatas.length - 1; i >= 0; i--) {
				RowData rowData = rowDatas[i];
				// Continuing the {1,3} to 5 example: row 3's data is inserted at 3 first, then row
				// 1's data at 3 pushes it to 4, giving newRows {3,4} in the original order.
				newRows[i] = curRowInsertionIndex + i; // add i because inserts in the order w/ selection order reversed
				tableModel.insertRow(curRowInsertionIndex, createRow(rowData));
			}
		}
		clearSelection();
		selectNewRows(newRows);
	}

	private void addObjects(PersistenceStructure[] pss, int rowInsertionIndex) {
		Collection<PersistenceStructure> toActuallyAdd;
		if (canDragToDistinct) {
			// The id set starts with every existing row's id, and HashSet.add returns false for an
			// id already seen, which also drops duplicates within the dropped array itself.
			Set<String> ids = new HashSet<>();
			for (int i = 0; i < getRowCount(); i++) {
				String curId = getObjectAt(i).getId();
				ids.add(curId);
			}
			toActuallyAdd = new ArrayList<>(pss.length);
			for (PersistenceStructure ps : pss) {
				final String id = ps.getId();
				if (ids.add(id)) {
					toActuallyAdd.add(ps);
				}
			}
		} else {
			// List.of rejects null elements, so a dropped array containing null fails here.
			toActuallyAdd = List.of(pss);
		}
		if (rowInsertionIndex == getRowCount()) {
			for (PersistenceStructure ps : toActuallyAdd) {
				Object[] newRow = createRow(ps);
				tableModel.addRow(newRow);
			}
		} else {
			// The index advances after each insert so dropped items keep their order: dropping A
			// and B at row 2 places A at 2 and B at 3.
			int nextRowInsertionIndex = rowInsertionIndex;
			for (PersistenceStructure ps : toActuallyAdd) {
				Object[] newRow = createRow(ps);
				tableModel.insertRow(nextRowInsertionIndex, newRow);
				nextRowInsertionIndex++;
			}
		}
	}

	private RowData getRowData(int row) {
		// The existing icon is reused, so moving a row does not call getIcon again or rewrap
		// recycled icons.
		Icon ic = (Icon) getValueAt(row, TYPE_COLUMN_INDEX);
		PersistenceStructure obj = (PersistenceStructure) getValueAt(row, PERSISTENCE_STRUCTURE_COLUMN_INDEX);
		return new RowData(ic, obj);
	}

	private Object[] createRow(RowData rowData) {
		return createRow(rowData.getIcon(), rowData.getObj());
	}

	private Object[] createRow(Icon ic, PersistenceStructure obj) {
		// Element order must match TYPE_COLUMN_INDEX and PERSISTENCE_STRUCTURE_COLUMN_INDEX.
		return new Object[] { ic, obj };
	}

	/**
	 * Holds a row's two cell values across the remove-then-insert steps of a move.
	 */
	private static class RowData {
		private final Icon icon;
		private final PersistenceStructure obj;

		public RowData(Icon icon, PersistenceStructure obj) {
			this.icon = icon;
			this.obj = obj;
		}

		public Icon getIcon() {
			return icon;
		}

		public PersistenceStructure getObj() {
			return obj;
		}
	}

	/**
	 * The drag payload: the source table's id plus the view rows selected when the drag began,
	 * with the array stored as passed in.
	 */
	private static class DragInTableTransferData implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String tableIdentifier;
		private final int[] selectedRows;

		public DragInTableTransferData(String tableIdentifier, int[] selectedRows) {
			this.tableIdentifier = tableIdentifier;
			this.selectedRows = selectedRows;
		}

		public String getTableIdentifier() {
			return tableIdentifier;
		}

		public int[] getSelectedRows() {
			return selectedRows;
		}
	}

	/**
	 * Connects MoveListItemsHelper's abstract hooks to this table's selection and model, so
	 * arrow-key moves reuse the same row copying as drop reordering.
	 */
	private class PersistenceStructureMoveListItemsHelper extends MoveListItemsHelper {

		@Override
		protected void beginMovingRows() {
			// Clearing first lets selectNewRows rebuild the selection only from the moved rows.
			PersistenceStructureTable.this.clearSelection();
		}

		@Override
		protected int[] getSelectedRows() {
			return PersistenceStructureTable.this.getSelectedRows();
		}

		@Override
		protected int getRowCount() {
			return PersistenceStructureTable.this.getRowCount();
		}

		@Override
		protected void moveRow(int oldRowIndex, int newRowIndex) {
			// The row is copied, removed, then inserted, so newRowIndex is read against the table
			// after the removal.
			RowData rowData = PersistenceStructureTable.this.getRowData(oldRowIndex);
			PersistenceStructureTable.this.tableModel.removeRow(oldRowIndex);
			PersistenceStructureTable.this.tableModel.insertRow(newRowIndex, PersistenceStructureTable.this.createRow(rowData));
		}

		@Override
		protected void selectNewRows(int[] newRows) {
			PersistenceStructureTable.this.selectNewRows(newRows);
		}
	}
}
