package com.zalvevio.api.clc.gui;

import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A component for selecting and deselecting objects of a certain generic type.
 * User is able to move data from a list on the left to a list to the right.
 * Only data which have not been selected is shown in the left table.
 */
public class SelectionComponent<R> extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final ClcTable leftTable;
	private final ClcTable rightTable;
	private final SelectionTableModel<R> leftModel;
	private final SelectionTableModel<R> rightModel;
	private final JButton moveUpButton;
	private final JButton moveDownButton;
	private final JButton addButton;
	private final JButton removeButton;
	private final Dimension dimension;
	private TableSorter leftSorterModel;

	/**
	 * Constructor
	 *
	 * @param list
	 *                Initially available data
	 * @param leftColumnInfos
	 *                A list with meta data about the columns to the left
	 * @param rightColumnInfos
	 *                A list with meta data about the columns to the right
	 */
	public SelectionComponent(List<R> list, List<ColumnInfo<R>> leftColumnInfos, List<ColumnInfo<R>> rightColumnInfos)
	{
		//For left table widget
		leftModel = new SelectionTableModel<R>(new LinkedHashSet<R>(list), leftColumnInfos);
		// The LinkedHashSet drops duplicates from the initial list while keeping its order.
		rightModel = new SelectionTableModel<R>(rightColumnInfos);
		// Only the left table is sorted, so its view row indices must go through modelIndex; the
		// right table's view and model indices are the same.
		leftSorterModel = new TableSorter(leftModel);
		leftTable = new ClcTable(leftSorterModel);
		leftTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		//set the dimension of the Components
		dimension = new Dimension(150, 200);
		final JScrollPane leftScroller = new JScrollPane(leftTable); 
		// Both tables share one preferred viewport size, so they start equally large.
		leftTable.setPreferredScrollableViewportSize(dimension);
		leftTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// A double-click moves the current left selection to the right.
				if (e.getClickCount() == 2)
				{
					moveToRight();
				}
			}
		});

		//for right table widget
		rightTable = new ClcTable(rightModel);
		rightTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		final JScrollPane rightScroller = new JScrollPane(rightTable);
		rightTable.setPreferredScrollableViewportSize(dimension);
		rightTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					moveToLeft();
				}
			}
		});

		// Buttons for transfer data left/right
		addButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_right"));
		addButton.setToolTipText("Add to selection");
		addButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				moveToRight();

			}
		});

		removeButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_left"));
		removeButton.setToolTipText("Remove from selection");
		removeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				moveToLeft();
			}
		});

		// Buttons for moving the data up and down
		moveUpButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_up"));
		moveUpButton.setToolTipText("Move upwards");
		moveUpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				moveUp();
			}
		});

		moveDownButton = new ClcIconButton("", new DefaultClcIcon("buttons/blue_arrow_down"));
		moveDownButton.setToolTipText("Move downwards");
		moveDownButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				moveDown();
			}
		});

		rightTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Buttons are updated only once the selection has settled, not on every
				// intermediate drag event.
				if (!e.getValueIsAdjusting())
				{
					enableButtons();
				}
			}
		});
		leftTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
				{
					enableButtons();
				}

			}
		});

		//Panel for holding the buttons
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		// Same column, increasing row: the buttons stack top to bottom as up, add, remove, down.
		GridBagConstraints buttongrid = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0);
		buttonPanel.add(moveUpButton, buttongrid);
		buttongrid.gridy++;
		buttonPanel.add(addButton, buttongrid);
		buttongrid.gridy++;
		buttonPanel.add(removeButton, buttongrid);
		buttongrid.gridy++;
		buttonPanel.add(moveDownButton, buttongrid);

		//For the main component, consisting of 3 parts side by side
		setLayout(new GridBagLayout());
		GridBagConstraints grid = new GridBagConstraints();
		grid.gridx = 0;
		grid.gridy = 0;
		// Both tables have weight 0.5 and the button panel 0, so extra width is split evenly
		// between the tables and the buttons keep their size.
		grid.weightx = 0.5;
		grid.weighty = 1.0;
		grid.anchor = GridBagConstraints.WEST;
		grid.fill = GridBagConstraints.BOTH;
		add(leftScroller, grid);
		grid.gridx++;
		grid.weightx = 0.0;
		grid.weighty = 1.0;
		grid.fill = GridBagConstraints.NONE;
		grid.anchor = GridBagConstraints.CENTER;
		add(buttonPanel, grid);
		grid.gridx++;
		grid.weightx = 0.5;
		grid.weighty = 1.0;
		grid.fill = GridBagConstraints.BOTH;
		grid.anchor = GridBagConstraints.EAST;
		add(rightScroller, grid);

		// Nothing is selected yet, so every button starts disabled.
		enableButtons();
	}

	/**
	 * Depending on the selections in both tables,
	 * button are enabled or disabled.
	 */
	private void enableButtons()
	{
		final boolean addButtonEnabled = leftTable.getSelectedRowCount() > 0;
		addButton.setEnabled(addButtonEnabled);

		final boolean removeButtonEnabled = rightTable.getSelectedRowCount() > 0;
		removeButton.setEnabled(removeButtonEnabled);

		// Reordering needs exactly one selected row; up is off at the top row and down at the last
		// row.
		if (rightTable.getSelectedRowCount() == 1)
		{
			int index = rightTable.getSelectedRow();
			final boolean upButtonEnabled = index > 0;
			moveUpButton.setEnabled(upButtonEnabled);
			final boolean downButtonEnabled = index < rightModel.getRowCount() - 1;
			moveDownButton.setEnabled(downButtonEnabled);

		}
		else
		{
			moveDownButton.setEnabled(false);
			moveUpButton.setEnabled(false);
		}
	}

	public void addLeftData(R object)
	{
		//Adds an object to the left table, if not already in either table.
		if (!getUnion().contains(object))
		{
			leftModel.add(object);
		}

	}

	/**
	 * Replaces the left contents exactly as given, with no check against either table.
	 */
	public void setLeftData(List<R> leftData)
	{
		leftModel.setData(leftData);
	}

	 public void setRightData(List<R> rightData) {
		 rightModel.setData(rightData);
	}

	/**
	 * All objects in the list not already in either table will be added to the left table.
	 */
	public void addLeftData(List<R> objects)
	{
		// Works on a copy so the caller's list is untouched; duplicates within the argument itself
		// remain.
		List<R> copy = new ArrayList<R>(objects);
		copy.removeAll(getUnion());
		leftModel.add(copy);
	}

	/**
	 * Removes the object from the left table, or from the right table if it is not in the left one
	 */
	public void removeLeftData(R object)
	{
		// Only the first equal entry is removed.
		if (!leftModel.remove(object))
		{
			rightModel.remove(object);
		}
	}

	private void moveToRight()
	{
		if (leftTable.getSelectedRowCount() > 0)
		{
			int[] indexes = leftTable.getSelectedRows();
			List<R> data = leftModel.getData();
			List<R> objects = new ArrayList<R>();
			for (int i : indexes)
			{
				// Maps the sorted view row to the underlying model row.
				objects.add(data.get(leftSorterModel.modelIndex(i)));
			}
			// Removes every equal entry from the left, then appends to the right in selection
			// order.
			this.leftModel.remove(objects);
			this.rightModel.add(objects);
		}
	}

	/**
	 * Public method for moving items to the selection (right) side of this component
	 * @param list The items that will be moved
	 */
	 public void moveToRight(List<R> list) {

		 //In case we have data duplication, all data will only be added once
		 for (R row : list) {
			// Only objects currently in the left table move, so a repeated entry in the argument
			// moves once per copy actually present on the left.
			if (leftModel.remove(row)) {
				this.rightModel.add(row);
			}
		 }

	}

	private Set<R> getUnion()
	{
		// Membership relies on equals and hashCode of R.
		Set<R> union = new HashSet<R>(leftModel.getData());
		union.addAll(rightModel.getData());
		return union;
	}

	private void moveToLeft()
	{
		if (rightTable.getSelectedRowCount() > 0)
		{
			int[] indexes = rightTable.getSelectedRows();
			List<R> data = rightModel.getData();
			List<R> objects = new ArrayList<R>();
			for (int i : indexes)
			{
				objects.add(data.get(i));
			}
			rightModel.remove(objects);
			// Returned items are appended to the end of the left table, not put back at their
			// earlier position.
			leftModel.add(objects);
		}
	}

	private void moveUp()
	{
		if (rightTable.getSelectedRowCount() == 1)
		{
			int index = rightTable.getSelectedRow();
			if (index > 0)
			{
				rightModel.swap(index - 1, index);
				// Reselecting the moved row keeps it selected for repeated clicks and reruns
				// enableButtons through the selection listener.
				rightTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
			}
		}
	}

	private void moveDown()
	{
		if (rightTable.getSelectedRowCount() == 1)
		{
			int index = rightTable.getSelectedRow();
			if (index < rightModel.getRowCount() - 1)
			{
				rightModel.swap(index, index + 1);
				rightTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
			}
		}
	}

	private static class SelectionTableModel<R> extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		private final List<R> data;
		private final List<ColumnInfo<R>> columnInfos;

		/**
		 * Constructor
		 *
		 * @param data
		 *                Will be added to the resulting table model. Can be empty, but not null
		 * @param columnInfos
		 *                List of column infos objects where each object holds data about one
		 *                specific column in the resulting table model.
		 */
		public SelectionTableModel(Set<R> data, List<ColumnInfo<R>> columnInfos)
		{
			// Copies the set so later changes to the caller's set do not reach the model.
			this.data = new ArrayList<R>(data);
			this.columnInfos = makeCopy(columnInfos);
		}

		public SelectionTableModel(List<ColumnInfo<R>> columnInfos)
		{
			this.data = new ArrayList<R>();
			this.columnInfos = makeCopy(columnInfos);
		}

		private List<ColumnInfo<R>> makeCopy(List<ColumnInfo<R>> columnInfos)
		{
			return new ArrayList<ColumnInfo<R>>(columnInfos);
		}

		public void swap(int i, int j)
		{
			Collections.swap(data, i, j);

		}

		@Override
		public int getColumnCount()
		{
			return columnInfos.size();
		}

		@Override
		public int getRowCount()
		{
			return data.size();
		}

		@Override
		public String getColumnName(int column)
		{
			return columnInfos.get(column).getColumnName();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			R row = data.get(rowIndex);
			return columnInfos.get(columnIndex).getValue(row);
		}

		public void add(R object)
		{
			data.add(object);
			fireTableRowsInserted(data.size() - 1, data.size() - 1);

		}

		public void add(List<R> objects)
		{
			int oldSize = data.size();
			data.addAll(objects);
			fireTableRowsInserted(oldSize, data.size() - 1);
		}

		public boolean remove(R object)
		{
			int index = data.indexOf(object);
			if (0 <= index)
			{
				data.remove(index);
				fireTableRowsDeleted(index, index);
				return true;
			}
			return false;

		}

		public void remove(List<R> objects)
		{
			data.removeAll(objects);
			// Removed rows need not be contiguous, so the whole table is refreshed.
			fireTableDataChanged();

		}

		public void setData(List<R> newData) {
			data.clear();
			data.addAll(newData);
			fireTableDataChanged();
		}

		public List<R> getData() {
			// Read-only view that reflects later changes to the model.
			return Collections.unmodifiableList(data);
		}
	}

	/**
	 * Use the method to retrieve the selected objects to the right.
	 */
	public List<R> getSelectedItems()
	{
		// Read-only, live view of the right table in the order the user arranged.
		return rightModel.getData();
	}

	public void setLeftSortingColumn(int columnIndex)
	{
		leftSorterModel.setSortingStatus(columnIndex, 1);
	}

}
