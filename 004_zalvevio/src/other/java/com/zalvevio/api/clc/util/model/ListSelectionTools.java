/*
 * Helpers for Swing ListSelectionModel: a proxy model that shows a base BulkListSelectionModel's
 * selection through a Permutation, plus static routines that turn mouse and key events into
 * selection changes and collect the selected indices. The proxy maps view indices to base indices
 * through the permutation's inverse for every read and write, and maps base indices to view
 * indices with the permutation itself. Each write sets isUpdatingBaseModel so the proxy's own
 * listener ignores the events the base fires in response; the write then fires a single event of
 * its own. A base change made elsewhere is re-fired with a mapped range. The proxy stays
 * registered on the base model until detach or detachSelectionModel is called.
 */
package com.zalvevio.api.clc.util.model;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.tools.Platform;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Several helper methods for ListSelectionModels
 * 
 */
public final class ListSelectionTools {
	
	private ListSelectionTools(){
		
	}
	
	/**
	 * Any permutation with a positive insert count is rejected with IllegalArgumentException, so
	 * only reordering and deleting permutations reach the proxy.
	 */
	public static PermutedListSelectionModel createPermutationProxy(final BulkListSelectionModel model, final Permutation permutation) {
		if (0<permutation.getInsertCount()){
			throw new IllegalArgumentException("Inserting permutations are not supported");
		}
		
		return new PermutedListSelectionModel(model, permutation);
	}
	
	/**
	 * Creates a ListSelectionModel Proxy that maps the indices of the baseModel
	 * using the given permutation.
	 * 
	 * Only supports reordering and deleting permutations.
	 */
	public static final class PermutedListSelectionModel implements ListSelectionModel{

		private final BulkListSelectionModel baseModel;
		private final Permutation permutation;
		/**
		 * Maps view indices back to base indices; it is taken once in the constructor and used by
		 * every write and by isSelectedIndex.
		 */
		private final Permutation inverse;
		private final ListSelectionListener baseModelListener;
		private final List<ListSelectionListener> listeners = new CopyOnWriteArrayList<ListSelectionListener>();
		/**
		 * True while a write of this proxy is changing the base model, so the base listener drops
		 * the echoed events and the write fires one event itself afterwards.
		 */
		private boolean isUpdatingBaseModel;
		
		/**
		 * @param baseModel the model whose selection is mapped
		 * @param permutation maps indices of the base model to indices of this model
		 */
		public PermutedListSelectionModel(final BulkListSelectionModel baseModel, final Permutation permutation){
			this.permutation = permutation;
			this.inverse = permutation.getInverse();
			this.baseModel = baseModel;

			this.baseModelListener = new ListSelectionListener(){
				@Override
				public void valueChanged(ListSelectionEvent event) {
					if (isUpdatingBaseModel){
						return;
					}

					int firstIndex = event.getFirstIndex();
					int lastIndex = event.getLastIndex();

					int min = -1;
					int max = -1;

					// A base range spanning more than 10 indices is not mapped one by one; the
					// whole view range is reported instead. For example, first 3 and last 20
					// differ by 17, so the event covers 0 to newLength-1.
					if (10 < lastIndex-firstIndex) {
						min = 0;
						max = permutation.getNewLength()-1;
					} else {
						// With a negative first index, min and max stay -1 and the event is fired
						// with -1, -1.
						if (0 <= firstIndex) {
							for (int i = firstIndex; i <= lastIndex; i++) {
								int newId = permutation.getNewId(i);
								// Base indices the permutation deletes map to negative ids and are
								// skipped; if all are deleted, the event still fires with -1, -1.
								if (0 <= newId) {
									min = min < 0 ? newId : Math.min(min, newId);
									max = Math.max(max, newId);
								}
							}
						}
					}

					final ListSelectionEvent newEvent = new ListSelectionEvent(
							PermutedListSelectionModel.this, 
							min, 
							max,
							event.getValueIsAdjusting()
							);
					for (final ListSelectionListener listener : listeners) {
						listener.valueChanged(newEvent);
					}
				}
			};

			// The listener is registered here and removed only by detach.
			this.baseModel.addListSelectionListener(baseModelListener);
		}
		
