/*
 * Shows the children of one project folder as rows of a Swing table: fixed columns for type, name,
 * history, size and sequence details, followed by columns delegated to a separate
 * custom-attributes table model. A persistence listener on the folder container either rebuilds
 * the whole model through updateModel or inserts and removes single rows. updateModel gathers the
 * children under a busy dialog, then rebuilds the row list on the event thread. While a rebuild
 * runs, the isUpdating flag is set and incremental changes wait in updateQueue, which setUpdating
 * runs when the flag clears. Subclasses can add their own per-refresh data, row notifications and
 * updating notifications through the empty protected hooks.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;
import com.zalvevio.api.clc.util.tabular.EditDataListener;
import com.zalvevio.api.clc.util.tabular.EditTextField;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.clc.util.tabular.custattr.CustomAttributesUpdateListener;
import com.zalvevio.api.clc.util.tabular.sequencelist.SequenceTableActions;
import com.zalvevio.api.clc.util.tabular.sequencelist.SequenceUpdateListener;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

class FolderTableModel extends RepaintableTableModel
{

	/**
	 * Logger for failures of the asynchronous refresh, whose exceptions are not shown to the user.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FolderTableModel");

	private static final long serialVersionUID = 1;

	/**
	 * Upper bound on the symbols shown in the "First 50 symbols" column.
	 */
	private static final int SYMBOL_COUNT = 50;

	/**
	 * Preferred column widths in header order. The field is static, so every instance shares it
	 * and each call to initModel replaces it.
	 */
	private static Integer[] sizes;
	protected String[] headers;
	protected Class<?>[] headerTypes;

	/**
	 * Folder whose container is listed and observed. It is also used as the undo object for the
	 * edit actions.
	 */
	private FolderObject folderObject = null;
	private transient PersistenceListener containerListener;
	private boolean isUpdating = false;
	/**
	 * Row indices last passed to rowsSelected. The selection helpers read it, so rowsSelected must
	 * have been called before they are used.
	 */
	private int[] selectedRows;

	/**
	 * One entry per visible row, in display order. It is rebuilt by updateModel and changed by
	 * insertRow and removeRow.
	 */
	private final transient ArrayList<TableRow> tableData = new ArrayList<TableRow>();
	private RepaintableTableModel customAttributesTableModel;
	private final transient WorkbenchManager manager;
	private final transient FolderEditor folderEditor;
	/**
	 * Work postponed by doWhenUpdated while a refresh is running. setUpdating runs it and empties
	 * it.
	 */
	private final transient List<Runnable> updateQueue = new ArrayList<Runnable>();
	/**
	 * Custom attributes seen at the last initModel. customAttributesHasChanged compares the model
	 * against this array to decide whether the columns must be rebuilt.
	 */
	private transient CustomAttribute[] customAttributes;
	private transient final FolderListener updatedValueListener = new FolderListener();
	/**
	 * Snapshot of the folder children. The custom-attributes model reads it through the live list
	 * built in initModel.
	 */
	private List<PersistenceStructure> folderContents;;

	/**
	 * The listener is registered first, initModel then builds the headers and custom-attribute
	 * model, and updateModel fills the rows. updateModel needs customAttributesTableModel, so
	 * initModel must come before it.
	 */
	public FolderTableModel(WorkbenchManager manager, FolderObject folderObject, FolderEditor folderEditor)
	{
		this.manager = manager;
		this.folderObject = folderObject;
		this.folderEditor = folderEditor;
		createListeners();
		initModel();
		updateModel();
	}

	private void initModel()
	{

		List<String> hList = new ArrayList<String>();
		hList.add("Type");
		hList.add("Name");
		hList.add("Modified");
		hList.add("Modified by");
		hList.add("Description");
		hList.add("Size");
		hList.add("First 50 symbols");
		hList.add("Latin name");
		hList.add("Taxonomy");
		hList.add("Common name");
		hList.add("Linear");

		List<Integer> sList = new ArrayList<Integer>();
		sList.add(15000); // TYPE
		sList.add(50000); // NAME
		sList.add(30000); // Modified
		sList.add(30000); // Modified by
		sList.add(100000); // DESCRIPTION
		sList.add(30000); // Size
		sList.add(50000); // FIRST SYMBOLS
		sList.add(50000); // LATIN NAME
		sList.add(50000); // TAXONOMY
		sList.add(15000); // COMMON NAME

		List<Class<?>> hTypeList = new ArrayList<Class<?>>();
		hTypeList.add(Icon.class); // TYPE
		hTypeList.add(String.class); // NAME
		hTypeList.add(java.util.Date.class); // Modified
		hTypeList.add(String.class); // Modified by
		hTypeList.add(String.class); // DESCRIPTION
		hTypeList.add(Integer.class); // Size
		hTypeList.add(String.class); // FIRST SYMBOLS
		hTypeList.add(String.class); // LATIN NAME
		hTypeList.add(String.class); // TAXONOMY
		hTypeList.add(String.class); // COMMON NAME
		hTypeList.add(String.class); // Linear

		// A view that reads the folderContents field on every call, so when refreshFolderContents
		// assigns a new list, the custom-attributes model sees it without being rebuilt.
		List<PersistenceStructure> persistenceStructures = new AbstractList<PersistenceStructure>()
		{
			@Override
			public PersistenceStructure get(int index)
			{
				return folderContents.get(index);
			}

			@Override
			public int size()
			{
				return folderContents.size();
			}
		};
		// Empty default, so if reading the attributes fails the table simply has no
		// custom-attribute columns.
		customAttributes = new CustomAttribute[0];
		try
		{
			customAttributes = folderObject.getPersistenceModel().getAllAttributes();
		}
		catch (PersistenceException e)
		{
			ClcMessages.showError(manager.getCurrentMainFrame(), "Error", e.getMessage(), e, BugSubmission.CLC_URL);
		}
		// Edits made through the custom-attribute columns report back to updatedValueListener,
		// which triggers a full refresh.
		customAttributesTableModel = TabularTools.getCustomAttributesTableModel(customAttributes, persistenceStructures, folderObject, updatedValueListener.asCustomAttributesUpdateListener());

		headers = hList.toArray(new String[0]);
		sizes = sList.toArray(new Integer[0]);
		headerTypes = hTypeList.toArray(new Class[0]);
		// Takes a fresh snapshot of the children so the view created above has data to serve.
		refreshFolderContents();
	}

	private void refreshFolderContents()
	{
		// Copies the container listing into a list. On failure the user sees an error and the list
		// becomes empty, so later size and get calls on the view do not hit a stale or absent
		// list.
		try
		{
			folderContents = IteratorTools.getList(folderObject.getPersistenceContainer().list());
		}
		catch (PersistenceException e)
		{
			ClcMessages.showError(manager.getCurrentMainFrame(), "Error", e.getMessage(), e, BugSubmission.CLC_URL);
			folderContents = new ArrayList<PersistenceStructure>();
		}
	}

	/**
	 * Linear search that matches rows by structure id rather than by object identity, so a
	 * different instance of the same stored item is still found. Returns -1 when no row matches.
	 */
	private int getRowIndex(PersistenceStructure struct)
	{
		for (int index = 0; index < tableData.size(); index++)
		{
			if (struct.getId().equals(tableData.get(index).getPStructure().getId()))
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * A cached row of values for the fixed columns, filled once when the row is created. The
	 * values are not read again when getValueAt is called.
	 */
	private final class TableRow
	{
		/**
		 * Sized from headers, so the headers must be set before any row is built. Each slot holds
		 * the value for the header with the same index.
		 */
		private final Object[] rowData = new Object[headers.length];
		private final PersistenceStructure struct;

		public Object getRowValue(int column)
		{
			return rowData[column];
		}

		public PersistenceStructure getPStructure()
		{
			return struct;
		}

		public TableRow(PersistenceStructure ps)
		{
			this.struct = ps;
			update();
		}

		/**
		 * Fills the fixed columns in header order, moving colIndex forward one step per column.
		 * For RecycleBinTableModel instances nothing is filled, so every fixed cell stays null. A
		 * column that does not apply to the row's type, or whose lookup throws, is left as null
		 * rather than failing the row.
		 */
		private void update()
		{

			if (!(FolderTableModel.this instanceof RecycleBinTableModel))
			{
				int colIndex = 0;
				// TYPE
				try
				{
					// The icon is wrapped so that, as text, the cell reads as the object's type
					// name. If the object is null the text is empty.
					rowData[colIndex] = new IconWithToString(struct.getIcon(), (struct.getObject() == null ? "" : struct.getObject().getTypeName()));
				}
				catch (PersistenceExceptionUnchecked e)
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// NAME
				rowData[colIndex] = struct.getName();
				colIndex++;

				// Modified
				if (struct instanceof PersistenceElement)
				{
					// Only elements carry a history. For other structures the Modified and
					// Modified by cells stay null.
					try
					{
						java.util.Date lastModified = struct.getObject().getHistory().getLastModified();
						rowData[colIndex] = lastModified;
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// Modified by
				if (struct instanceof PersistenceElement)
				{
					try
					{
						String lastModifiedBy = struct.getObject().getHistory().getLastModifiedBy();
						rowData[colIndex] = lastModifiedBy;
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// DESCRIPTION

				if (struct instanceof PersistenceElement)
				{
					String desc = ((PersistenceElement) struct).getDescription();
					if (desc != null)
					{
						// Description text is passed through StringTools.replaceBackSlashNs before
						// being stored for display.
						desc = StringTools.replaceBackSlashNs(desc);
					}
					rowData[colIndex] = desc;
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// Size
				if (FolderObject.class.isAssignableFrom(struct.getType()))
				{
					// For a folder, the size is the number of its direct children, counted by
					// walking the listing. Any exception, not only the persistence one, leaves the
					// cell null.
					FolderObject fo = (FolderObject) (struct.getObject());
					int len = 0;
					try
					{
						Iterator<PersistenceStructure> list = fo.getPersistenceContainer().list();
						while (list.hasNext())
						{
							len++;
							list.next();
						}
						rowData[colIndex] = len;
					}
					catch (Exception e)
					{
						rowData[colIndex] = null;
					}
				}
				else if (Sequence.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((Sequence) (struct.getObject())).getLength();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else if (SequenceList.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((SequenceList) (struct.getObject())).size();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else if (SequenceCluster.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						SequenceCluster sc = ((SequenceCluster) (struct.getObject()));
						// A cluster reports its consensus length when it has a consensus.
						// Otherwise it falls back to the main sequence length.
						rowData[colIndex] = (sc.getConsensus() == null ? sc.getMainSequenceLength() : (sc.getConsensus().getSequence()).getLength());
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else if (SequenceClusterList.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((SequenceClusterList) (struct.getObject())).size();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else if (Alignment.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((Alignment) (struct.getObject())).getLength();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// FIRST SYMBOLS
				if (Sequence.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						Sequence seq = (Sequence) (struct.getObject());
						// Takes the shorter of the sequence length and SYMBOL_COUNT. A 30-symbol
						// sequence shows all 30 symbols, and a 120-symbol one shows symbols 0 to
						// 49.
						int length = seq.getLength() < SYMBOL_COUNT ? seq.getLength() : SYMBOL_COUNT;
						rowData[colIndex] = AlphabetTools.convertToString(seq.getSymbols(0, length), seq.getAlphabet());
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// LATIN NAME
				if (Sequence.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((Sequence) (struct.getObject())).getLatinName();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// TAXONOMY
				if (Sequence.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((Sequence) (struct.getObject())).getTaxonomy();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// Common name column.
				if (Sequence.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						rowData[colIndex] = ((Sequence) (struct.getObject())).getCommonName();
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;

				// The boolean is stored as display text, "Linear" or "Circular".
				if (Sequence.class.isAssignableFrom(struct.getType()))
				{
					try
					{
						boolean linear = ((Sequence) (struct.getObject())).isLinear();
						rowData[colIndex] = linear ? "Linear" : "Circular";
					}
					catch (PersistenceExceptionUnchecked e)
					{
						rowData[colIndex] = null;
					}
				}
				else
				{
					rowData[colIndex] = null;
				}
				colIndex++;
			}
		}
	}

	/**
	 * Returns true when the model's attributes differ from the cached array in count or in class
	 * key at any position. This means the same keys in a different order also count as a change.
	 * When the read fails, the error goes to the registered handler and no change is reported.
	 */
	private boolean customAttributesHasChanged()
	{
		PersistenceModel persistenceModel = folderObject.getPersistenceModel();
		try
		{
			CustomAttribute[] tmpAtt = persistenceModel.getAllAttributes();
			if (tmpAtt.length != customAttributes.length)
			{
				return true;
			}
			else
			{
				for (int i = 0; i < tmpAtt.length; i++)
				{
					if (!tmpAtt[i].getClassKey().equals(customAttributes[i].getClassKey()))
					{
						return true;
					}
				}
				return false;
			}
		}
		catch (PersistenceException e)
		{
			manager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
			return false;
		}
	}

	/**
	 * A call made while a refresh is running returns at once without queuing anything. The flag is
	 * set before the asynchronous list call and cleared either at the end of the event-thread
	 * rebuild or, on failure, through invokeLater, so a later call can start.
	 */
	public final void updateModel()
	{
		if (isUpdating)
		{
			return;
		}
		setUpdating(true);
		// New or reordered attributes need new headers and a new custom-attribute model before any
		// rows are built against them.
		if (customAttributesHasChanged())
		{
			initModel();
		}
		folderObject.getPersistenceContainer().list(new IteratorResultHandler()
		{

			@Override
			protected void handleResult(final java.util.Iterator<PersistenceStructure> res)
			{
				try
				{
					// Rows are replaced on the event thread. invokeAndWait blocks the result
					// handler until the table has been rebuilt.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							// Filled inside the busy-dialog task and read right after the dialog
							// call returns. The rebuild below therefore relies on that call having
							// run the task to completion.
							final List<PersistenceStructure> newPersistenceStructures = new ArrayList<PersistenceStructure>();
							// Carries the subclass result out of the inner task, where a local
							// variable could not be assigned.
							final AtomicReference<Object> newSubclassDataStructure = new AtomicReference<Object>();

							final Activity activity = new GeneralActivity();

							BusyDialog.showBusyMessageWithProgress("Refreshing...", manager.getCurrentMainFrame(), activity, new Runnable()
							{
								@Override
								public void run()
								{
									// Do the actual update:
									// 1. Go through the list of PersistenceStructure objects
									// 2. Add them to the array list
									// 3. Update subclass related filter data

									// The responsibility of the subclass is to return the new filter data structure and
									// override the applyNewDataStructure method, which will be called from the GUI (EDT) thread
									// and where the apply of the new filter data structure should go.

									Activity localActivity = activity.getChildActivity(0.5);
									// The progress is split evenly: the first half for collecting
									// the children and the second half for the subclass hook.
									Activity subClassActivity = activity.getChildActivity(0.5);

									int count = folderObject.getPersistenceContainer().count();

									int index = 0;
									while (res.hasNext())
									{
										PersistenceStructure o = res.next();
										newPersistenceStructures.add(o);
										index++;
										// Progress is the share of the container count that has
										// been read so far. For example, with 4 children, the
										// second one read gives 0.5 of the first half.
										localActivity.setProgress(index / (double) count);
									}
									// The subclass receives a read-only view, so it cannot change
									// the list that the rows are built from.
									newSubclassDataStructure.set(buildNewDataStructure(Collections.unmodifiableList(newPersistenceStructures), subClassActivity));
								};
							});

							// Rows are inserted one at a time so that notifyInsertedRow fires for
							// each index in order.
							tableData.clear();
							int index = 0;
							for (PersistenceStructure ps : newPersistenceStructures)
							{
								insertRow(ps, index);
								index++;
							}
							applyNewDataStructure(newSubclassDataStructure.get());

							fireTableDataChanged();
							customAttributesTableModel.fireTableDataChanged();

							// Clearing the flag here also runs the insert and remove work that was
							// queued during the refresh.
							setUpdating(false);
						}
					});
				}
				catch (InterruptedException | InvocationTargetException e)
				{
					LOGGER.error("", e);
				}
			}

			@Override
			protected void handleException(PersistenceException e)
			{
				LOGGER.warn("", e);
				// The flag is cleared on the event thread, which is also where the queued work
				// then runs.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setUpdating(false);
					}
				});

			}
		});
	}

	/**
	 * Hook that a subclass overrides to build extra data from the new children. Its return value
	 * is handed to applyNewDataStructure. The default returns null.
	 */
	protected Object buildNewDataStructure(List<PersistenceStructure> newPersistenceStructures, Activity progress)
	{
		return null;
	}

	protected void applyNewDataStructure(Object newDataStructure)
	{

	}

	/**
	 * Width hints in header order, shared by all instances.
	 */
	Integer[] getSizes()
	{
		return sizes;
	}

	private void createListeners()
	{
		containerListener = new PersistenceListener()
		{
			@Override
			public void contentChanged()
			{
				// Skipped during a refresh, because the running refresh will read the container
				// contents anyway.
				if (!isUpdating)
				{
					updateModel();
				}
			}

			@SuppressWarnings("unused")
			@Override
			public void structuresInserted(final PersistenceStructure[] insertedStructures, final PersistenceStructure beforeStructure)
			{

				// Any running search is stopped first, because the row set is about to change.
				folderEditor.abortSearch();
				refreshFolderContents();
				// An insert that also changes the attributes needs new columns, so it is handled
				// by a full refresh instead of single rows.
				if (customAttributesHasChanged())
				{
					updateModel();
				}
				else
				{
					doWhenUpdated(new Runnable()
					{
						@Override
						public void run()
						{

							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{

									// New rows go before beforeStructure when that structure has a
									// row. Otherwise they are appended. For example, with the
									// before structure at row 3, two inserted items land at rows 3
									// and 4 and the before structure moves to row 5.
									int index = -1;
									if (beforeStructure != null)
									{
										index = getRowIndex(beforeStructure);
									}
									if (index < 0)
									{
										index = tableData.size();
									}
									for (int counter = 0; counter < insertedStructures.length; counter++)
									{
										insertRow(insertedStructures[counter], index + counter);
									}
									fireTableDataChanged();
									customAttributesTableModel.fireTableDataChanged();
								}
							});

						}
					});
				}
			}

			@SuppressWarnings("unused")
			@Override
			public void structuresRemoved(final PersistenceStructure[] removedStructures)
			{
				// A removal does not refresh folderContents. removeRow removes from folderContents
				// at the same index as the table row.
				folderEditor.abortSearch();
				/*
				 * updateModel runs async', so the row must be removed after model has been updated
				 */
				doWhenUpdated(new Runnable()
				{
					@Override
					public void run()
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								for (int counter = 0; counter < removedStructures.length; counter++)
								{
									removeRow(removedStructures[counter]);
								}
								customAttributesTableModel.fireTableDataChanged();
								fireTableDataChanged();
							}
						});
					}
				});
			}

			@Override
			public void metaDataChanged()
			{

			}

			@Override
			public void dirtyChanged(boolean newDirtyValue)
			{

			}

		};
		// The container keeps this listener until cleanup removes it.
		folderObject.getPersistenceContainer().addListener(containerListener);
	}

	/**
	 * Offers actions only when at least one row is selected. Restore and delete are always added,
	 * with delete disabled when the selection holds recycled items. An edit action is added only
	 * when something other than a folder is selected, and it is chosen by the clicked column.
	 */
	@Override
	public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event)
	{

		if (selectedRows.length >= 1)
		{
			ActionGroup group = new ActionGroup(WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE, null);

			RestoreFromTableAction restoreAction = new RestoreFromTableAction(table, this);
			restoreAction.init(WorkbenchManager.getSharedInstance());
			group.addAction(restoreAction);

			DeleteFromTableAction delAction = new DeleteFromTableAction(this);
			delAction.init(WorkbenchManager.getSharedInstance());
			delAction.setEnabled(!selectionContainsRecycleBin());
			group.addAction(delAction);

			List<PersistenceStructure> selectedStructures = getSelectedStructures();
			if (editableElementsSelected(getSelectedClcObjects()))
			{
				ClcAction editCellAction = null;

				// Fixed columns pick the name, description or sequence editor by header text. A
				// custom column is mapped onto the attributes model by subtracting the fixed
				// count: with 11 headers, column 13 becomes attribute column 2.
				if (col < headers.length)
				{
					if (getColumnName(col).equals("Name"))
					{
						editCellAction = new EditNameAction("name", selectedStructures, folderObject);
					}
					else if (getColumnName(col).equals("Description") && canEditDescription(selectedStructures))
					{
						editCellAction = new EditDescriptionAction("description", selectedStructures, folderObject);
					}
					else
					{
						// Only sequences among the selection are handed to the sequence cell
						// editor. Other selected items are ignored for these columns.
						List<Sequence> selectedSequences = new ArrayList<Sequence>();
						for (PersistenceStructure persistenceStructure : getSelectedStructures())
						{
							if (Sequence.class.isAssignableFrom(persistenceStructure.getType()))
							{
								selectedSequences.add((Sequence) persistenceStructure.getObject());
							}
						}
						editCellAction = SequenceTableActions.getEditCellActionSequence(row, col, selectedSequences, this, folderObject, updatedValueListener.asSequenceUpdateListener());
					}
				}
				else
				{
					ActionGroup editCellActionGroup = customAttributesTableModel.getCellActionGroup(row, col - headers.length, selectedRows, table, event);
					// Only the first action that the attributes model offers for that cell is
					// used.
					editCellAction = (ClcAction) editCellActionGroup.getContainedActions().get(0);
				}

				if (editCellAction != null)
				{
					editCellAction.init(manager);
					group.addAction(editCellAction);
				}
			}
			return group;
		}
		return null;
	}

	/**
	 * True as soon as one selected structure is an element, which is the only kind whose
	 * description can be edited.
	 */
	private static boolean canEditDescription(List<PersistenceStructure> selectedStructures)
	{
		for (PersistenceStructure ps : selectedStructures)
		{
			if (ps instanceof PersistenceElement)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when at least one selected object is not a folder. A selection made only of folders
	 * gets no edit action.
	 */
	private boolean editableElementsSelected(ClcObject[] selectedClcObjects)
	{
		for (ClcObject clcObject : selectedClcObjects)
		{
			if (!(clcObject instanceof FolderObject))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getColumnName(int column)
	{
		if (column < headers.length)
		{
			return headers[column];
		}
		else
		{
			return customAttributesTableModel.getColumnName(column - headers.length);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		if (columnIndex < headers.length)
		{
			return headerTypes[columnIndex];
		}
		else
		{
			return customAttributesTableModel.getColumnClass(columnIndex - headers.length);
		}
	}

	@Override
	public int getRowCount()
	{
		return tableData.size();
	}

	/**
	 * Fixed columns first, then every custom-attribute column.
	 */
	@Override
	public int getColumnCount()
	{
		return headers.length + customAttributesTableModel.getColumnCount();
	}

	/**
	 * True when any selected structure is in the recycle bin. The loop does not stop at the first
	 * match, but the result is the same.
	 */
	public boolean selectionContainsRecycleBin()
	{
		List<PersistenceStructure> objs = getSelectedStructures();
		boolean isRecycled = false;
		for (PersistenceStructure persistenceStructure : objs)
		{
			if (PersistenceUtil.isRecycled(persistenceStructure))
			{
				isRecycled = true;
			}
		}
		return isRecycled;
	}

	@Override
	public void rowsSelected(int[] rowsSelected)
	{
		selectedRows = rowsSelected;
		customAttributesTableModel.rowsSelected(rowsSelected);
	}

	public int[] getSelectedRows()
	{
		return selectedRows;
	}

	/**
	 * The row caches its values at construction, before it is added at the index, which may be
	 * anywhere from 0 to the current size.
	 */
	private void insertRow(PersistenceStructure struct, int index)
	{
		TableRow row = new TableRow(struct);
		tableData.add(index, row);
		notifyInsertedRow(struct, index);
	}

	/**
	 * A structure with no row is ignored. Otherwise the row and the folderContents entry at the
	 * same index are removed, and subclasses are told the index.
	 */
	private void removeRow(PersistenceStructure struct)
	{
		int index = getRowIndex(struct);
		if (index >= 0)
		{
			tableData.remove(index);
			folderContents.remove(index);
			notifyRemoveRow(index);
		}
	}

	/**
	 * Hook called after each row is added, with its structure and new index. It does nothing by
	 * default.
	 */
	protected void notifyInsertedRow(@SuppressWarnings("unused") PersistenceStructure struct, @SuppressWarnings("unused") int rowIndex)
	{

	}

	/**
	 * Hook called after a row is removed, with the index it used to have.
	 */
	protected void notifyRemoveRow(@SuppressWarnings("unused") int rowIndex)
	{

	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// Fixed cells come from the cached row. Custom cells are read live from the attributes
		// model at the shifted column.
		if (column < headers.length)
		{
			return tableData.get(row).getRowValue(column);
		}
		else
		{
			return customAttributesTableModel.getValueAt(row, column - headers.length);
		}
	}

	ClcObject getObject(int index)
	{
		return getPStructure(index).getObject();
	}

	public PersistenceStructure getPStructure(int index)
	{
		return tableData.get(index).getPStructure();
	}

	/**
	 * Maps each selected row index to its structure, in the order the indices were given.
	 */
	public List<PersistenceStructure> getSelectedStructures()
	{
		int[] sels = getSelectedRows();
		List<PersistenceStructure> res = new ArrayList<PersistenceStructure>();
		for (int i = 0; i < sels.length; i++)
		{
			int sel = sels[i];
			res.add(getPStructure(sel));
		}
		return res;
	}

	/**
	 * Same mapping as getSelectedStructures, but resolved to the stored objects.
	 */
	public ClcObject[] getSelectedClcObjects()
	{
		int[] sels = getSelectedRows();
		ClcObject[] res = new ClcObject[sels.length];
		for (int i = 0; i < sels.length; i++)
		{
			int sel = sels[i];
			res[i] = getObject(sel);
		}
		return res;
	}

	/**
	 * Detaches from the container and drops postponed work. After this, container events no longer
	 * reach the model.
	 */
	public void cleanup()
	{
		folderObject.getPersistenceContainer().removeListener(containerListener);
		updateQueue.clear();
	}

	/**
	 * Fires one update event per given row on the event thread. Rows are not merged into ranges.
	 */
	public void repaint(final int[] rows)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < rows.length; i++)
				{
					fireTableRowsUpdated(rows[i], rows[i]);
				}
			}
		});
	}

	/**
	 * Runs the work at once when no refresh is active. Otherwise it waits for setUpdating(false).
	 * This ordering keeps a single-row change from being applied to a row list that is about to be
	 * replaced.
	 */
	private void doWhenUpdated(Runnable runnable)
	{
		if (!isUpdating)
		{
			runnable.run();
		}
		else
		{
			updateQueue.add(runnable);
		}
	}

	/**
	 * Sets the flag, runs the queued work only when the flag goes false, and then empties the
	 * queue in both cases. Because the flag is already false while the work runs, any nested
	 * doWhenUpdated call runs immediately instead of being queued.
	 */
	private void setUpdating(boolean isUpdating)
	{
		this.isUpdating = isUpdating;
		if (!isUpdating)
		{
			for (Runnable r : updateQueue)
			{
				r.run();
			}
		}
		updateQueue.clear();
		notifyUpdating(this.isUpdating);
	}

	/**
	 * Hook told of every change to the updating flag, after the queued work has run. It does
	 * nothing by default.
	 */
	protected void notifyUpdating(@SuppressWarnings("unused") boolean isUpdating)
	{

	}

	/**
	 * Paints and measures exactly like the wrapped icon, but its toString returns the given text,
	 * so code that turns the cell value into a string gets the type name.
	 */
	protected static class IconWithToString implements Icon
	{
		private final Icon icon;
		private final String toString;

		public IconWithToString(Icon icon, String toString)
		{
			this.icon = icon;
			this.toString = toString;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			icon.paintIcon(c, g, x, y);
		}

		@Override
		public int getIconWidth()
		{
			return icon.getIconWidth();
		}

		@Override
		public int getIconHeight()
		{
			return icon.getIconHeight();
		}

		@Override
		public String toString()
		{
			return toString;
		}

	}

	private class EditNameAction extends EditDataAction<PersistenceStructure>
	{
		private final List<? extends PersistenceStructure> selectedStructures;
		private static final long serialVersionUID = -1934111381215793111L;

		/**
		 * Create an EditNameAction with the specified name and the list of structures. The editor undo object is
		 * passed on to the base action together with the structures.
		 */
		public EditNameAction(String name, List<? extends PersistenceStructure> structList, ClcObject editorUndoObject)
		{
			// Edits report to the shared listener, which refreshes the folder after each change.
			super(name, structList, editorUndoObject, updatedValueListener.asEditDataListener());
			selectedStructures = structList;
		}

		@Override
		public String getName()
		{
			return "Edit Name";
		}

		@Override
		protected boolean canUpdate(@SuppressWarnings("unused") PersistenceStructure struct)
		{
			return true;
		}

		/**
		 * The field starts with the first selected object's name. With no selection it starts
		 * empty.
		 */
		@Override
		protected ValueComponent getEditComponent()
		{
			EditTextField editTextField = new EditTextField();
			if (selectedStructures.size() > 0)
			{
				editTextField.setText(selectedStructures.get(0).getObject().getName());
			}
			return editTextField;
		}

		@Override
		protected String getValue(PersistenceStructure struct)
		{
			return struct.getObject().getName();
		}

		/**
		 * The history entry and the rename are grouped in one undo and event block. If the rename
		 * fails with the unchecked persistence exception, the method returns quietly, and finally
		 * still closes the block.
		 */
		@Override
		protected void updateValue(PersistenceStructure struct, String value)
		{
			ClcObject clcObject = struct.getObject();

			String oldValue = clcObject.getName();
			clcObject.startUndoAndEventBlock(getName());
			try
			{
				HistoryEntry entry = new HistoryEntry("Name changed", manager);
				entry.addParameterEntry("Old name", oldValue);
				entry.addParameterEntry("New name", value);
				clcObject.addHistory(entry);
				struct.getParent().renameChild(struct, value);
			}
			catch (PersistenceExceptionUnchecked unchecked)
			{
				return;
			}
			finally
			{
				clcObject.endUndoAndEventBlock();
			}
		}
	}

	private class EditDescriptionAction extends EditDataAction<PersistenceStructure>
	{

		private static final long serialVersionUID = -5843058115206283537L;
		private final List<? extends PersistenceStructure> selectedStructures;

		/**
		 * Creates an EditDescriptionAction for editing the description of elements. The editor undo object is passed
		 * on to the base action together with the structures.
		 */
		public EditDescriptionAction(String name, List<? extends PersistenceStructure> structList, ClcObject editorUndoObject)
		{
			super(name, structList, editorUndoObject, updatedValueListener.asEditDataListener());
			selectedStructures = structList;
		}

		@Override
		public String getName()
		{
			return "Edit Description";
		}

		/**
		 * Only elements have a description. Other structures in the selection are not updated.
		 */
		@Override
		protected boolean canUpdate(PersistenceStructure struct)
		{
			return struct instanceof PersistenceElement;
		}

		@Override
		protected ValueComponent getEditComponent()
		{
			EditTextField editTextField = new EditTextField();
			if (selectedStructures.size() > 0)
			{
				editTextField.setText(selectedStructures.get(0).getObject().getDescription());
			}
			return editTextField;
		}

		/**
		 * The old description is logged only when one exists. The new value and the history entry
		 * share one undo block, which is closed even when the update fails.
		 */
		@Override
		protected void updateValue(PersistenceStructure struct, String value)
		{
			ClcObject clcObject = struct.getObject();

			String oldValue = clcObject.getDescription();
			clcObject.startUndoAndEventBlock(getName());
			try
			{
				HistoryEntry entry = new HistoryEntry("Description changed", manager);
				if (oldValue != null)
				{
					entry.addParameterEntry("Old description", oldValue);
				}
				entry.addParameterEntry("New description", value);
				clcObject.addHistory(entry);
				clcObject.setDescription(value);
			}
			catch (PersistenceExceptionUnchecked unchecked)
			{
				return;
			}
			finally
			{
				clcObject.endUndoAndEventBlock();
			}
		}

		@Override
		protected String getValue(PersistenceStructure struct)
		{
			return struct.getObject().getDescription();
		}
	}

	/**
	 * A single receiver for edits coming from the sequence editor, the name and description
	 * actions and the custom-attribute columns. Each adapter leads to onFolderChanges.
	 */
	private class FolderListener
	{
		private final SequenceUpdateListener sequenceUpdateListener = new FolderListenerAsSequenceUpdateListener();
		private final EditDataListener<PersistenceStructure> editDataListener = new FolderListenerAsEditDataListener();
		private final CustomAttributesUpdateListener customAttributesUpdateListener = new FolderListenerAsCustomAttributesUpdateListener();

		public SequenceUpdateListener asSequenceUpdateListener()
		{
			return sequenceUpdateListener;
		}

		public EditDataListener<PersistenceStructure> asEditDataListener()
		{
			return editDataListener;
		}

		public CustomAttributesUpdateListener asCustomAttributesUpdateListener()
		{
			return customAttributesUpdateListener;
		}

		/**
		 * Starts a refresh, then on the event thread reports changed data and marks the folder as
		 * not dirty. The refresh is asynchronous, so this event may come before the new rows
		 * exist.
		 */
		public void onFolderChanges()
		{
			updateModel();
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					fireTableDataChanged();
					folderObject.setDirty(false);
				}
			});
		}

		private class FolderListenerAsSequenceUpdateListener implements SequenceUpdateListener
		{
			@Override
			public void onEdited(@SuppressWarnings("unused") BasicSequence element)
			{
				onFolderChanges();
			}
		}

		private class FolderListenerAsEditDataListener implements EditDataListener<PersistenceStructure>
		{
			@Override
			public void onEdited(@SuppressWarnings("unused") PersistenceStructure element)
			{
				onFolderChanges();
			}
		}

		private class FolderListenerAsCustomAttributesUpdateListener implements CustomAttributesUpdateListener
		{
			@Override
			public void onEdited(@SuppressWarnings("unused") PersistenceStructure element)
			{
				onFolderChanges();
				// The attributes model gets its own data-changed event, because its columns are
				// not covered by this model's event.
				SwingUtilities.invokeLater(() -> customAttributesTableModel.fireTableDataChanged());
			}
		}
	}

}
