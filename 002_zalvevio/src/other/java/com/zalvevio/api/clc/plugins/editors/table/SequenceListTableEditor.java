/*
 * A table editor for a sequence list. It adds a button that builds a new list from the selected
 * rows, and it handles drag and drop and clipboard transfer of rows. The TransferHandler hands its
 * work to private helpers. When a transfer starts, a transferable takes a snapshot of the selected
 * rows. An import either copies those rows in through the snapshot, or adds copies of sequences
 * taken from PersistenceStructures. A move is tracked by the transferable's deleteAfterExport and
 * hasExportedData flags, so the source rows are removed only once. Additions and deletions run as
 * undoable blocks with history entries. Above EditorThresholds.TOO_MANY_CHILDREN, the user must
 * first confirm a non-undoable path.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

public class SequenceListTableEditor extends GeneralTableEditor
{
    public String getClassKey()
    {
        return "com.zalvevio.api.clc.plugins.editors.table.SequenceListTableEditor";
    }

    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.UserInterface, "SequenceListTableEditor" );


    /**
     * Size of formatted history.
     */
    public static final int SOFT_HISTORY_LIMIT = 20;
    /**
     * Size of formatted history. If more sequences than this limit are
     * affected, only the first {@link #SOFT_HISTORY_LIMIT} are listed.
     */
    public static final int HARD_HISTORY_LIMIT = 30;


    /**
     * The flavor carries the SequenceListSelection object itself inside this JVM. All flavor
     * checks below compare by identity (==), so this single instance is the only one that matches.
     */
    private static final DataFlavor SEQUENCE_LIST_SELECTION_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + "; class=" + SequenceListSelection.class.getName(),
            "Sequence List Selection" );


    /**
     * Set from the first edited object in initEditorInstance, and null before that.
     */
    private SequenceList seqList;

    /**
     * Formats counts for history entries and messages. SequenceListSelection also uses it through
     * re.nf.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();

    public boolean canEdit( Class<?>[] types )
    {
        // Only a single object is accepted. For example, two lists or an empty array give false,
        // even when each element is a SequenceList.
        if ( types == null || types.length != 1 )
            return false;
        return SequenceList.class.isAssignableFrom( types[ 0 ] );
    }

    public void initEditorInstance( WorkbenchManager manager, ClcObject[] newObjects, Workspace workspace )
    {
        super.initEditorInstance( manager, newObjects, workspace );
        // The cast needs newObjects[0] to be a SequenceList, the same type canEdit accepts; any
        // other type throws ClassCastException.
        seqList = ( SequenceList ) newObjects[ 0 ];
    }

    protected JComponent createModelView()
    {
        JPanel pan = new JPanel( new BorderLayout() );
        pan.add( "Center", super.createModelView() );
        pan.add( "South", createButtonPanel() );
        return pan;
    }

    /**
     * Its enabled state follows the table selection, through tableRowsSelectionListener.
     */
    private JButton createSeqListButton;

    private JPanel createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        int row = 0;
        int col = 0;

        createSeqListButton = new JButton( "Create New Sequence List" );
        createSeqListButton.setToolTipText( "Creates and opens a new sequence "
                + "list consisting of those sequences currently selected in the table." );
        createSeqListButton.setEnabled( false );
        createSeqListButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent e )
            {
                // The row indexes are taken now, on the event thread. The action works on this
                // snapshot even if the selection changes while the busy window is shown.
                int[] rows = getSelectedModelRows();
                final CreateSequenceListAction seqListAction = new CreateSequenceListAction( seqList, rows );

                BusyWindow.showBusyMessage( "Creating sequence list...", manager.getCurrentMainFrame(), new Runnable() {
                    public void run()
                    {
                        try
                        {
                            // init must run before execute. Any failure is only logged, so the
                            // user sees no error message.
                            seqListAction.init( manager );
                            seqListAction.execute( null );
                        }
                        catch ( Exception e )
                        {
                           LOGGER.error( "", e );
                        }
                    }
                } );
            }

        } );
        buttonPanel.add( createSeqListButton, new GridBagConstraints( col, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.WEST, new Insets( 15, 5, 15, 5 ), 0, 0 ) );

        // Intermediate events while the selection is still adjusting are ignored. The listener is
        // kept in a field so that cleanupInner can remove it again.
        tableRowsSelectionListener = new ListSelectionListener() {

            public void valueChanged( ListSelectionEvent e )
            {
                if ( !e.getValueIsAdjusting() )
                {
                    if ( table.getSelectedRow() != -1 )
                    {
                        createSeqListButton.setEnabled( true );
                    }
                    else
                    {
                        createSeqListButton.setEnabled( false );
                    }
                }
            }
        };
        // table is dereferenced here, so it must already exist when createModelView calls this
        // method.
        table.getSelectionModel().addListSelectionListener( tableRowsSelectionListener );

        return buttonPanel;
    }

    @Override
    protected TransferHandler getTransferHandler()
    {
        // Each call builds a new handler, and each handler has its own isSource flag.
        return new TransferHandler() {

            // Stays true from createTransferable until exportDone. While it is true, canImport
            // refuses drops, so rows cannot be dropped onto the table the drag started from.
            private boolean isSource = false;

            private static final long serialVersionUID = -931019886742304971L;

            @Override
            public boolean canImport( JComponent comp, DataFlavor[] flavors )
            {
                if ( isSource )
                    return false;

                return canImportInTransferHandler( flavors );
            }

            @Override
            protected Transferable createTransferable( JComponent c )
            {
                isSource = true;
                return createTransferableInTransferHandler();
            }

            @Override
            protected void exportDone( JComponent source, Transferable data, int action )
            {
                isSource = false;
                exportDoneInTransferHandler( data, action );
            }

            @Override
            public int getSourceActions( JComponent c )
            {
                return getSourceActionsInTransferHandler();
            }

            @Override
            public boolean importData( JComponent comp, Transferable t )
            {
                return importDataInTransferHandler( t );
            }
        };
    }

    private int getSourceActionsInTransferHandler()
    {
        // A move is offered only when the selected rows may be cut; otherwise the only action is
        // copy.
        if ( !canCutModelRows( getSelectedModelRows() ) )
            return TransferHandler.COPY;
        return TransferHandler.COPY_OR_MOVE;
    }

    private Transferable createTransferableInTransferHandler()
    {
        // The selection field initializer runs when this object is built. The snapshot therefore
        // holds the rows that were selected when the drag or copy began.
        return new DeleteAfterTransferTransferable() {

            @Override
            public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
            {
                if ( flavor == SequenceListTableEditor.SEQUENCE_LIST_SELECTION_FLAVOR )
                    return selection;
                if ( flavor == ClcDataFlavors.PersistenceStructureFlavor )
                {
                    // The clips are built before any deletion, because the indexes in the
                    // selection would be stale afterwards. If a move was armed earlier, the source
                    // rows go now and the selection is invalidated, so a later addTo or extraction
                    // refuses it. hasExportedData tells exportDone that the data has already been
                    // fetched.
                    PersistenceStructure[] clips = selection.createPersistenceStructures( getManager() );
                    if ( deleteAfterExport )
                    {
                        deleteModelRows( selection.selection );
                        selection.invalidated = true;
                        deleteAfterExport = false;
                    }
                    hasExportedData = true;
                    return clips;
                }
                if ( flavor == DataFlavor.stringFlavor )
                {
                    // The text form is built from the whole table by TableUtil, with tab
                    // separators. It is offered for export only, and canImport does not accept it
                    // back.
                    return TableUtil.createSeparatedValuesString( table, "\t", true, true, true );
                }
                throw new UnsupportedFlavorException( flavor );
            }

            @Override
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { SEQUENCE_LIST_SELECTION_FLAVOR,
                        ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor };
            }

            private final SequenceListSelection selection = new SequenceListSelection( //
                    this, seqList, getSelectedModelRows() );

            @Override
            public boolean isDataFlavorSupported( DataFlavor flavor )
            {
                return flavor == SEQUENCE_LIST_SELECTION_FLAVOR || flavor == ClcDataFlavors.PersistenceStructureFlavor
                        || flavor == DataFlavor.stringFlavor;
            }
        };
    }

    private void exportDoneInTransferHandler( Transferable data, int action )
    {
        // Only a MOVE deletes rows. If the data was already fetched and the flag is set, the rows
        // selected at this moment are removed now. If nothing has been fetched yet, as with a cut
        // to the clipboard, the flag is armed so that the first later fetch (getTransferData or
        // addTo) removes the source rows.
        if ( action == TransferHandler.MOVE )
            if ( data instanceof DeleteAfterTransferTransferable )
            {
                DeleteAfterTransferTransferable t = ( DeleteAfterTransferTransferable ) data;
                if ( t.deleteAfterExport && t.hasExportedData )
                {
                    deleteModelRows( getSelectedModelRows() );
                    t.deleteAfterExport = false;
                }
                else if ( !t.hasExportedData )
                {
                    t.deleteAfterExport = true;
                }
            }
    }

    private boolean canImportInTransferHandler( DataFlavor[] flavors )
    {
        // Imports are refused when rows cannot be added. Only the internal selection flavor and
        // PersistenceStructures are accepted.
        if ( !canAddRows() )
            return false;
        for ( DataFlavor f : flavors )
        {
            if ( f == SEQUENCE_LIST_SELECTION_FLAVOR )
                return true;
            if ( f == ClcDataFlavors.PersistenceStructureFlavor )
                return true;
        }
        return false;
    }

    private boolean importDataInTransferHandler( Transferable t )
    {
        DataFlavor[] flavors = t.getTransferDataFlavors();
        try
        {
            // The first flavor this editor understands wins, in the order the transferable lists
            // them. This editor's own transferables list the selection flavor first, so transfers
            // between its tables go through addTo. A read failure gives false.
            for ( DataFlavor flavor : flavors )
                if ( flavor == SEQUENCE_LIST_SELECTION_FLAVOR )
                    return importSequenceListSelection( ( SequenceListSelection ) t.getTransferData( flavor ) );
                else if ( flavor == ClcDataFlavors.PersistenceStructureFlavor )
                    return importPersistenceStructures( ( PersistenceStructure[] ) t.getTransferData( flavor ) );
        }
        catch ( IOException e )
        {
            return false;
        }
        catch ( UnsupportedFlavorException e )
        {
            return false;
        }
        return false;
    }

    private boolean importSequenceListSelection( SequenceListSelection s )
    {
        // The selection adds its rows to this list, and it may also delete them from its source
        // list when the transfer is a move.
        return s.addTo( this, seqList );
    }

    private boolean importPersistenceStructures( final PersistenceStructure[] persistenceStructures )
    {
        // An empty array counts as a successful no-op. A null permission set, or a refused
        // permission, rejects the import.
        if ( persistenceStructures.length == 0 )
            return true;
        final Permissions permissions = seqList.getNecessaryPermissionsToAdd();
        if ( permissions == null )
            return false;
        if ( !PermissionToolsBasic.isAllowedIfWillNotify( seqList, permissions, this ) )
            return false;
        final List<Sequence> sequences = new ArrayList<Sequence>();
        for ( PersistenceStructure p : persistenceStructures )
        {
            ClcObject o = p.getObject();
            // Objects that are not sequences are skipped, and each sequence is added as a copy
            // made by createObject. If nothing remains, the import fails.
            if ( o instanceof Sequence )
                sequences.add( ( Sequence ) ( ( Sequence ) o ).createObject() );
        }
        if ( sequences.isEmpty() )
            return false;
        addUndoable( seqList, sequences, nf, manager );
        return true;
    }

    @Override
    protected void deleteModelRows( int[] rows )
    {
        boolean canDelete = canDeleteModelRows( rows );
        if ( !canDelete )
        {
            // When the refusal covers every row of the table, the user is told why. The message is
            // shown later on the event thread, so the current transfer or action can finish first.
            if ( getTableModel().getRowCount() == rows.length )
            {
                SwingUtilities.invokeLater( new Runnable() {
                    public void run()
                    {
                        ClcMessages.showInformation( getManager().getCurrentMainFrame(),
                                "Empty tables not allowed.", "Information" );
                    }
                } );
            }
            return;
        }

        Permissions permissions = seqList.getNecessaryPermissionsToRemove();
        int[] definitelyRows = rows;
        /* Filter rows according to usage and permissions */
        if ( 1 < seqList.getUsage()
                || permissions != Permissions.NO_PERMISSIONS
                        && !seqList.getPermissionControllers().isEmpty() )
        {
            List<Integer> al = new ArrayList<Integer>();
            IoList ioList = seqList.asIoListofBasicSequences();
            for ( int row : rows )
            {
                Sequence seq = ( Sequence ) UsageCache.getInstance().getCached(
                        ( ( BasicSequence ) ioList.get( row ) ).getId() );
                if ( seq == null
                        || seq.getUsage() == 0
                        && PermissionToolsUi.seekPermission( seqList, permissions, seq,
                                manager.getCurrentMainFrame() ) )
                {
                    al.add( row );
                }
            }
            // A new array is built only when some rows were filtered out; otherwise the caller's
            // array is reused.
            if ( al.size() < definitelyRows.length )
            {
                definitelyRows = new int[ al.size() ];
                for ( int i = 0; i < definitelyRows.length; i++ )
                {
                    definitelyRows[ i ] = al.get( i );
                }
            }
        }
        if ( definitelyRows.length == 0 )
            return;
        // The order must be ascending, because deleteNotUndoable merges runs of adjacent rows from
        // the top down.
        Arrays.sort( definitelyRows );

        // Above the threshold, the user must confirm a deletion that cannot be undone. If they
        // decline, nothing is deleted, but the paired-data check below still runs.
        if ( definitelyRows.length <= EditorThresholds.TOO_MANY_CHILDREN )
            deleteUndoable( seqList, definitelyRows, nf, manager );
        else if ( EditorThresholds.proceedWithNonUndoableOperation(
                getManager().getCurrentMainFrame(),
                "Deletion of more than " + nf.format( EditorThresholds.TOO_MANY_CHILDREN ) + " sequences",
                seqList ) )
        {
            deleteNotUndoable( seqList, definitelyRows, nf, getManager() );
        }
        /*
         * If this was an odd number, check if this was paired data. If so,
         * remove the information that this was paired data.
         */
        if ( 1 == ( seqList.size() % 2 ) )
            if ( PairedSequenceListTools.isPairedSequenceList( seqList ) )
                PairedSequenceListTools.removePairedSequenceList( seqList );
    }

    private static void addUndoable( SequenceList seqList, List<Sequence> sequenceToAdd, NumberFormat nf,
            WorkbenchManager manager )
    {
        if ( sequenceToAdd.isEmpty() )
            return;
        // History and additions share one undo block, so a single undo reverts both.
        seqList.startUndoAndEventBlock( "add sequences" );

        HistoryEntry he = new HistoryEntry(
                "Added " + StringTools.getCountString( sequenceToAdd.size(), "sequence", nf ), manager );
        addSequenceParameters( he, sequenceToAdd, nf );
        seqList.addHistory( he );

        seqList.addClcObjects( sequenceToAdd );
        seqList.endUndoAndEventBlock();
    }

    private static void deleteUndoable( SequenceList seqList, int[] definitelyRows, NumberFormat nf,
            WorkbenchManager manager )
    {
        if ( definitelyRows.length == 0 )
            return;
        Arrays.sort( definitelyRows );
        seqList.startUndoAndEventBlock( "remove sequences" );

        List<Sequence> removedSequences = new ArrayList<Sequence>( definitelyRows.length );
        // The sequences are collected before removeElmAt, because the indexes no longer point at
        // them once rows are removed. Their names go into the history entry.
        for ( int index : definitelyRows )
            removedSequences.add( seqList.getSequence( index ) );

        seqList.removeElmAt( definitelyRows );

        HistoryEntry he = new HistoryEntry( "Removed "
                + StringTools.getCountString( definitelyRows.length, "sequence", nf ), manager );
        addSequenceParameters( he, removedSequences, nf );
        seqList.addHistory( he );

        seqList.endUndoAndEventBlock();
    }

    private static void addSequenceParameters( HistoryEntry he, List<Sequence> sequences, NumberFormat nf )
    {
        // Up to HARD_HISTORY_LIMIT sequences, every name is listed; beyond that, only
        // SOFT_HISTORY_LIMIT are. For example, 25 sequences list all 25, while 45 list 20 names
        // followed by "(25 more)".
        int n2 = sequences.size() <= HARD_HISTORY_LIMIT ? sequences.size() : SOFT_HISTORY_LIMIT;
        for ( int i = 0; i < n2; i++ )
            he.addParameterEntry( "Sequence", sequences.get( i ).getName() );

        if ( n2 < sequences.size() )
            he.addParameterEntry( "(" + nf.format( sequences.size() - n2 ) + " more)" );
    }

    private static void deleteNotUndoable( SequenceList seqList, int[] definitelyRows, NumberFormat nf,
            WorkbenchManager manager )
    {
        // Sorted rows are walked from highest to lowest, and each run of adjacent indexes is
        // removed with one replace by an empty iterator. Working from the top keeps lower indexes
        // valid. For example, rows [2,3,4,8] first remove 8..8, then 2..4.
        seqList.startNoUndoBlock();
        Iterator<BasicSequence> sequencesToRemove = Collections.<BasicSequence> emptyList().iterator();
        IoList ioList = seqList.asIoListofBasicSequences();
        int begin = -1;
        int end = -1;
        for ( int i = definitelyRows.length - 1 ; 0 <= i; i-- )
        {
            if ( end == -1 )
            {
                begin = definitelyRows[ i ];
                end = definitelyRows[ i ];
            }
            else if ( definitelyRows[ i ] == begin - 1 )
            {
                begin = definitelyRows[ i ];
            }
            else
            {
                // current selection does not start one below,
                //
                // the new selection instead starts at definitelyRows[ i ] and
                // ends at definitelyRows[ i ];
                //
                // there is already selected block from begin to
                // end
                ioList.replace( begin, end + 1, 0, sequencesToRemove, null );
                begin = definitelyRows[ i ];
                end = definitelyRows[ i ];
            }
        }
        // begin is still -1 only when there were no rows. Otherwise this flushes the last run
        // collected by the loop.
        if ( 0 <= begin )
        {
            ioList.replace( begin, end + 1, 0, sequencesToRemove, null );
        }

        seqList.addHistory( new HistoryEntry( "Removed "
                + StringTools.getCountString( definitelyRows.length, "sequence", nf ), manager ) );
        // Without undo support, the dirty flag and the permuted event must be set by hand so that
        // views refresh.
        seqList.setDirty( true );
        seqList.fireEvent( new SequenceListPermutedEvent( seqList ) );
        seqList.endNoUndoBlock();
    }

  

    private ListSelectionListener tableRowsSelectionListener;

    @Override
    protected void cleanupInner()
    {
        // The listener was added in createButtonPanel, and removing it stops the old table from
        // updating the button.
        super.cleanupInner();
        if ( table != null )
            table.getSelectionModel().removeListSelectionListener( tableRowsSelectionListener );
    }

    /**
     * A snapshot of a source list and its sorted row indexes, passed through the local flavor. The
     * transferable field is transient, so it does not survive serialization. invalidated is set
     * once the rows have been moved out, so the stale indexes are not used again.
     */
    public static final class SequenceListSelection implements Serializable
    {
        private static final long serialVersionUID = -7963390310445334110L;
        public final SequenceList sequenceList;
        public final int[] selection;
        public final transient DeleteAfterTransferTransferable transferable;
        public boolean invalidated;

        public SequenceListSelection( DeleteAfterTransferTransferable transferable, SequenceList sequenceList,
                int[] selection )
        {
            this.sequenceList = sequenceList;
            // The indexes are cloned so that later changes to the caller's array do not reach this
            // snapshot. They are sorted because the delete helpers walk them in ascending order.
            this.selection = selection.clone();
            Arrays.sort( this.selection );
            this.transferable = transferable;
        }

        public boolean addTo( SequenceListTableEditor re, SequenceList targetSequenceList )
        {

            // An empty selection succeeds without doing anything. A selection whose rows were
            // already moved away is refused.
            if ( selection.length == 0 )
                return true;
            if ( invalidated )
                return false;
            if ( !PermissionToolsBasic.isAllowedIfWillNotify( sequenceList,
                    Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, this ) )
                return false;
            // The move flag is read before adding, because adding can trigger no export and would
            // not change it.
            boolean delete = transferable.deleteAfterExport;
            if ( selection.length <= EditorThresholds.TOO_MANY_CHILDREN )
            {
                // createPersistenceStructures builds a Sequence[] at runtime, which is why this
                // array cast succeeds. Its size limit cannot trigger here, since this branch
                // already checked the length.
                addUndoable( targetSequenceList,
                        Arrays.asList( ( Sequence[] ) createPersistenceStructures( re.getManager() ) ),
                        re.nf, re.getManager() );
                if ( delete )
                {
                    // The selection is invalidated before the deletion, so the shifted indexes
                    // cannot be used again. Clearing the flag keeps exportDone from deleting a
                    // second time.
                    invalidated = true;
                    deleteUndoable( sequenceList, selection, re.nf, re.getManager() );
                    transferable.deleteAfterExport = false;
                }
                return true;
            }
            else if ( EditorThresholds
                    .proceedWithNonUndoableOperation( re.getManager().getCurrentMainFrame(),
                            ( delete ? "Moving" : "Adding" ) + " more than "
                                    + re.nf.format( EditorThresholds.TOO_MANY_CHILDREN ) + " sequences",
                            sequenceList, delete, targetSequenceList, true ) )
            {
                // The large path adds rows in bulk through an appender, with no undo. For that
                // reason it sets the history, the dirty flag and the event by hand, as
                // deleteNotUndoable does.
                targetSequenceList.startNoUndoBlock();
                SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
                SequenceListAppender appender = FactoryManager.getInstance().getSequenceListFactory()
                        .createAppender( targetSequenceList );
                IoList ioList = sequenceList.asIoListofBasicSequences();
                for ( int index : selection )
                    appender.addSequence( sequenceFactory.createBasicSequence( ( BasicSequence ) ioList.get( index ) ) );
                appender.flush();
                targetSequenceList.addHistory( new HistoryEntry( "Added "
                        + StringTools.getCountString( selection.length, "sequence", re.nf ), re.getManager() ) );
                targetSequenceList.setDirty( true );
                targetSequenceList.fireEvent( new SequenceListPermutedEvent( targetSequenceList ) );
                targetSequenceList.endNoUndoBlock();
                if ( delete )
                {
                    invalidated = true;
                    deleteNotUndoable( sequenceList, selection, re.nf, re.getManager() );
                    transferable.deleteAfterExport = false;
                }
                return true;
            }
            return false;
        }

        public PersistenceStructure[] createPersistenceStructures( WorkbenchManager manager )
        {
            // Returns null when the rows were moved away, or, after a warning, when there are too
            // many. Each copy gets a history entry that refers back to the source list.
            if ( invalidated )
                return null;
            if ( EditorThresholds.TOO_MANY_CHILDREN < selection.length )
            {
                ClcMessages.showWarning(
                        manager.getCurrentMainFrame(), "Cannot extract more than " + NumberFormat.getIntegerInstance()
                                .format( EditorThresholds.TOO_MANY_CHILDREN ) + " individual sequences." +
                                "\n\nPlease consider creating a new sequence list instead.", "Too many sequences" );
                return null;
            }
            Sequence[] out = new Sequence[ selection.length ];
            for ( int i = 0; i < selection.length; i++ )
            {
                int index = selection[ i ];
                Sequence r = ( Sequence ) sequenceList.getSequence( index ).createObject();
                r.startNoUndoBlock();
                r.setDirty( true );
                HistoryEntry he = new HistoryEntry( "Extracted from " + sequenceList.getName(), manager );
                he.addReferredObject( sequenceList );
                r.addHistory( he );
                r.endNoUndoBlock();
                out[ i ] = r;
            }
            return out;
        }
    }
}
