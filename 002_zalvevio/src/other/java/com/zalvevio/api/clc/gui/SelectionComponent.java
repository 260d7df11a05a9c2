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
 * An extended <code>JPanel</code> allowing selection of items from a list.
 * <p>
 * The <code>SelectionComponent</code> is backed by two components of type <code>R</code>, that corresponds to the
 * <i>possible</i> selection.
 * The selection consists of two resources, a <i>left</i> and a <i>right</i>,
 * where the <i>right</i> list represent the selected items.
 * Usually, the items will be selected by moving them from the <i>left</i> list to the one to the <i>right</i>.
 * <p>
 * Each resource type must be has their corresponding <code>ColumnInfo</code>, that is used to know what value needs
 * to be displayed in each column.
 */
public class SelectionComponent<R> extends JPanel {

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
     * Construct a new <code>SelectionComponent</code>, where the first list of items <b>do not</b> start empty.
     *
     * @param prototype       prototype of the items
     * @param leftColumnInfo  how to find the values for the left resource (not empty)
     * @param rightColumnInfo how to find the values for the right resource (can be empty)
     */
    public SelectionComponent( final List<R> prototype,
                               final List<ColumnInfo<R>> leftColumnInfo,
                               final List<ColumnInfo<R>> rightColumnInfo ) {
        // The LinkedHashSet drops duplicate items from the prototype but keeps their first-seen
        // order.
        leftModel = new SelectionTableModel<R>( new LinkedHashSet<R>( prototype ), leftColumnInfo );
        rightModel = new SelectionTableModel<R>( rightColumnInfo );
        //Ensures the selection is sorted
        leftSorterModel = new TableSorter( leftModel );
        // Only the left table goes through a sorter, so its view row indices must be mapped back
        // to model indices before reading leftModel (see moveToRight).
        leftTable = new ClcTable( leftSorterModel );
        leftTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

        // Both scroll panes share this 150x200 preferred viewport size, so the two lists start out
        // the same size.
        dimension = new Dimension( 150, 200 );
        final JScrollPane leftScrollPane = new JScrollPane( leftTable );
        leftTable.setPreferredScrollableViewportSize( dimension );
        leftTable.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseReleased( final MouseEvent e ) {
                // A double click on the left table moves the selected rows right, just like the
                // add button.
                if ( e.getClickCount() == 2 ) {
                    moveToRight();
                }
            }
        } );

        rightTable = new ClcTable( rightModel );
        rightTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        final JScrollPane rightScrollPane = new JScrollPane( rightTable );
        rightTable.setPreferredScrollableViewportSize( dimension );
        rightTable.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseReleased( final MouseEvent e ) {
                // A double click on the right table moves the selected rows back left.
                if ( e.getClickCount() == 2 ) {
                    moveToLeft();
                }
            }
        } );

        addButton = new ClcIconButton( "", new DefaultClcIcon( "buttons/blue_arrow_right" ) );
        addButton.setToolTipText( "Add to selection" );
        addButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent e ) {
                moveToRight();
            }
        } );
        removeButton = new ClcIconButton( "", new DefaultClcIcon( "buttons/blue_arrow_left" ) );
        removeButton.setToolTipText( "Remove from selection" );
        removeButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent e ) {
                moveToLeft();
            }
        } );
        moveUpButton = new ClcIconButton( "", new DefaultClcIcon( "buttons/blue_arrow_up" ) );
        moveUpButton.setToolTipText( "Move upwards" );
        moveUpButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent e ) {
                moveUp();
            }
        } );
        moveDownButton = new ClcIconButton( "", new DefaultClcIcon( "buttons/blue_arrow_down" ) );
        moveDownButton.setToolTipText( "Move downwards" );
        moveDownButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent e ) {
                moveDown();
            }
        } );

        rightTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged( final ListSelectionEvent e ) {
                // Waits until a drag-selection settles, so the buttons are updated once per
                // selection change.
                if ( !e.getValueIsAdjusting() ) {
                    enableButtons();
                }
            }
        } );
        leftTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged( final ListSelectionEvent e ) {
                if ( !e.getValueIsAdjusting() ) {
                    enableButtons();
                }
            }
        } );

        final JPanel buttonPanel = new JPanel( new GridBagLayout() );
        final GridBagConstraints buttonPanelC = new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                                        GridBagConstraints.NONE, new Insets( 2, 5, 2,
                                                                                                             5 ), 0,
                                                                        0 );
        buttonPanel.add( moveUpButton, buttonPanelC );
        buttonPanelC.gridy++;
        buttonPanel.add( addButton, buttonPanelC );
        buttonPanelC.gridy++;
        buttonPanel.add( removeButton, buttonPanelC );
        buttonPanelC.gridy++;
        buttonPanel.add( moveDownButton, buttonPanelC );

        setLayout( new GridBagLayout() );

        final GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = .5;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        add( leftScrollPane, c );

        c.gridx++;
        c.weightx = 0;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        add( buttonPanel, c );

        c.gridx++;
        c.weightx = .5;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.EAST;
        add( rightScrollPane, c );

        // Nothing is selected yet, so this starts with all four buttons disabled.
        enableButtons();

    }

    /**
     * Add and remove need at least one selected row on their side. Up and down need exactly one
     * selected right row that is not already first or last.
     */
    private void enableButtons() {
        addButton.setEnabled( 0 < leftTable.getSelectedRowCount() );
        removeButton.setEnabled( 0 < rightTable.getSelectedRowCount() );
        int selectedRowCount = rightTable.getSelectedRowCount();
        if ( selectedRowCount != 1 ) {
            //The moving works only on a single selected row
            moveDownButton.setEnabled( false );
            moveUpButton.setEnabled( false );
        } else {
            final int selectedRow = rightTable.getSelectedRow();
            moveUpButton.setEnabled( 0 < selectedRow );
            moveDownButton.setEnabled( selectedRow < rightModel.getRowCount() - 1 );
        }
    }

    /**
     * Skipped when an equal element is already in either list, so one item is never shown twice.
     */
    public void addLeftData( final R element ) {
        //Don't add elements already being add
        if ( !getUnion().contains( element ) ) {
            leftModel.add( element );
        }
    }

    /**
     * Replaces the whole left list with the given elements, in their order.
     */
    public void setLeftData( final List<R> elements ) {
        leftModel.setData( elements );
    }

    public void setRightData( final List<R> elements ) {
        rightModel.setData( elements );
    }

    /**
     * Works on a copy so the caller's list is never changed. Elements already in either list are
     * dropped, but duplicates within data itself are all added.
     */
    public void addLeftData( final List<R> data ) {
        //Copy the data
        final List<R> tmp = new ArrayList<R>( data );
        //Removes the data that are already added
        tmp.removeAll( getUnion() );
        leftModel.add( tmp );
    }

    /**
     * Removes the first equal element from the left list. The right list is tried only when the
     * left one had none.
     */
    public void removeLeftData( final R element ) {
        if ( !leftModel.remove( element ) ) {
            rightModel.remove( element );
        }
    }

    /**
     * Collects the elements before removing any, so the selected indices still point at the right
     * rows. The elements are appended to the end of the right list in selection order.
     */
    private void moveToRight() {
        if ( 0 < leftTable.getSelectedRowCount() ) {

            final int[] selection = leftTable.getSelectedRows();
            final List<R> descriptors = leftModel.getData();

            final List<R> elementsToDelete = new ArrayList<R>();

            for ( int i : selection ) {
                // Converts the sorted view row into a row of the unsorted leftModel.
                elementsToDelete.add( descriptors.get( leftSorterModel.modelIndex( i ) ) );
            }

            leftModel.remove( elementsToDelete );
            rightModel.add( elementsToDelete );
        }
    }

    /**
     * Elements not present in the left list are ignored. The others are appended to the right list
     * in argument order.
     */
    public void moveToRight( final List<R> selectedAtTheLeft ) {
        for ( R element : selectedAtTheLeft ) {
            if ( leftModel.remove( element ) ) {
                rightModel.add( element );
            }
        }
    }

    /**
     * A fresh set on each call, so membership goes by equals and hashCode.
     */
    private Set<R> getUnion() {
        final Set<R> union = new HashSet<R>( leftModel.getData() );
        union.addAll( rightModel.getData() );
        return union;
    }

    /**
     * The right table has no sorter, so view rows equal model rows here.
     */
    private void moveToLeft() {
        if ( 0 < rightTable.getSelectedRowCount() ) {

            final int[] selection = rightTable.getSelectedRows();
            final List<R> metadata = rightModel.getData();

            final List<R> elementsToDelete = new ArrayList<R>();

            for ( int i : selection ) {
                elementsToDelete.add( metadata.get( i ) );
            }

            rightModel.remove( elementsToDelete );
            leftModel.add( elementsToDelete );
        }
    }

    private void moveUp() {
        //Assumes the moving is enabled iff. there is only one item selected
        if ( rightTable.getSelectedRowCount() == 1 ) {
            final int selectedRow = rightTable.getSelectedRow();
            if ( 0 < selectedRow ) {
                // Swaps with the row above, then reselects the moved item. The selection change
                // fires enableButtons, which updates up and down for the new position.
                rightModel.swap( selectedRow - 1, selectedRow );
                rightTable.getSelectionModel().setSelectionInterval( selectedRow - 1, selectedRow - 1 );
            }
        }
    }

    private void moveDown() {
        //Assumes the moving is enabled iff. there is only one item selected
        if ( rightTable.getSelectedRowCount() == 1 ) {
            final int selectedRow = rightTable.getSelectedRow();
            if ( selectedRow < rightModel.getRowCount() - 1 ) {
                // Mirrors moveUp; the guard above keeps selectedRow + 1 inside the list.
                rightModel.swap( selectedRow, selectedRow + 1 );
                rightTable.getSelectionModel().setSelectionInterval( selectedRow + 1, selectedRow + 1 );
            }
        }
    }

    /**
     * Retrieve the selected elements.
     * <p>
     * The selected elements are the one present in the right resource panel.
     *
     * @return the selected elements
     */
    public List<R> getSelectedItems() {
        // Read-only view of the right list in its displayed order; it reflects later moves.
        return rightModel.getData();
    }

    /**
     * Set the column the left table is sorted by.
     *
     * @param column column allowing sorting.
     */
    public void setLeftSortingColumn( final int column ) {
        // sorting status 1
        leftSorterModel.setSortingStatus( column, 1 );
    }

    /**
     * A simple table model, that allows these elements to be moved around.
     */
    private static class SelectionTableModel<R> extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        /**
         * In order to give support for keeping an order amongst the elements, only lists are used.
         */
        private final List<R> data;

        private final List<ColumnInfo<R>> columnInfos;

        /**
         * Create a new model.
         *
         * @param items      items that the model contain
         * @param columnInfo column info describing how to access the values for an item
         */
        public SelectionTableModel( final Set<R> items,
                                    final List<ColumnInfo<R>> columnInfo ) {
            // The rows start in the set's iteration order.
            data = new ArrayList<R>( items );
            // Copied so later changes to the caller's list cannot change the column count under
            // the table.
            columnInfos = makeCopy( columnInfo );
        }

        /**
         * Create a new, empty table model.
         *
         * @param columnInfo column info describing how to access the values for an item
         */
        public SelectionTableModel( final List<ColumnInfo<R>> columnInfo ) {
            data = new ArrayList<R>();
            columnInfos = makeCopy( columnInfo );
        }

        private List<ColumnInfo<R>> makeCopy( final List<ColumnInfo<R>> columnInfo ) {
            return new ArrayList<ColumnInfo<R>>( columnInfo );
        }

        public void swap( final int i1, final int i2 ) {
            // Both indices must be valid rows, or Collections.swap throws
            // IndexOutOfBoundsException.
            Collections.swap( data, i1, i2 );
        }

        @Override
        public int getColumnCount() {
            return columnInfos.size();
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public String getColumnName( final int column ) {
            return columnInfos.get( column ).getColumnName();
        }

        @Override
        public Object getValueAt( final int rowIndex, final int columnIndex ) {
            final R arg = data.get( rowIndex );
            return columnInfos.get( columnIndex ).getValue( arg );
        }

        public void add( final R descriptor ) {
            data.add( descriptor );
            // The new row is always the last one.
            fireTableRowsInserted( data.size() - 1, data.size() - 1 );
        }

        public void add( final List<R> descriptor ) {
            final int size = data.size();
            data.addAll( descriptor );
            // Announces the appended block, from the old size to the new last row.
            fireTableRowsInserted( size, data.size() - 1 );
        }

        public boolean remove( final R descriptor ) {
            // Only the first equal element is removed. When there is none, the result is false and
            // no event fires.
            final int index = data.indexOf( descriptor );
            if ( 0 <= index ) {
                data.remove( index );
                fireTableRowsDeleted( index, index );
                return true;
            } else {
                return false;
            }
        }

        public void remove( final List<R> elementsToDelete ) {
            // removeAll deletes every equal element, and the deleted rows need not be contiguous,
            // so the whole table is refreshed.
            data.removeAll( elementsToDelete );
            fireTableDataChanged();
        }

        public void setData( final List<R> elements ) {
            data.clear();
            data.addAll( elements );
            fireTableDataChanged(); //Since we have replaced the contents, this makes a wee-bit easier
        }

        public List<R> getData() {
            // Unmodifiable view: callers can read the rows but must change them through the model
            // methods.
            return Collections.unmodifiableList( data );
        }

    }

}
