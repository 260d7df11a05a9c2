/*
 * Shows a sequence list as a table, with a button below it that creates a new list from the
 * selected rows, and moves or copies rows by drag-and-drop or the clipboard. Exported rows are
 * wrapped in a SequenceListSelection. It is offered as the selection object itself, as extracted
 * sequences in persistence structures, or as tab-separated text. For moves, the deleteAfterExport
 * and hasExportedData flags on the transferable are shared by getTransferData, exportDone and
 * SequenceListSelection.addTo, and they decide which of these deletes the source rows. Imports add
 * sequences with undo history, or above EditorThresholds.TOO_MANY_CHILDREN without undo once the
 * user confirms.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.EditorUtils;
import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceListEditorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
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
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

public class SequenceListTableEditor extends GeneralTableEditor {

	private static final Logger LOGGER= ClcLogger.getLogger(ClcLogger.UserInterface,"SequenceListTableEditor");
	/**
	 * A local object reference flavor passes the selection object itself within the JVM; flavors
	 * are compared with ==, so only this exact instance matches.
	 */
	private static final DataFlavor SEQUENCE_LIST_SELECTION_FLAVOR=
		new DataFlavor("application/x-java-jvm-local-objectref; class="+SequenceListSelection.class.getName(),"Sequence List Selection");

	private SequenceList seqList;
	private ListSelectionListener tableRowsSelectionListener;
	private JButton createSeqListButton;
	/**
	 * Shared format used for the sequence counts written into history entries and messages.
	 */
	private final NumberFormat nf=SequenceListEditorTools.NF;

	@Override
	public String getClassKey(){
		return "com.zalvevio.api.clc.plugins.editors.table.SequenceListTableEditor";
	}

	@Override
	public boolean canEdit(Class<?>[] types){
		// Only a single model type is accepted, and it must be a SequenceList or a subtype.
		if(types!=null && types.length==1)
			return SequenceList.class.isAssignableFrom(types[0]);
		return false;
	}

	@Override
	public void initEditorInstance(WorkbenchManager manager,ClcObject[] models,Workspace ws){
		super.initEditorInstance(manager, models, ws);
		// The cast relies on canEdit having accepted exactly one SequenceList model.
		this.seqList=(SequenceList)models[0];
	}

	@Override
	protected JComponent createModelView(){
		JPanel topPanel=new JPanel(new BorderLayout());
		JComponent tablePanel=super.createModelView();
		topPanel.add("Center",tablePanel);
		JPanel buttons=createButtonPanel();
		topPanel.add("South",buttons);
		return topPanel;
	}

	private JPanel createButtonPanel(){
		JPanel panel=new JPanel();
		int row=0;
		int col=0;
		createSeqListButton=new JButton("Create New Sequence List");
		createSeqListButton.setToolTipText("Creates and opens a new sequence list consisting of those sequences currently selected in the table.");
		// Starts disabled; the selection listener below enables it once a row is selected.
		createSeqListButton.setEnabled(false);
		createSeqListButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Row indices are captured when the button is clicked, before the busy window runs
				// the action.
				int[] rows=getSelectedModelRows();
				final CreateSequenceListAction seqListAction=new CreateSequenceListAction(seqList, rows);
				BusyWindow.showBusyMessage("Creating sequence list...", manager.getCurrentMainFrame(), new Runnable() {
					@Override
					public void run() {
						try{
							// init must run before execute; any exception is only logged, so the
							// user sees no error.
							seqListAction.init(manager);
							seqListAction.execute(null);
						}catch (Exception ex) {
							LOGGER.error("",ex);
						}
					}
				});

			}

		});
		panel.add(createSeqListButton,new GridBagConstraints(col,row,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.WEST,new Insets(15,5,15,5),0,0));

		tableRowsSelectionListener=new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent event){
				// Intermediate events fired while the user drags out a selection are ignored.
				if(!event.getValueIsAdjusting()){
					if(table.getSelectedRow()!=-1){
						createSeqListButton.setEnabled(true);
					}
					else{
						createSeqListButton.setEnabled(false);
					}
				}
			}
		};
		table.getSelectionModel().addListSelectionListener(tableRowsSelectionListener);
		return panel;
	}

	@Override
	protected TransferHandler getTransferHandler(){
		return new TransferHandler(){
			// True from createTransferable until exportDone, so a drag that starts in this table
			// cannot be dropped back onto it.
			private boolean isSource = false;

			private static final long serialVersionUID=-931019886742304971L;

			public boolean canImport(JComponent comp,DataFlavor[] transferFlavors){
				if(isSource){
					return false;
				}
				return canImportInTransferHandler(transferFlavors);
			}

			protected Transferable createTransferable(JComponent c){
				isSource = true;
				return createTransferableInTransferHandler();
			}

			protected void exportDone(JComponent source,Transferable data,int action){
				isSource = false;
				exportDoneInTransferHandler(data, action);
			}

			public int getSourceActions(JComponent c){
				return getSourceActionsInTransferHandler();
			}

			public boolean importData(JComponent comp,Transferable t){
				return importDataInTransferHandler(t);
			}
		};
	}

	private int getSourceActionsInTransferHandler() {
		// Rows that cannot be cut may still be copied, so the move action is left out.
		if(!canCutModelRows(getSelectedModelRows())){
			return TransferHandler.COPY;
		}
		return TransferHandler.COPY_OR_MOVE;
	}

	private Transferable createTransferableInTransferHandler(){
		Transferable trans=
			new DeleteAfterTransferTransferable(){

				// Built once with the transferable, so it holds a sorted snapshot of the rows
				// selected when the drag or copy began.
				final SequenceListSelection selection = new SequenceListSelection(this, seqList, getSelectedModelRows());

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,IOException{
					if(flavor == SEQUENCE_LIST_SELECTION_FLAVOR){
						return selection;
					}else if(flavor==ClcDataFlavors.PersistenceStructureFlavor){
						// May be null when the selection is invalidated or has more rows than the
						// threshold.
						final PersistenceStructure[] result=selection.createPersistenceStructures(getManager());
						// Set by exportDone when a MOVE finished before anything read the data;
						// the rows are then deleted here, right after extraction, and the
						// selection is invalidated so a later addTo refuses it.
						if(deleteAfterExport){
							deleteModelRows(selection.selection);
							selection.invalidated = true;
							deleteAfterExport=false;
						}
						// Tells exportDone that the data has been read, so it deletes the rows
						// itself on MOVE.
						hasExportedData=true;
						return result;
					}else if(flavor==DataFlavor.stringFlavor){
						return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
					}else{
						throw new UnsupportedFlavorException(flavor);
					}
				}

				public DataFlavor[] getTransferDataFlavors(){
					return new DataFlavor[]{SEQUENCE_LIST_SELECTION_FLAVOR,ClcDataFlavors.PersistenceStructureFlavor,DataFlavor.stringFlavor};
				}

				public boolean isDataFlavorSupported(DataFlavor flavor){
					return SEQUENCE_LIST_SELECTION_FLAVOR==flavor||ClcDataFlavors.PersistenceStructureFlavor ==flavor || DataFlavor.stringFlavor== flavor;
				}
			};
		return trans;
	}

	private void exportDoneInTransferHandler(Transferable data,int action){
		// Copies never delete. On MOVE, if the data has already been read, the rows selected now
		// are deleted here. If not, the flag is set so that whoever reads the data later does the
		// deletion.
		if(action==TransferHandler.MOVE){
			if(data instanceof DeleteAfterTransferTransferable){
				DeleteAfterTransferTransferable deleteTrans = (DeleteAfterTransferTransferable)data;
				if(deleteTrans.deleteAfterExport && deleteTrans.hasExportedData){
					deleteModelRows(getSelectedModelRows());
					deleteTrans.deleteAfterExport=false;
				}else if(!deleteTrans.hasExportedData){
					deleteTrans.deleteAfterExport=true;
				}
			}
		}
	}

	private boolean canImportInTransferHandler(final DataFlavor[] transferFlavors){
		if(!canAddRows()){
			return false;
		}
		// Accepts as soon as either the selection flavor or the persistence structure flavor is
		// offered; a text-only transfer is refused.
		for(DataFlavor flavor:transferFlavors){
			if(flavor==SEQUENCE_LIST_SELECTION_FLAVOR){
				return true;
			}
			if(flavor == ClcDataFlavors.PersistenceStructureFlavor){
				return true;
			}
		}
		return false;
	}

	private boolean importDataInTransferHandler(Transferable transferable){
		final DataFlavor[] flavors=transferable.getTransferDataFlavors();
		try{
			// Flavors are tried in the transferable's own order, and this editor's transferables
			// list the selection flavor first, so transfers between its tables take the selection
			// path; read failures return false.
			for(DataFlavor flavor:flavors){
				if(flavor==SEQUENCE_LIST_SELECTION_FLAVOR){
					return importSequenceListSelection((SequenceListSelection)transferable.getTransferData(flavor));
				}
				if(flavor == ClcDataFlavors.PersistenceStructureFlavor){
					return importPersistenceStructures((PersistenceStructure[]) transferable.getTransferData(flavor));
				}
			}
		}catch(IOException e){
			return false;
		}catch(UnsupportedFlavorException e){
			return false;
		}
		return false;
	}

	private boolean importSequenceListSelection(SequenceListSelection selection){
		return selection.addTo(this, seqList);
	}

	private boolean importPersistenceStructures(final PersistenceStructure[] structures){
		// An empty transfer counts as a successful import with nothing to add.
		if (structures.length==0) {
			return true;
		}
		Permissions permissions= seqList.getNecessaryPermissionsToAdd();
		// A list that reports no add permissions is treated as not accepting additions.
		if(permissions==null){
			return false;
		}
		if (!PermissionToolsBasic.isAllowedIfWillNotify(seqList,permissions,this)) {
			return false;
		}
		List<Sequence> sequences=new ArrayList<Sequence>();
		for (PersistenceStructure structure:structures) {
			final Object object=structure.getObject();
			if(object instanceof Sequence){
				// Objects that are not sequences are skipped; if none remain, the import fails
				// below.
				sequences.add((Sequence)((Sequence)object).createObject());
			}
		}
		if(sequences.isEmpty()){
			return false;
		}
		SequenceListTableEditor.addUndoable(seqList, sequences, nf,manager);
		return true;
	}

	@Override
	protected void deleteModelRows(int[] rows){
		if(!canDeleteModelRows(rows)){
			// A refused deletion only gets a message when it would remove every row; the message
			// is posted later on the event thread, and other refusals return silently.
			if(getTableModel().getRowCount() == rows.length){
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ClcMessages.showInformation(getManager().getCurrentMainFrame(), "Empty tables not allowed.", "Information");						
					}
				});				
			}
			return;
		}
		SequenceListEditorTools.deleteSequences(seqList, rows, getManager());
	}

	/**
	 * One undo-and-event block holds the history entry and the added sequences, so a single undo
	 * removes both; an empty list opens no block.
	 */
	private static void addUndoable(SequenceList seqList,List<Sequence> sequences,NumberFormat nf,WorkbenchManager manager){
		if(sequences.isEmpty()){
			return;
		}
		seqList.startUndoAndEventBlock("add sequences");
		final HistoryEntry entry=new HistoryEntry("Added "+StringTools.getCountString(sequences.size(),"sequence",nf),manager);
		SequenceListEditorTools.addSequenceParameters(entry,sequences,nf);
		seqList.addHistory(entry);
		seqList.addClcObjects(sequences);
		seqList.endUndoAndEventBlock();
	}

	/**
	 * Appends copies of the rows sourceRows names, in that order, through an appender that must be
	 * flushed before the history entry is added; nothing can be undone.
	 */
	static void addNotUndoable(SequenceList sourceList,SequenceList targetList,int[] sourceRows,NumberFormat nf, ApplicationContext applicationContext){
		targetList.startNoUndoBlock();
		final int oldSize=targetList.size();
		SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
		SequenceListAppender appender = FactoryManager.getInstance().getSequenceListFactory().createAppender(targetList);
		IoList<BasicSequence> source=sourceList.asIoListofBasicSequences();
		for(int element : sourceRows) {
			appender.addSequence(sequenceFactory.createBasicSequence(source.get(element)));
		}
		appender.flush();
		final String historyDescription="Added "+StringTools.getCountString(sourceRows.length,"sequence",nf);
		final HistoryEntry entry=new HistoryEntry(historyDescription, applicationContext);
		targetList.addHistory(entry);
		targetList.setDirty(true);

		// Existing rows keep their positions; the appended rows follow them
		final int[] newIds = new int[oldSize];
		for(int i = 0 ; i < oldSize ; i++){
			newIds[i] = i;
		}

		// For example, with oldSize 2 and three rows appended, newIds is {0, 1} and the
		// permutation is built over 5 rows.
		final Permutation p = PermutationTools.getPermutation(newIds, targetList.size());
		// Listeners are notified inside the no-undo block, before it is closed.
		targetList.fireEvent(new SequenceListPermutedEvent(targetList, p));
		targetList.endNoUndoBlock();
	}

	@Override
	protected void cleanupInner(){
		super.cleanupInner();
		// The table may be null if the view was never created, so no listener was added.
		if(table!=null){
			table.getSelectionModel().removeListSelectionListener(tableRowsSelectionListener);
		}
	}

	/**
	 * Pairs a source list with sorted row indices. It holds the transferable as a transient field
	 * so addTo can read and clear its move flag; invalidated turns true once those rows have been
	 * deleted.
	 */
	public static final class SequenceListSelection implements Serializable{

		private static final long serialVersionUID=-7963390310445334110L;

		public final SequenceList sequenceList;
		public final int[] selection;

		public final transient DeleteAfterTransferTransferable transferable;
		public boolean invalidated;

		public SequenceListSelection(DeleteAfterTransferTransferable transferable,SequenceList sequenceList, int[] selection){
			this.sequenceList=sequenceList;
			this.selection=selection.clone();
			// A sorted copy, so {4, 1, 3} from the caller becomes {1, 3, 4} here and the caller's
			// array is left as it was.
			Arrays.sort(this.selection);
			this.transferable = transferable;
		}

		public boolean addTo(SequenceListTableEditor editor,SequenceList target){
			if(selection.length==0){
				return true;
			}
			// A selection whose rows have already been moved away, or a failed permission check,
			// refuses the add.
			if(invalidated || !PermissionToolsBasic.isAllowedIfWillNotify(this.sequenceList, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, this)){
				return false;
			}
			// Read before adding, since it decides whether the source rows are deleted afterwards.
			final boolean move = transferable.deleteAfterExport;
			// At or under the threshold the add can be undone; above it the user must confirm a
			// non-undoable operation.
			if(selection.length<=EditorThresholds.TOO_MANY_CHILDREN){
				// Here the result is never null: the selection is not invalidated and is within
				// the threshold, and the array is a Sequence[].
				SequenceListTableEditor.addUndoable(target, Arrays.asList((Sequence[])createPersistenceStructures(editor.getManager())), editor.nf,editor.getManager());
				if(move){
					// Marked invalid before deleting, since the stored indices stop naming the
					// same sequences once rows are removed.
					invalidated=true;
					SequenceListEditorTools.deleteUndoable(sequenceList, selection, editor.nf,editor.getManager());
					transferable.deleteAfterExport=false;
				}
				return true;
			}
			// If the user declines the non-undoable operation, nothing is added and false is
			// returned.
			if(EditorUtils.proceedWithNonUndoableOperation(editor.getManager().getCurrentMainFrame(), (move?"Moving":"Adding")+" more than "+editor.nf.format(EditorThresholds.TOO_MANY_CHILDREN)+" sequences", sequenceList, move, target, true)){
				SequenceListTableEditor.addNotUndoable(sequenceList, target, selection, editor.nf,editor.getManager());
				if(move){
					invalidated=true;
					SequenceListEditorTools.deleteNotUndoable(sequenceList, selection, editor.nf,editor.getManager());
					transferable.deleteAfterExport=false;
				}
				return true;
			}
			return false;
		}



		public PersistenceStructure[] createPersistenceStructures(WorkbenchManager manager){
			// Once the source rows have been removed, the indices are stale, so nothing is
			// extracted.
			if(invalidated){
				return null;
			}
			// Too many rows produces a warning and null instead of individual sequences.
			if(EditorThresholds.TOO_MANY_CHILDREN<selection.length){
				ClcMessages.showWarning(manager.getCurrentMainFrame(),
						"Cannot extract more than "+(NumberFormat.getIntegerInstance().format(EditorThresholds.TOO_MANY_CHILDREN))+" individual sequences.\n\nPlease consider creating a new sequence list instead."
						,"Too many sequences");
				return null;
			}
			final Sequence[] sequences = new Sequence[selection.length];
			for(int i=0; i<selection.length; i++){
				final int row = selection[i];
				final Sequence sequence = (Sequence)sequenceList.getSequence(row).createObject();
				// The dirty flag and the history entry, which refers back to the source list, are
				// set without recording undo steps.
				sequence.startNoUndoBlock();
				sequence.setDirty(true);
				final HistoryEntry historyEntry=new HistoryEntry("Extracted from "+sequenceList.getName(),manager);
				historyEntry.addReferredObject(sequenceList);
				sequence.addHistory(historyEntry);
	           sequence.endNoUndoBlock();
	           sequences[i]=sequence;
			}
			return sequences;
		}
	}
}
