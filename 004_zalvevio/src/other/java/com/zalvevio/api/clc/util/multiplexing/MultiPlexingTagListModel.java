/*
 * Keeps an ordered list of tag linkers as a Swing list model, so a list component can show and
 * edit them, and builds from that list one combined regex and a ";"-joined text form. Instances
 * come from createInstanceFromString, which turns text into linkers. Barcode-typed linkers are
 * addressed by their position among barcode linkers alone, so barcodeNum 1 means the second
 * barcode linker, whatever sequence linkers sit between them. The group index arrays count one
 * regex group per linker that reports itself as a barcode or sequence group, in list order.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingByTagLinker.LinkerType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

public class MultiPlexingTagListModel extends AbstractListModel<MultiPlexingByTagLinker> {

	private static final long serialVersionUID = 1;

	private List<MultiPlexingByTagLinker> list = new ArrayList<>();

	/**
	 * Used both to split and to join; ";" has no special meaning in a regex, so split matches it
	 * literally, and a linker's own serialized text must not contain it or it would come back as
	 * extra linkers.
	 */
	public final static String MAIN_SEPARATOR = ";";

	@Override
	public MultiPlexingByTagLinker getElementAt(int index) {
		return list.get(index);
	}

	@Override
	public int getSize() {
		return list.size();
	}

	public void clear() {
		list.clear();
		fireIntervalRemoved(this, 0, 0);
	}

	public void editLinker(MultiPlexingByTagLinker selected) {
		// The argument is not used; listeners are told rows 0 through the last may have changed,
		// so a linker edited in place is redrawn wherever it sits.
		fireContentsChanged(this, 0, getSize() - 1);
	}

	public void deserialzeFromString(String input) {
		list.clear();
		// The list is already cleared here, so null or empty input leaves an empty model, and this
		// early return fires no event.
		if (StringTools.isEmptyOrNull(input)) {
			return;
		}
		// String.split drops trailing empty pieces, so "A;B;" yields two linkers, but "A;;B"
		// passes an empty middle piece to the linker constructor.
		String[] tmp = input.split(MAIN_SEPARATOR);
		for (String tmpString : tmp) {
			MultiPlexingByTagLinker MultiPlexingByTagLinker = new MultiPlexingByTagLinker(tmpString);
			list.add(MultiPlexingByTagLinker);
		}
		fireIntervalAdded(this, 0, list.size());
	}

	public static MultiPlexingTagListModel createInstanceFromString(String input) {
		// Empty input and "unpaired" give a barcode linker followed by a sequence linker; "paired"
		// gives only the sequence linker.
		if (StringTools.isEmptyOrNull(input) || input.equals("unpaired")) {
			return createDefaultInstance(false);
		}
		if (input.equals("paired")) {
			return createDefaultInstance(true);
		}

		MultiPlexingTagListModel result = new MultiPlexingTagListModel();
		result.deserialzeFromString(input);
		return result;
	}

	private static MultiPlexingTagListModel createDefaultInstance(boolean isPaired) {
		MultiPlexingTagListModel result = new MultiPlexingTagListModel();
		if (!isPaired) {
			result.addLinker(new MultiPlexingByTagLinker(
					MultiPlexingByTagLinker.LinkerType.MULTIPLEX_BARCODE));
		}
		result.addLinker(new MultiPlexingByTagLinker(
				MultiPlexingByTagLinker.LinkerType.MULTIPLEX_SEQUENCE));
		return result;
	}

	public String serializeToString() {
		StringBuilder result = new StringBuilder();
		for (MultiPlexingByTagLinker MultiPlexingByTagLinker : list) {
			// The separator goes only between entries, so three linkers give "A;B;C" with no
			// trailing ";".
			if (result.length() > 0) {
				result.append(MAIN_SEPARATOR);
			}
			result.append(MultiPlexingByTagLinker.serializeToString());
		}
		return result.toString();
	}

	public void addLinker(MultiPlexingByTagLinker linker) {
		list.add(linker);
		fireIntervalAdded(this, getSize() - 1, getSize() - 1);
	}

	public void resetBarcodes() {
		for (MultiPlexingByTagLinker linker : list) {
			linker.resetBarcode();
		}
	}

	public void removeLinker(MultiPlexingByTagLinker selected) {
		// Barcodes on every linker, including the one being removed, are reset before it leaves
		// the list.
		if (selected.getType() == LinkerType.MULTIPLEX_BARCODE) {
			resetBarcodes();
		}
		for (ListIterator<MultiPlexingByTagLinker> it = list.listIterator(); it.hasNext(); ) {
			MultiPlexingByTagLinker MultiPlexingByTagLinker = it.next();
			// Compares by identity, not equals, so only the very instance passed in is removed;
			// the loop keeps going, so repeats of that instance are removed too.
			if (MultiPlexingByTagLinker == selected) {
				it.remove();
				fireIntervalRemoved(this, 0, list.size());
			}
		}
	}

	/**
	 * @return the containsMultipleBarcodes
	 */
	public boolean containsMultipleBarcodes() {
		return getBarcodesCount() > 1;
	}

	public boolean containsBarcode() {
		return getBarcodesCount() > 0;
	}

	public boolean containsSequence() {
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_SEQUENCE) {
				return true;
			}
		}
		return false;
	}

	public int getMaxNumberOfBins() {
		int result = 1;
		for (MultiPlexingByTagLinker linker : list) {
			int tmp = linker.getNumberOfBins();
			// Linkers reporting zero or fewer bins are skipped; bins of 4, 3 and 0 give 12, and an
			// empty list gives 1.
			if (tmp > 0) {
				result *= tmp;
			}
		}
		return result;
	}

	/**
	 * @return the barcodesCount
	 */
	public int getBarcodesCount() {
		int result = 0;
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_BARCODE) {
				result++;
			}
		}
		return result;
	}

	public String getRegex() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			result.append(list.get(i).getRegex());
		}
		return result.toString();
	}

	public String getMismatchTolerantRegex() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			result.append(list.get(i).getMismatchTolerantRegex());
		}
		return result.toString();
	}

	public int[] getBarcodeRegexGroupIdxs() {
		boolean[] barcodes = new boolean[list.size()];
		boolean[] sequences = new boolean[list.size()];

		for (int i = 0; i < list.size(); i++) {
			barcodes[i] = list.get(i).isBarcodeRegexGroup();
			sequences[i] = list.get(i).isSequenceRegexGroup();
		}
		return getRegexGroupIdxs(barcodes, sequences);
	}

	public int[] getSequenceRegexGroupIdxs() {
		boolean[] barcodes = new boolean[list.size()];
		boolean[] sequences = new boolean[list.size()];

		for (int i = 0; i < list.size(); i++) {
			barcodes[i] = list.get(i).isBarcodeRegexGroup();
			sequences[i] = list.get(i).isSequenceRegexGroup();
		}
		// The two arrays are swapped so the same helper picks out sequence groups instead of
		// barcode groups.
		return getRegexGroupIdxs(sequences, barcodes);
	}

	// Regex groups are numbered from 1; every linker that forms a group of either kind advances the counter.
	private int[] getRegexGroupIdxs(boolean[] barcodes, boolean[] sequences) {
		List<Integer> result = new ArrayList<>(barcodes.length);
		int counter = 1;
		// Flags barcode, sequence, neither, barcode give groups 1, 2 and 3, so barcode indices are
		// [1, 3] and sequence indices are [2]; a linker flagged as both still advances the counter
		// only once.
		for (int i = 0; i < barcodes.length; i++) {
			if (barcodes[i]) {
				result.add(counter);
			}
			if ((barcodes[i] || sequences[i])) {
				counter++;
			}
		}
		return result.stream().mapToInt(Integer::intValue).toArray();
	}

	public MultiPlexingByTagLinker getLinker(int i) {
		return list.get(i);
	}

	public void updateNames(List<String> names) {
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_BARCODE) {
				// Every barcode linker gets the same names list, which is why getNames reads only
				// the first one.
				linker.setNames(names);
			}
		}
	}

	public void updateBarcode(int barcodeNum, List<String> genTags) {
		int counter = 0;
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_BARCODE) {
				// barcodeNum counts from 0 over barcode linkers only; a number past the last one
				// changes nothing.
				if (counter == barcodeNum) {
					linker.setSampleKeys(genTags);
				}
				counter++;
			}
		}
	}

	/**
	 * @return the names
	 */
	public List<String> getNames() {
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_BARCODE) {
				return linker.getNames();
			}
		}
		// With no barcode linker, an empty list is returned.
		return CreateList.of();
	}

	public List<String> getBarcode(int barcodeNum) {
		int counter = 0;
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_BARCODE) {
				if (counter == barcodeNum) {
					return linker.getSampleKeys();
				}
				counter++;
			}
		}
		return CreateList.of();
	}

	public int getBarcodeLength(int barcodeNum) {
		int counter = 0;
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.getType() == LinkerType.MULTIPLEX_BARCODE) {
				if (counter == barcodeNum) {
					return linker.getFixedLength();
				}
				counter++;
			}
		}
		// -1 marks a barcodeNum with no matching barcode linker.
		return -1;
	}

	public void updateLinker(int index, MultiPlexingByTagLinker linker) {
		// Linkers whose serialized forms are equal count as unchanged, so the old instance stays
		// and no event fires, even if a different object was passed.
		if (getLinker(index).serializeToString().equals(linker.serializeToString())) {
			return;
		}
		list.set(index, linker);
		fireContentsChanged(this, index, index + 1);
	}

	@Override
	public String toString() {
		return serializeToString();
	}

}
