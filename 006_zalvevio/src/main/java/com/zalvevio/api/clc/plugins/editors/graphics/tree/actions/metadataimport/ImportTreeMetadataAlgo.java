/*
 * Reads a delimited text file or a spreadsheet, keys its rows by a name column, and writes chosen
 * columns as metadata onto tree sequences whose names contain a row's name. calculate checks the
 * input, the parameters and the file, then loads the rows into dataMap, skipping the header and
 * offset lines. It decodes the column mapping and does a dry run of the name matching over the
 * tree. Only if something matches does it submit doActualUpdate through
 * objectModificationExecutor. doActualUpdate repeats the matching inside one undo-and-event block
 * and calls decorate for each matched sequence, which sets every mapped key with undo support.
 * While it runs, the permission methods deny all permissions on objects.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataUndo;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@NonExclusive
public class ImportTreeMetadataAlgo extends Algo implements PermissionController, NoInputAlgo {

	public static final String NAME = "Associate metadata to sequences";
	public static final String CLASS_KEY = "associate_meta_to_sequences";
	public static final double VERSION = 1;
	public static long algoVersionUID = 3908320816174159909L;

	public ImportTreeMetadataAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	protected ImportTreeMetadataParameters getInterpreter(AlgoParameters parameters) {
		return new ImportTreeMetadataParameters(parameters);
	}

	@Override
	public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Filled only inside the submitted update; it records each sequence that received
		// metadata.
		final List<Sequence> decoratedObjects = new ArrayList<Sequence>();
		ImportTreeMetadataParameters p = new ImportTreeMetadataParameters(getParameters());

		// There must be exactly one input and it must be a PhyloTree; otherwise a message is
		// posted and nothing changes.
		if (!(getInputObjectsCount() == 1 && getInputObjectsIterator().next() instanceof PhyloTree)) {
			handler.postMessage("The input must consists of precisely one phylogenetic tree", this);
			return;
		}
		File file = p.file.getFile();

		if (file == null) {
			handler.postMessage("Error: no file specified.", this);
			return;
		}
		if (!file.exists()) {
			handler.postMessage("Error: the file '"+file.getAbsolutePath()+"' does not exist.", this);
			return;
		}
		if (!file.canRead()) {
			handler.postMessage("Error: cannot access '"+file.getAbsolutePath()+"'.", this);
			return;
		}
		Integer nameColumnIndex = p.nameColumnIndex.get();
		if (nameColumnIndex == null) {
			handler.postMessage("Error: no name-column index specified.", this);
			return;
		}


		String charsetName = p.encoding.get();
		// The encoding is checked even for spreadsheet input, which getLineIterator reads without
		// a charset.
		if (!Charset.availableCharsets().containsKey(charsetName)) {
			handler.postStatus("Error: unknown encoding: "+charsetName, this);
			return;
		}

		// 
		// Decode the input file.
		//
		final Map<String, Pair<Integer, String[]>> dataMap = CreateMap.of();
		int lineNumber = 1;
		try (MetadataImportTools.ClosableIterator lineIterator = getLineIterator(file, p)) {
			if (p.namedColumns.get()) {
				lineIterator.next();
				lineNumber++;
			}
			for (int i = 0; i < p.offset.get(); i++) {
				lineIterator.next();
				lineNumber++;
			}
			while (lineIterator.hasNext()) {
				String[] data = lineIterator.next();
				if (nameColumnIndex < data.length) {
					// String.valueOf turns a null cell into the text "null" instead of failing.
					String name = String.valueOf(data[nameColumnIndex]);
					dataMap.put(name.toLowerCase().trim(), Pair.of(lineNumber, data));
				} else {
					handler.postMessage("Ignoring line "+lineNumber+" - too few columns.", this);
				}
				lineNumber++;
			}
		} catch (IOException e) {
			handler.postMessage("An error occurred while reading '"+file.getAbsolutePath()+"'.", this);
			return;
		}

		//
		// Decode the column mapping
		//
		final Map<String, Integer> mappings = MetadataImportTools.decodeMappings(p.mappings.getAll());

		//
		// Decide if we should do anything at all.
		// If not, inform the user and return. 
		//
		final PhyloTree tree = (PhyloTree)getInputObjectsIterator().next();
		// Dry run of the matching below, so that no undo block is opened and no update is
		// submitted when nothing would change.
		boolean willUpdate = false;
		for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
			Sequence obj = node.getSeq();
			if (obj == null) {
				continue;
			}
			String name = obj.getName().toLowerCase().trim();
			// Tries substrings longest first and leftmost first; for "abc" the order is "abc",
			// "ab", "bc", "a", "b", "c". The loops stop at the first hit.
			for (int l = name.length(); l > 0 && !willUpdate; l--) {
				for (int i = 0; i <= name.length()-l && !willUpdate; i++) {
					String subName = name.substring(i, l+i);
					Pair<Integer, String[]> pair = dataMap.get(subName);
					if (pair != null) {
						willUpdate = true;
					}
				}
			}
			if (willUpdate) {
				break;
			}
		}

		if (willUpdate) {
			// The tree is modified only through the executor, not directly on the thread running
			// calculate.
			objectModificationExecutor.execute(new Callable<Object>() {

				public Object call() {
					doActualUpdate(handler, decoratedObjects, dataMap, mappings, tree);
					return null;
				}

			});
		} else {
			handler.postMessage("No sequences have been modified.", this);
		}
	}

	private void doActualUpdate(final OutputHandler handler, final List<Sequence> decoratedObjects, final Map<String, Pair<Integer, String[]>> dataMap, final Map<String, Integer> mappings, final PhyloTree tree) {
		tree.startUndoAndEventBlock("Adding metadata");
		int decoratedInputObjectsCount = 0;
		// Fires a tree event with no payload. It is handed only to the first metadata change of
		// the whole update and to the closing TreeMetadataUndo, not to every change.
		ActionListener treeUpdater = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				tree.firePhyloEvent(null);
			}

		};
		boolean firstUpdated = true;
		for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
			Sequence obj = node.getSeq();
			if (obj == null) {
				continue;
			}
			boolean doneWithThis = false;
			String name = obj.getName().toLowerCase().trim();
			for (int l = name.length(); l > 0 && !doneWithThis; l--) {
				for (int i = 0; i <= name.length()-l && !doneWithThis; i++) {
					String subName = name.substring(i, l+i);
					Pair<Integer, String[]> pair = dataMap.get(subName);
					if (pair != null) {
						// A partial match is reported; for example, the sequence "abc_1" matched
						// by the row "abc".
						if (!name.equals(subName)) {
							handler.postMessage(String.format("The tree sequence '%s' was partially matched by the input row named '%s'", obj.getName(), subName), this);
						}
						decorate(tree, obj, pair.right(), mappings, firstUpdated ? treeUpdater : null);
						firstUpdated = false;
						decoratedObjects.add(obj);
						decoratedInputObjectsCount++;
						// Each sequence takes only its first match, which is the longest and,
						// among those of equal length, the leftmost.
						doneWithThis = true;
					}
				}
			}
		}

		// The closing edit is posted only if at least one sequence was decorated.
		if (!firstUpdated) {
			tree.postEdit(new TreeMetadataUndo(tree, CreateList.<Sequence>of(), "dummyRedoEventFirerer", null, treeUpdater));
		}

		handler.postMessage("Added metadata to "+decoratedInputObjectsCount+" node"+(decoratedInputObjectsCount == 1 ? "" : "s")+".", this);
		HistoryEntry entry = new HistoryEntry("Imported metadata", getApplicationContext());
		entry.addParameterEntry("Number of nodes where metadata was added", ""+decoratedInputObjectsCount);
		tree.addHistory(entry);
		tree.endUndoAndEventBlock();
		// Marks the tree modified and fires one event after the block closes, so views update once
		// for the whole import.
		tree.setDirty(true);
		tree.firePhyloEvent(null);
	}

	private static void decorate(PhyloTree tree, Sequence obj, String[] data, Map<String, Integer> mappings, ActionListener listener) {
		boolean firstColumn = true;

		// Every mapped key is written for this sequence in the map's iteration order, and only the
		// first write carries the listener.
		for (Map.Entry<String, Integer> mapping : mappings.entrySet()) {
			Integer column = mapping.getValue();
			String key = mapping.getKey();
			// A column past the end of a short row yields a null value for that key.
			String value = column < data.length ? String.valueOf(data[column]) : null;
			TreeMetadataTools.setMetaDataWithUndo(tree, obj, key, value, firstColumn ? listener : null);
			firstColumn = false;
		}

	}


	private static MetadataImportTools.ClosableIterator getLineIterator(File file, ImportTreeMetadataParameters p) throws IOException {
		// Spreadsheets use their own row iterator. Text files use the chosen charset, and only the
		// first character of the separator and quote parameters is used.
		if (MetadataImportTools.isSpreadsheet(file)) {
			return MetadataImportTools.getSpreadsheetRowIterator(file);
		} else {
			return MetadataImportTools.getTextFileLineIterator(file, Charset.forName(p.encoding.get()), p.separator.get().charAt(0), p.quoteChar.get().charAt(0));
		}
	}

	/**
	 * While the algorithm runs, every permission on any object is denied, and none are marked for
	 * notifying, warning or reserving.
	 */
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.ALL_PERMISSIONS;
	}

	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return getName()+" is running.";
	}
}