		/**
		 * {@inheritDoc} 
		 */
		@Override
		public boolean isSelectedIndex(final int index) {
			if (index<0) return false;
			// View indices outside 0..newLength-1 are unselected by definition and never reach the
			// inverse.
			if (permutation.getNewLength() <= index) return false;

			return baseModel.isSelectedIndex(inverse.getNewId(index));
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public boolean isSelectionEmpty() {
			return (this.baseModel.isSelectionEmpty());
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public int getAnchorSelectionIndex() {
			int baseAnchor = baseModel.getAnchorSelectionIndex();
			if (baseAnchor<0){
				return baseAnchor;
			}
			
			// A base anchor the permutation deletes comes back as whatever negative id the
			// permutation gives.
			return this.permutation.getNewId(baseAnchor);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public int getLeadSelectionIndex() {
			int baseLead = baseModel.getLeadSelectionIndex();
			if (baseLead<0){
				return baseLead;
			}
			
			return this.permutation.getNewId(baseLead);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public int getMaxSelectionIndex() {
			if (baseModel.isSelectionEmpty()){
				return -1;
			}
			
			int minIndex = baseModel.getMinSelectionIndex();
			int maxIndex = baseModel.getMaxSelectionIndex();
			int result = -1;
			
			// Every base index from the base min to the base max is mapped, selected or not,
			// because the permutation can scatter them; deleted ids are negative and never beat
			// the start value -1.
			for (int i = minIndex; i <= maxIndex; i++) {
				result = Math.max(result, permutation.getNewId(i));
			}
			
			return result;
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public int getMinSelectionIndex() {
			if (baseModel.isSelectionEmpty()){
				return -1;
			}
			
			int minIndex = baseModel.getMinSelectionIndex();
			int maxIndex = baseModel.getMaxSelectionIndex();
			// newLength serves as a sentinel larger than any view index; if no index in the span
			// maps to a non-negative id, -1 is returned. Example: base min 2, max 4, with 2→-1,
			// 3→5, 4→1 gives 1.
			int result = permutation.getNewLength();
			
			for (int i = minIndex; i <= maxIndex; i++) {
				if (permutation.getNewId(i)<0){
					continue;
				}
				result = Math.min(result,permutation.getNewId(i));
			}
			
			return result<permutation.getNewLength() ? result : -1;
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public int getSelectionMode() {
			if (baseModel.getSelectionMode()==ListSelectionModel.SINGLE_SELECTION){
				return ListSelectionModel.SINGLE_SELECTION;
			}
			
			// every other mode is reported as multiple interval selection
			return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public boolean getValueIsAdjusting() {
			return (this.baseModel.getValueIsAdjusting());
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void addSelectionInterval(final int index0, final int index1) {
			this.isUpdatingBaseModel = true;
			// When the caller is not already adjusting, the base is held in adjusting mode for the
			// per-index loop and released afterwards, so its listeners can treat the steps as one
			// change.
			boolean isAdjusting = baseModel.getValueIsAdjusting();
			if (!isAdjusting){
				baseModel.setValueIsAdjusting(true);
			}

			int fromIndex = Math.min(index0, index1);
			int toIndex = Math.max(index0, index1);

			// A contiguous view range can map to scattered base indices, so each one is added
			// separately; view 0..2 could become base 5, 1 and 3.
			for (int i = fromIndex; i <= toIndex; i++) {
				int index = inverse.getNewId(i);
				baseModel.addSelectionInterval(index, index);
			}

			// Anchor and lead come from the unsorted index0 and index1, which keeps the direction
			// of the gesture.
			baseModel.setAnchorSelectionIndex(inverse.getNewId(index0));
			baseModel.moveLeadSelectionIndex(inverse.getNewId(index1));

			if (!isAdjusting){
				baseModel.setValueIsAdjusting(false);
			}
			
			this.isUpdatingBaseModel = false;
			// The changed base indices are not tracked, so the whole view range is reported.
			fireValueChanged(0, permutation.getNewLength()-1);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void setSelectionInterval(final int index0, final int index1) {
			this.isUpdatingBaseModel = true;

			int fromIndex = Math.min(index0, index1);
			int toIndex = Math.max(index0, index1);

			// The bit set collects the mapped indices, and setSelection replaces the base
			// selection with it in one call, with no adjusting wrapper around it.
			BitSet newSelection = new BitSet();
			for (int i = fromIndex; i <= toIndex; i++) {
				newSelection.set(inverse.getNewId(i));
			}
			
			baseModel.setSelection(newSelection);

			baseModel.setAnchorSelectionIndex(inverse.getNewId(index0));
			baseModel.moveLeadSelectionIndex(inverse.getNewId(index1));
			
			this.isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength()-1);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void removeSelectionInterval(final int index0, final int index1) {
			this.isUpdatingBaseModel = true;
			boolean isAdjusting = baseModel.getValueIsAdjusting();
			if (!isAdjusting){
				baseModel.setValueIsAdjusting(true);
			}

			int fromIndex = Math.min(index0, index1);
			int toIndex = Math.max(index0, index1);

			for (int i = fromIndex; i <= toIndex; i++) {
				int index = inverse.getNewId(i);
				baseModel.removeSelectionInterval(index, index);
			}

			baseModel.setAnchorSelectionIndex(inverse.getNewId(index0));
			baseModel.moveLeadSelectionIndex(inverse.getNewId(index1));

			if (!isAdjusting){
				baseModel.setValueIsAdjusting(false);
			}
			
			this.isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength()-1);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void setAnchorSelectionIndex(final int index) {
			this.isUpdatingBaseModel = true;
			// A negative index is passed through unchanged; only real view indices go through the
			// inverse.
			if (index < 0 ){
				baseModel.setAnchorSelectionIndex(index);
			} else {
				baseModel.setAnchorSelectionIndex(inverse.getNewId(index));
			}
			this.isUpdatingBaseModel = false;
			// The event carries the view index as given, including a negative one.
			fireValueChanged(index, index);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void setLeadSelectionIndex(final int index) {
			this.isUpdatingBaseModel = true;
			if (index < 0 ){
				baseModel.setLeadSelectionIndex(index);
			} else {
				baseModel.setLeadSelectionIndex(inverse.getNewId(index));
			}
			
			this.isUpdatingBaseModel = false;
			fireValueChanged(index, index);
		}

		@Override
		public void setSelectionMode(final int selectionMode) {
			this.isUpdatingBaseModel = true;
			// Uses the same mapping as getSelectionMode, so SINGLE_INTERVAL_SELECTION becomes
			// MULTIPLE_INTERVAL_SELECTION on the base.
			if (selectionMode==ListSelectionModel.SINGLE_SELECTION){
				baseModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			} else {
				baseModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}
			this.isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength()-1);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void setValueIsAdjusting(final boolean valueIsAdjusting) {
			this.isUpdatingBaseModel = true;
			baseModel.setValueIsAdjusting(valueIsAdjusting);
			this.isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength()-1);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void clearSelection() {
			this.isUpdatingBaseModel = true;
			baseModel.clearSelection();
			this.isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength()-1);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void addListSelectionListener(final ListSelectionListener listener) {
			this.listeners.add(listener);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void removeListSelectionListener(final ListSelectionListener listener) {
			this.listeners.remove(listener);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void insertIndexInterval(final int index, final int length, final boolean before) {
			// The index structure is fixed by the permutation, so neither insertIndexInterval nor
			// removeIndexInterval is supported.
			throw new UnsupportedOperationException();
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void removeIndexInterval(final int index0, final int index1) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Stops listening to the base model.
		 */
		public void detach(){
			// Until this runs, the base model keeps a reference to the proxy and keeps forwarding
			// its events to the proxy's listeners.
			baseModel.removeListSelectionListener(baseModelListener);
		}
		
		/**
		 * Notifies all listeners that have registered interest for
		 * notification on this event type.
		 * 
		 * @param row0 first changed index
		 * @param row1 last changed index
		 */
		private void fireValueChanged(int row0, int row1) {
			ListSelectionEvent event = new ListSelectionEvent(
					this, 
					row0, 
					row1, 
					getValueIsAdjusting()
			);
			for (ListSelectionListener l : listeners) {
				l.valueChanged(event);
			}
		}
	}

	/**
	 * Detaches listeners added to the model if possible. Otherwise does nothing
	 * @param model
	 */
	public static void detachSelectionModel(final ListSelectionModel model) {
		// Models other than the permutation proxy have nothing to detach and are left alone.
		if (model instanceof PermutedListSelectionModel) {
			((PermutedListSelectionModel)model).detach();
		}
	}

	public static SortedSet<Integer> getSortedSelectedIndices(ListSelectionModel model) {
		SortedSet<Integer> result = new TreeSet<Integer>();
		if (model.isSelectionEmpty()){
			return result;
		}

		int lowIndex = model.getMinSelectionIndex();
		int hiIndex = model.getMaxSelectionIndex();
		// Tests every index between min and max, so the cost grows with that span; the TreeSet
		// returns them in ascending order.
		for (int index = lowIndex; index <= hiIndex; index++) {
			if (model.isSelectedIndex(index)) {
				result.add(index);
			}
		}
		
		return result;
	}
	
	/**
	 * Handle selection of component using mouse
	 * @param mouseEvent
	 * @param row
	 * @param model
	 * @param mouseEventData
	 * @return the data to pass as mouseEventData with the next event
	 */
	public static Object updateSelectionModel(final MouseEvent mouseEvent, final int row, final ListSelectionModel model, final Object mouseEventData) {
		
		// Multi-click events leave the selection alone and hand the caller's data back unchanged.
		if (mouseEvent.getClickCount()>1){
			return mouseEventData;
		}
		
		// Masking off bit 0 lets only button codes 0 and 1, NOBUTTON and BUTTON1, go on.
		if ((mouseEvent.getButton() & ~1)!=0){
			return mouseEventData;
		}

		// The value carried between events says whether the pressed row was unselected; a later
		// Ctrl/Cmd drag adds rows when it is true and removes them when it is false. It defaults
		// to TRUE without prior data.
		Boolean result = Boolean.TRUE;
		if (mouseEventData instanceof Boolean) {
			result = (Boolean) mouseEventData;
		}

		// The anchor is read before the press changes the model, so Shift extends from the
		// previous anchor.
		int anchorIndex = model.getAnchorSelectionIndex();

		switch (mouseEvent.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			if (row<0){
				model.clearSelection();
				return result;
			}
			
			// Computed before the toggle below: pressing an unselected row yields true, so the
			// following Ctrl/Cmd drag adds rows.
			result = !model.isSelectedIndex(row);					
			// Adjusting starts on press and ends on release or exit, so a press-drag-release
			// sequence forms one adjusting gesture.
			model.setValueIsAdjusting(true);
			if (Platform.isControlOrCommandDown(mouseEvent)) {
				// Ctrl/Cmd with Shift adds the anchor-to-row range to the selection instead of
				// replacing it.
				if ((0<=anchorIndex) && mouseEvent.isShiftDown()) {
					model.addSelectionInterval(anchorIndex, row);
				} else {
					if (model.isSelectedIndex(row)){
						model.removeSelectionInterval(row, row);
					} else {
						model.addSelectionInterval(row, row);
					}
				}
			} else {
				if ((0<=anchorIndex) && mouseEvent.isShiftDown()) {
					model.setSelectionInterval(anchorIndex, row);
				} else {
					model.setSelectionInterval(row, row);
				}
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			model.setValueIsAdjusting(false);
			// Reset so the next gesture starts from the default of adding.
			result = Boolean.TRUE;
			break;
		case MouseEvent.MOUSE_DRAGGED:
			// Without an anchor a drag has no range to cover and changes nothing.
			if ((0<=anchorIndex)) {
				if (Platform.isControlOrCommandDown(mouseEvent)) {
					if ((Boolean)(result)) {
						model.addSelectionInterval(anchorIndex, row);
					} else {
						model.removeSelectionInterval(anchorIndex, row);
					}
				} else {
					model.setSelectionInterval(anchorIndex, row);
				}
			}
			break;
		case MouseEvent.MOUSE_EXITED:
			model.setValueIsAdjusting(false);
			result = Boolean.TRUE;
			break;
		}
		
		return result;
	}

	public static void updateSelectionModel(final KeyEvent keyEvent, final ListSelectionModel model, final int rowCount) {
		// Only key presses are handled: Ctrl/Cmd+A, Escape, and Shift with Up or Down.
		if (keyEvent.getID()!=KeyEvent.KEY_PRESSED){
			return;
		}

		if (Platform.isControlOrCommandDown(keyEvent)){
			if (keyEvent.getKeyCode()==KeyEvent.VK_A){
				model.setSelectionInterval(0, rowCount-1);
				keyEvent.consume();
				return;
			}
		}

		if (keyEvent.getKeyCode()==KeyEvent.VK_ESCAPE){
			model.clearSelection();
			keyEvent.consume();
			return;
		}

		if (keyEvent.isShiftDown()){
			if (keyEvent.getKeyCode()==KeyEvent.VK_DOWN){
				int anchor = model.getAnchorSelectionIndex();
				int lead = model.getLeadSelectionIndex();
				// Moves the lead down one row and keeps the anchor, stopping at row rowCount-1.
				// Example: anchor 2, lead 4, rowCount 10 selects 2..5. The key is consumed even
				// when nothing moves.
				if ((0<=anchor) && (0<=lead) && (lead<rowCount-1)){
					model.setSelectionInterval(anchor, lead+1);
				}
				keyEvent.consume();
				return;
			}

			if (keyEvent.getKeyCode()==KeyEvent.VK_UP){
				int anchor = model.getAnchorSelectionIndex();
				int lead = model.getLeadSelectionIndex();
				// A lead at row 0 cannot move up, but the key is still consumed.
				if ((0<=anchor) && (0<lead)){
					model.setSelectionInterval(anchor, lead-1);
				}
				keyEvent.consume();
				return;
			}
		}
	}

	/**
	 * Handles one plain left click that covers a whole block index0..index1 at once.
	 */
	public static void updateSelectionModel(final MouseEvent mouseEvent, final int index0, final int index1, final ListSelectionModel model) {
		if (mouseEvent.getClickCount()!=1){
			return;
		}

		if (mouseEvent.getButton()!=MouseEvent.BUTTON1){
			return;
		}
		
		if (Platform.isControlOrCommandDown(mouseEvent)){
			boolean allSelected = true;
			// If index0 is greater than index1 the loop never runs and the block counts as fully
			// selected.
			for (int i = index0; i <= index1; i++) {
				if (!model.isSelectedIndex(i)){
					allSelected = false;
					break;
				}
			}
			
			// Ctrl/Cmd toggles the whole block: a fully selected block is removed, and any gap
			// makes the whole block selected.
			if (allSelected){
				model.removeSelectionInterval(index0, index1);
			} else {
				model.addSelectionInterval(index0, index1);
			}
		} else {
			model.setSelectionInterval(index0, index1);
		}
	}

}
