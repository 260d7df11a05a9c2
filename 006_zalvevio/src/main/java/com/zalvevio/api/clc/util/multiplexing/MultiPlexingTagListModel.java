/*
 * Keeps the ordered list of tag linkers that describes one read's tag structure while it is
 * edited, and converts it to and from a single string. Every mutating method changes the backing
 * list first, then fires the Swing list-data event so attached list views refresh, then calls each
 * registered Listener. Rows are the linkers' own strings joined by ";". The words "paired" and
 * "unpaired" instead produce a default layout. The context supplies the linker types and help ids
 * and is handed to each linker parsed from a row. getLinkers exposes the live list as the
 * structure that the regex builders walk in order.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algo.parameter.keys.multiplexing.MultiPlexTagStructureKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

/**
 * Keep a list of MultiPlexingByTagLinkers while editing and allow
 * serialization to and from String while transferring to and from
 * the tool.
 */
public class MultiPlexingTagListModel extends AbstractListModel<MultiPlexingByTagLinker> 
			implements MultiPlexingTagConfig, MultiPlexingTagStructureConfig, Iterable<MultiPlexingByTagLinker>{
	private static final long serialVersionUID = 1L;
	public static final String MAIN_SEPARATOR = ";";

	/**
	 * Supplies available linker types and help ids, and is passed to every linker built from a
	 * serialized row.
	 */
	private final MultiPlexingTagContext ctx;
	/**
	 * Order is significant: regexes are built by concatenating linkers in this order, and barcode
	 * linkers are numbered by their position among barcodes.
	 */
	private List<MultiPlexingByTagLinker> list = new ArrayList<MultiPlexingByTagLinker>();
	
	/**
	 * Notified in registration order, always after the matching Swing event has been fired.
	 */
	private final Collection<Listener> listeners = new ArrayList<Listener>();

	public MultiPlexingTagListModel() {
		this(DefaultMultiPlexingTagContext.DEFAULT_INSTANCE);
	}
	
	public MultiPlexingTagListModel(MultiPlexingTagContext ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public MultiPlexingByTagLinker getElementAt(int index) {
		return list.get(index);
	}
	
	
	@Override
	public int getSize() {
		return list.size();
	}
	
	public List<? extends MultiPlexingByTagLinker.LinkerType> getAvailableLinkerTypes() {
		return ctx.getLinkerTypes();
	}
	
	public String getHelpSetName() {
		return ctx.getHelpSetName();
	}
	
	public String getHelpId() {
		return ctx.getHelpId();
	}

	public void clear() {
		// The size is taken before clearing because the removal event needs the old last index;
		// onLinkersCleared is still sent when the list was already empty.
		final int oldSize = getSize();
		list.clear();
		if (oldSize > 0) {
			fireIntervalRemoved(this, 0, oldSize-1);
		}
		fireClearedLinkers();
	}
	
	public void editLinker(MultiPlexingByTagLinker l) {
		// For a linker already changed in place, so the whole range is reported as changed rather
		// than locating its index.
		this.fireContentsChanged(this, 0, getSize() - 1);
		this.fireChangedLinker(l);
	}

	public void deserializeFromString(String serialized) {
		// Old contents are dropped without a removal event or Listener callback. A null or empty
		// string leaves the model empty.
		list.clear();
		if (StringTools.isEmptyOrNull(serialized)) {
			return;
		}
		// String.split drops trailing empty strings, so "a;b;" yields two rows; any ";" inside a
		// linker's own serialized form would split it.
		String[] rows = serialized.split(MAIN_SEPARATOR);
		for (String row : rows) {
			list.add(new MultiPlexingByTagLinker(row, ctx));
		}
		this.fireIntervalAdded(this, 0, list.size());
	}
	
	public static MultiPlexingTagListModel createInstanceFromString(
			MultiPlexTagStructureKey key) {
		String serialized = key.get();
		MultiPlexingTagContext ctx = key.getTagContext();
		return createInstanceFromString(serialized, ctx);
	}
	
	public static MultiPlexingTagListModel createInstanceFromString(String serialized) {
		return createInstanceFromString(serialized, DefaultMultiPlexingTagContext.DEFAULT_INSTANCE);
	}
	
	public static MultiPlexingTagListModel createInstanceFromString(String serialized, MultiPlexingTagContext ctx) {
		// Keywords map to fixed layouts: "unpaired" gives a barcode linker followed by a sequence
		// linker, and "paired" gives only a sequence linker. Both are built with the default
		// context rather than ctx.
		if ("unpaired".equals(serialized)) {
			return createDefaultInstance(false);
		}
		if ("paired".equals(serialized)) {
			return createDefaultInstance(true);
		}
		MultiPlexingTagListModel model = new MultiPlexingTagListModel(ctx);
		model.deserializeFromString(serialized);
		return model;
	}
	
	private static MultiPlexingTagListModel createDefaultInstance(boolean paired) {
		MultiPlexingTagListModel model = new MultiPlexingTagListModel();
		if (!paired) {
			model.addLinker(new MultiPlexingByTagLinker(MultiPlexingByTagLinker.DefaultLinkerType.MULTIPLEX_BARCODE));
		}
		model.addLinker(new MultiPlexingByTagLinker(MultiPlexingByTagLinker.DefaultLinkerType.MULTIPLEX_SEQUENCE));
		return model;
	}

	/**
	 * Inverse of deserializeFromString. The separator goes only between rows, so an empty model
	 * serializes to "" and one linker gives its string unchanged.
	 */
	public String serializeToString() {
		final StringBuilder sb = new StringBuilder();
		for (MultiPlexingByTagLinker linker : list) {
			if (sb.length() > 0) {
				sb.append(MAIN_SEPARATOR);
			}
			sb.append(linker.serializeToString());
		}
		return sb.toString();
	}

	@Override
	public Iterator<MultiPlexingByTagLinker> iterator() {
		return list.iterator();
	}
	
	public void addLinker(MultiPlexingByTagLinker l) {
		// The linker is appended before the events so the reported index, the new last position,
		// is valid when listeners read the model.
		list.add(l);
		int n = getSize() - 1;
		this.fireIntervalAdded(this, n, n);
		fireAddedLinker(l);
	}
	
	public void moveUp(MultiPlexingByTagLinker linker) {
		// An index below 1 covers both the first element and a linker that is not present (-1);
		// either way nothing moves.
		int index = list.indexOf(linker);
		if (index < 1) {
			return;
		}
		int prevIndex = index - 1;
		final MultiPlexingByTagLinker prevLinker = list.get(prevIndex);
		// Swaps the two neighbours in place, so one changed event spanning both indices is enough.
		list.set(prevIndex, linker);
		list.set(index, prevLinker);
		this.fireContentsChanged(this, prevIndex, index);
		this.fireMovedLinker(linker);
	}
	
	public void moveDown(MultiPlexingByTagLinker linker) {
		int index = list.indexOf(linker);
		// A linker that is already last is left where it is.
		if (index >= list.size() - 1) {
			return;
		}
		int nextIndex = index + 1;
		final MultiPlexingByTagLinker nextLinker = list.get(nextIndex);
		list.set(nextIndex, linker);
		list.set(index, nextLinker);
		this.fireContentsChanged(this, index, nextIndex);
		this.fireMovedLinker(linker);
	}

	public void removeLinker(MultiPlexingByTagLinker l) {
		final int oldSize = list.size();
		ListIterator<MultiPlexingByTagLinker> i = list.listIterator();
		while (i.hasNext()) {
			MultiPlexingByTagLinker linker = i.next();
			// Compares by identity, not equals, so an equal but distinct linker is not removed;
			// the loop continues, so repeated occurrences of the same instance are each removed.
			if (linker == l) {
				i.remove();
				this.fireIntervalRemoved(this, 0, oldSize-1);
				this.fireRemovedLinker(l);
			}
		}
	}

	public boolean containsMultipleBarcodes() {
		return getBarcodesCount() > 1;
	}

	public boolean containsBarcode() {
		return getBarcodesCount() > 0;
	}
	
	public boolean containsSequence() {
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.isSequence()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts only linkers flagged as barcodes; containsBarcode and containsMultipleBarcodes are
	 * thresholds on this count.
	 */
	public int getBarcodesCount() {
		int count = 0;
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.isBarcode()) {
				count++;
			}
		}
		return count;
	}

	public MultiPlexingByTagLinker getLinker(int index) {
		return list.get(index);
	}

	/**
	 * The index counts barcode linkers only. For [sequence, barcode of length 6, barcode of length
	 * 8], index 1 returns 8, and index 2 returns -1.
	 */
	public int getBarcodeLength(int index) {
		int i = 0;
		for (MultiPlexingByTagLinker linker : list) {
			if (linker.isBarcode()) {
				if (i == index) {
					return linker.getFixedLength();
				}
				i++;
			}
		}
		return -1;
	}

	public void updateLinker(int i, MultiPlexingByTagLinker l) {
		final MultiPlexingByTagLinker old = getLinker(i);
		// Equality is judged by serialized form, so a replacement that serializes identically is
		// ignored and fires no events.
		if (old.serializeToString().equals(l.serializeToString())) {
			return;
		}
		list.set(i, l);
		this.fireContentsChanged(this, i, i+1);
		this.fireChangedLinker(l);
	}
	
	private void fireAddedLinker(MultiPlexingByTagLinker linker) {
		for (Listener listener : listeners) {
			listener.onLinkerAdded(linker);
		}
	}

	private void fireRemovedLinker(MultiPlexingByTagLinker linker) {
		for (Listener listener : listeners) {
			listener.onLinkerRemoved(linker);
		}
	}

	private void fireClearedLinkers() {
		for (Listener listener : listeners) {
			listener.onLinkersCleared();
		}
	}

	private void fireChangedLinker(MultiPlexingByTagLinker linker) {
		for (Listener listener : listeners) {
			listener.onLinkerChanged(linker);
		}
	}

	private void fireMovedLinker(MultiPlexingByTagLinker linker) {
		for (Listener listener : listeners) {
			listener.onLinkerMoved(linker);
		}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public String toString() {
		return serializeToString();
	}

	@Override
	public List<? extends MultiPlexingByTagLinker> getLinkers() {
		// Returns the backing list itself, so changes made through it bypass all events.
		return list;
	}

	public interface Listener {
		void onLinkerAdded(MultiPlexingByTagLinker linker);
		void onLinkerRemoved(MultiPlexingByTagLinker linker);
		void onLinkersCleared();
		void onLinkerChanged(MultiPlexingByTagLinker linker);
		void onLinkerMoved(MultiPlexingByTagLinker linker);		
	}
	
	/**
	 * Routes all five callbacks to onAnyChange, so a subclass only implements that one method.
	 */
	public abstract static class AnyChangeListener implements Listener {
		@Override
		public void onLinkerAdded(MultiPlexingByTagLinker linker) {
			onAnyChange();
		}
		@Override
		public void onLinkerRemoved(MultiPlexingByTagLinker linker){
			onAnyChange();
		}
		@Override
		public void onLinkerChanged(MultiPlexingByTagLinker linker) {
			onAnyChange();
		}
		@Override
		public void onLinkersCleared() {
			onAnyChange();
		}
		@Override
		public void onLinkerMoved(MultiPlexingByTagLinker linker) {
			onAnyChange();
		}
		public abstract void onAnyChange();
	}
}
