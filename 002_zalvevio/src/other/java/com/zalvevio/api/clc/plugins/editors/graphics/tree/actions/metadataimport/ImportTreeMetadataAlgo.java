package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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

/**
 * Implementation of the decorating algorithm.
 * 
 */

public class ImportTreeMetadataAlgo extends Algo implements PermissionController {

	/**
	 * Full, human readable name of the action.
	 */
	public static final String NAME = "Associate metadata to sequences";

	/**
	 * Class key.
	 */
	public static final String CLASS_KEY = "associate_meta_to_sequences";

	/**
	 * Algorithm version.
	 */
	public static final double VERSION = 1.0;

	/**
	 * Creates a new algorithm.
	 * 
	 * @param manager
	 */
	public ImportTreeMetadataAlgo(ApplicationContext manager) {
		super(manager);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	public double getVersion() {
		return VERSION;
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters ret = super.createNewDefaultParameterObject();
		new ImportTreeMetadataParameters(ret).setToDefault();
		return ret;
	}

	@Override
	public void calculate(final OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
		final List<Sequence> decoratedObjects = new ArrayList<Sequence>();
		final ImportTreeMetadataParameters params = new ImportTreeMetadataParameters(getParameters());
		// Exactly one input is allowed, and it must be a PhyloTree; the same first object is read
		// again as the tree later on.
		if (getInputObjectsCount() != 1 || !(getInputObjectsIterator().next() instanceof PhyloTree)) {
			handler.postMessage("The input must consists of precisely one phylogenetic tree", this);
			return;
		}

		File file = params.file.getFile();
		if (file == null) {
			handler.postMessage("Error: no file specified.", this);
			return;
		}
		if (!file.exists()) {
			handler.postMessage("Error: the file '" + file.getAbsolutePath() + "' does not exist.", this);
			return;
		}
		if (!file.canRead()) {
			handler.postMessage("Error: cannot access '" + file.getAbsolutePath() + "'.", this);
			return;
		}

		final Integer nameColIndex = params.nameColumnIndex.get();
		if (nameColIndex == null) {
			handler.postMessage("Error: no name-column index specified.", this);
			return;
		}

		String encoding = params.encoding.get();
		// Checked before opening the file, even when the file is a spreadsheet that does not use
		// this encoding.
		if (!Charset.availableCharsets().containsKey(encoding)) {
			handler.postStatus("Error: unknown encoding: " + encoding, this);
			return;
		}
		final Map<String, Pair<Integer, Object[]>> dataMap = CreateMap.of();

		// open the file
		try (MetadataImportTools.ClosableIterator rowIterator = getLineIterator(file, params)) {
			// The data is read into dataMap with the name column values as keys, in order to identify which values to
			// import in the tree which is given as input
			int line = 1;

			// handle clean lineskip, file offset and naming columns
			if (params.namedColumns.get()) {
				rowIterator.next();
				line++;
			}
			for (int i = 0; i < params.offset.get(); i++) {
				rowIterator.next();
				line++;
			}
			while (rowIterator.hasNext()) {
				Object[] row = rowIterator.next();
				if (nameColIndex < row.length) {
					// Keys are lower-cased and trimmed to match the sequence names, which are
					// treated the same way. When two rows share a key, the later row replaces the
					// earlier one.
					dataMap.put(String.valueOf(row[nameColIndex]).toLowerCase().trim(), Pair.of(line, row));
				} else {
					handler.postMessage("Ignoring line " + line + " - too few columns.", this);
				}
				line++;
			}
		} catch (IOException e) {
			handler.postMessage("An error occurred while reading '" + file.getAbsolutePath() + "'.", this);
			return;
		}

		// At this point, all data is read into dataMap, and we must determine which data corresponds to nodes in
		// the tree, thus update the metadata based on the map in the given order.

		final Map<String, Integer> mappings = MetadataImportTools.decodeMappings(params.mappings.getAll());

		final PhyloTree tree = (PhyloTree) getInputObjectsIterator().next();
		// make sure that at least one node can be linked to metadata before starting the update
		boolean mayUpdate = false;
		// This runs the same search as doActualUpdate but stops at the first hit; keep the two in
		// step.
		for (PhyloNode leaf : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
			if (leaf.getSeq() == null) {
				continue;
			}
			String seqName = leaf.getSeq().getName().toLowerCase().trim();

			// since it should be possible to guess the names from the trimmed names, we try to test if all combinations
			// from different levels of trimming may correspond to the file.
			for (int length = seqName.length(); length > 0 && !mayUpdate; --length) {
				for (int start = 0; start <= seqName.length() - length && !mayUpdate; ++start) {
					Pair<Integer, Object[]> row = dataMap.get(seqName.substring(start, start + length));
					if (row != null) {
						mayUpdate = true;
					}
				}
			}
			if (mayUpdate) {
				break;
			}
		}

		if (!mayUpdate) {
			handler.postMessage("No sequences have been modified.", this);
			return;
		}

		// The update runs through the executor only after the check above has found at least one
		// match.
		executor.execute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				doActualUpdate(handler, decoratedObjects, dataMap, mappings, tree);
				return null;
			}
		});
	}

	private void doActualUpdate(final OutputHandler handler,
			final List<Sequence> decoratedObjects,
			Map<String, Pair<Integer, Object[]>> dataMap,
			Map<String, Integer> mappings,
			final PhyloTree tree) {
		// All metadata edits fall in one undo step named "Adding metadata", which is closed at the
		// end before the tree event is fired.
		tree.startUndoAndEventBlock("Adding metadata");

		// go through all nodes with sequences and set the metadata for the mapped columns
		// to refresh the tree GUI outside of the blocking undo-event
		ActionListener refreshGuiListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				tree.firePhyloEvent(null);
			}
		};

		boolean first = true;
		int updatedNodesCount = 0;
		for (PhyloNode leaf : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
			if (leaf.getSeq() == null) {
				continue;
			}
			final Sequence leafSequence = leaf.getSeq();
			String seqName = leafSequence.getName().toLowerCase().trim();

			boolean found = false;
			// since it should be possible to guess the names from the trimmed names, we try all combinations
			// from different levels of trimming, longest first.
			for (int length = seqName.length(); length > 0 && !found; --length) {
				for (int start = 0; start <= seqName.length() - length && !found; ++start) {
					String name = seqName.substring(start, start + length);
					Pair<Integer, Object[]> row = dataMap.get(name);
					if (row != null) {
						found = true;
						if (!seqName.equals(name)) {
							handler.postMessage(String.format("The tree sequence '%s' was partially matched by the input row named '%s'",
									leafSequence.getName(), name), this);
						}
						// refresh the gui on the first node update
						decorate(tree, leafSequence, row.right(), mappings, first ? refreshGuiListener : null);
						first = false;
						decoratedObjects.add(leafSequence);
						updatedNodesCount++;
					}
				}
			}
		}

		if (!first) {
			// Posted only when at least one sequence was decorated. It carries no edits, only the
			// refresh listener.
			tree.postEdit(new TreeMetadataUndo(tree, CreateList.of(), "dummyRedoEventFirerer", null, refreshGuiListener));
		}

		handler.postMessage("Added metadata to " + updatedNodesCount + " node" + (updatedNodesCount == 1 ? "" : "s") + ".", this);

		HistoryEntry h = new HistoryEntry("Imported metadata", getApplicationContext());
		h.addParameterEntry("Number of nodes where metadata was added", updatedNodesCount + "");
		tree.addHistory(h);

		tree.endUndoAndEventBlock();
		tree.setDirty(true);
		tree.firePhyloEvent(null);
	}

	/**
	 * Putting the column data for all mapped columns.
	 * 
	 * @param object
	 *            the modified sequence.
	 * @param row
	 *            the row with the column data.
	 * @param mappings
	 *            the mappings.
	 */
	private void decorate(PhyloTree tree, final Sequence object, Object[] row, Map<String, Integer> mappings, ActionListener listener) {
		boolean first = true;
		for (Map.Entry<String, Integer> e : mappings.entrySet()) {
			Integer colIndex = e.getValue();
			TreeMetadataTools.setMetaDataWithUndo(tree,
					object,
					e.getKey(),
					colIndex < row.length ? String.valueOf(row[colIndex]) : null,
					first ? listener : null);
			first = false;
		}
	}

	private MetadataImportTools.ClosableIterator getLineIterator(File f, ImportTreeMetadataParameters params) throws IOException {
		if (MetadataImportTools.isSpreadsheet(f)) {
			return MetadataImportTools.getSpreadsheetRowIterator(f);
		} else {
			// Only the first character of the separator and quote settings is used, so neither may
			// be empty.
			return MetadataImportTools.getTextFileLineIterator(f, Charset.forName(params.encoding.get()), params.separator.get().charAt(0),
					params.quoteChar.get().charAt(0));
		}
	}

	public Permissions getDeniedPermissions(ClcObject object, Object reason) {
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject object, Object reason) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject object, Object reason) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getReservedPermissions(ClcObject object, Object reason) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return getName() + " is running.";
	}
}
