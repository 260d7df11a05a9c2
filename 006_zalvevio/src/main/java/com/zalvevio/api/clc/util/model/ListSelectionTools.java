/*
 * Lets a list view whose rows are reordered or filtered by a Permutation work with permuted row
 * indices, while the real selection stays in a base model in base indices, and turns mouse and key
 * events into selection changes. PermutedListSelectionModel maps every write back through the
 * inverse permutation and maps reads forward. It listens to the base model and re-fires base
 * changes to its own listeners, translated to permuted indices. During its own writes, the
 * isUpdatingBaseModel flag silences that forwarding, and the writing method fires one event of its
 * own afterwards. A proxy keeps receiving base changes until detachSelectionModel is called on it.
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

public final class ListSelectionTools {
	
	private ListSelectionTools(){}
	
	/* -------------------------------------------------------------------- *
	 * Custom selection models
	 * -------------------------------------------------------------------- */
	
	public final static class PermutedListSelectionModel implements PermutableListSelectionModel{
		
		/**
		 * Holds the actual selection in base (unpermuted) indices; every query and change made
		 * through this proxy ends up here.
		 */
		private final PermutableListSelectionModel baseModel;
		private final ListSelectionListener baseModelListener;
		/**
		 * permutation maps a base index to a permuted index, and the result can be negative (the
		 * checks below skip such rows); inverse maps a permuted index back to its base index.
		 */
		private final Permutation permutation, inverse;
		private final List<ListSelectionListener> listeners = new CopyOnWriteArrayList<ListSelectionListener>();
		
		/**
		 * True while this proxy is writing to the base model, so the base listener drops the
		 * events those writes cause.
		 */
		private boolean isUpdatingBaseModel;
		
		public PermutedListSelectionModel(PermutableListSelectionModel baseModel, Permutation permutation){
			this.permutation = permutation;
			this.inverse = permutation.getInverse();
			this.baseModel = baseModel;
			// Forwards changes made directly on the base model, translated into the permuted index
			// space.
			baseModelListener = new ListSelectionListener(){
				@Override
				public void valueChanged(ListSelectionEvent e){
					if(isUpdatingBaseModel){
						return;
					}
					int baseFirstChange = e.getFirstIndex();
					int baseLastChange = e.getLastIndex();
					int permFirstChange = -1;
					int permLastChange = -1;
					// A change spanning more than 10 base rows is not mapped row by row and is
					// reported as the whole permuted range; for example, base rows 3..20
					// (difference 17) become 0..newLength-1.
					if(10 < baseLastChange - baseFirstChange){
						permFirstChange = 0;
						permLastChange = permutation.getNewLength() -1;
					}else if(0 <= baseFirstChange){
						for(int i = baseFirstChange; i <= baseLastChange; i++){
							int perm = permutation.getNewId(i);
							if(0 <= perm){
								permFirstChange = permFirstChange < 0 ? perm : Math.min(permFirstChange, perm);
								permLastChange = Math.max(permLastChange, perm);
							}
						}
					}
					ListSelectionEvent permEvent = new ListSelectionEvent(PermutedListSelectionModel.this, permFirstChange, permLastChange, e.getValueIsAdjusting());
					for(ListSelectionListener listener : listeners){
						listener.valueChanged(permEvent);
					}
				}
			};
			this.baseModel.addListSelectionListener(baseModelListener);
		}
		
		@Override
		public boolean isSelectedIndex(int permIndex){
			// Indices outside the permuted range count as unselected without querying the base
			// model.
			if(0 <= permIndex && permutation.getNewLength() > permIndex){
				return baseModel.isSelectedIndex(inverse.getNewId(permIndex));
			}
			return false;
		}
		
		@Override
		public boolean isSelectionEmpty(){
			return baseModel.isSelectionEmpty();
		}
		
		@Override
		public int getAnchorSelectionIndex(){
			// A negative base anchor (no anchor) is returned unchanged; otherwise it is mapped,
			// which can itself give a negative value.
			int baseAnchor = baseModel.getAnchorSelectionIndex();
			if(0 > baseAnchor){
				return baseAnchor;
			}
			return permutation.getNewId(baseAnchor);
		}
		
		@Override
		public int getLeadSelectionIndex(){
			int baseLead = baseModel.getLeadSelectionIndex();
			if(0 > baseLead){
				return baseLead;
			}
			return permutation.getNewId(baseLead);
		}
		
		@Override
		public int getMaxSelectionIndex(){
			if(baseModel.isSelectionEmpty()){
				return -1;
			}
			// The permuted maximum is not simply the image of the base maximum, so every base
			// index from the base minimum to the base maximum is mapped and the largest result is
			// kept.
			int baseMin = baseModel.getMinSelectionIndex();
			int baseMax = baseModel.getMaxSelectionIndex();
			int permMax = -1;
			for(int i = baseMin; i <= baseMax; i++){
				permMax = Math.max(permMax, permutation.getNewId(i));
			}
			return permMax;
		}
		
		@Override
		public int getMinSelectionIndex(){
			if(baseModel.isSelectionEmpty()){
				return -1;
			}
			int baseMin = baseModel.getMinSelectionIndex();
			int baseMax = baseModel.getMaxSelectionIndex();
			// newLength works as a sentinel above any valid index; if no base index in the range
			// maps to a position, the method returns -1.
			int permMin = permutation.getNewLength();
			for(int i = baseMin; i <= baseMax; i++){
				int perm = permutation.getNewId(i);
				if(0 <= perm){
					permMin = Math.min(permMin, permutation.getNewId(i));
				}
			}
			return permMin < permutation.getNewLength() ? permMin : -1;
		}
		
		@Override
		public int getSelectionMode(){
			// A contiguous permuted interval generally maps to scattered base rows, so every mode
			// other than single selection is reported as multiple-interval selection.
			if(baseModel.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION){
				return ListSelectionModel.SINGLE_SELECTION;
			}else{
				return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
			}
		}
		
		@Override
		public boolean getValueIsAdjusting(){
			return baseModel.getValueIsAdjusting();
		}
		
		@Override
		public void addSelectionInterval(int perm0, int perm1){
			
			// Set before the first base write so that the base listener ignores all the
			// intermediate events.
			isUpdatingBaseModel = true;
			
			// Groups the per-row additions into one adjusting sequence, and ends it only if this
			// method started it.
			boolean wasAdjusting = baseModel.getValueIsAdjusting();
			if(!wasAdjusting){
				baseModel.setValueIsAdjusting(true);
			}
			// Rows are added one at a time because their base indices are not contiguous; for
			// example, permuted 2..4 might be base 9, 1 and 6.
			for(int i = Math.min(perm0, perm1); i <= Math.max(perm0, perm1); i++){
				int base = inverse.getNewId(i);
				baseModel.addSelectionInterval(base, base);
			}
			
			// The anchor and lead go to the base counterparts of perm0 and perm1, so that reading
			// them back gives the interval ends in the order the caller passed them.
			baseModel.setAnchorSelectionIndex(inverse.getNewId(perm0));
			baseModel.moveLeadSelectionIndex(inverse.getNewId(perm1));
			
			if(!wasAdjusting){
				baseModel.setValueIsAdjusting(false);
			}
			
			isUpdatingBaseModel = false;
			// Cleared before firing, then one event covers the whole permuted range.
			fireValueChanged(0, permutation.getNewLength() - 1);
			
		}
		
		@Override
		public void setSelectionInterval(int perm0, int perm1){
			
			isUpdatingBaseModel = true;
			
			int permFirst = Math.min(perm0, perm1);
			int permLast = Math.max(perm0, perm1);
			// The new selection is built in base indices and replaces the old one in a single
			// setSelection call.
			BitSet selection = new BitSet();
			for(int i = permFirst; i <= permLast; i++){
				selection.set(inverse.getNewId(i));
			}
			baseModel.setSelection(selection);
			
			baseModel.setAnchorSelectionIndex(inverse.getNewId(perm0));
			baseModel.moveLeadSelectionIndex(inverse.getNewId(perm1));
			
			isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength() - 1);
			
		}
		
		@Override
		public void removeSelectionInterval(int perm0, int perm1){
			
			isUpdatingBaseModel = true;
			
			boolean wasAdjusting = baseModel.getValueIsAdjusting();
			if(!wasAdjusting){
				baseModel.setValueIsAdjusting(true);
			}
			for(int i = Math.min(perm0, perm1); i <= Math.max(perm0, perm1); i++){
				int base = inverse.getNewId(i);
				baseModel.removeSelectionInterval(base, base);
			}
			
			// As in addSelectionInterval, the anchor and lead follow the interval ends so that
			// reading them back gives perm0 and perm1.
			baseModel.setAnchorSelectionIndex(inverse.getNewId(perm0));
			baseModel.moveLeadSelectionIndex(inverse.getNewId(perm1));
			
			if(!wasAdjusting){
				baseModel.setValueIsAdjusting(false);
			}
			
			isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength() - 1);
			
		}
		
		@Override
		public void setAnchorSelectionIndex(int permIndex){
			isUpdatingBaseModel = true;
			// Negative values such as -1, meaning no anchor, are passed on unmapped.
			if(0 > permIndex){
				baseModel.setAnchorSelectionIndex(permIndex);
			}else{
				baseModel.setAnchorSelectionIndex(inverse.getNewId(permIndex));
			}
			isUpdatingBaseModel = false;
			fireValueChanged(permIndex, permIndex);
		}
		
		@Override
		public void setLeadSelectionIndex(int permIndex){
			isUpdatingBaseModel = true;
			if(0 > permIndex){
				baseModel.setLeadSelectionIndex(permIndex);
			}else{
				baseModel.setLeadSelectionIndex(inverse.getNewId(permIndex));
			}
			isUpdatingBaseModel = false;
			fireValueChanged(permIndex, permIndex);
		}
		
		@Override
		public void setSelectionMode(int selectionMode){
			isUpdatingBaseModel = true;
			// Mirrors getSelectionMode: only single selection is kept, and any other mode becomes
			// multiple-interval.
			if(selectionMode == ListSelectionModel.SINGLE_SELECTION){
				baseModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}else{
				baseModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}
			isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength() - 1);
		}
		
		@Override
		public void setValueIsAdjusting(boolean valueIsAdjusting){
			isUpdatingBaseModel = true;
			baseModel.setValueIsAdjusting(valueIsAdjusting);
			isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength() - 1);
		}
		
		@Override
		public void clearSelection(){
			isUpdatingBaseModel = true;
			baseModel.clearSelection();
			isUpdatingBaseModel = false;
			fireValueChanged(0, permutation.getNewLength() - 1);
		}
		
		@Override
		public void moveLeadSelectionIndex(int leadIndex){
			// The flag is not set here, so the base model's own events reach this proxy's
			// listeners through the base listener, translated.
			baseModel.moveLeadSelectionIndex(inverse.getNewId(leadIndex));
		}
		
		@Override
		public void addListSelectionListener(ListSelectionListener x){
			listeners.add(x);
		}
		
		@Override
		public void removeListSelectionListener(ListSelectionListener x){
			listeners.remove(x);
		}
		
		@Override
		public void insertIndexInterval(int index, int length, boolean before){
			// Changing the row count through this proxy is not supported; every call throws.
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void removeIndexInterval(int index0, int index1){
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void setSelection(BitSet selection){
			// Each set bit is a permuted index and is mapped to its base index; an empty set
			// clears the base selection.
			BitSet permutedSelection = new BitSet();
			for(int i = selection.nextSetBit(0); i >= 0; i = selection.nextSetBit(i+1)){
			     permutedSelection.set(inverse.getNewId(i));
			}
			baseModel.setSelection(permutedSelection);
		}
		
		/**
		 * Stops forwarding base changes; until this is called, the base model keeps a reference to
		 * this proxy through its listener.
		 */
		public void detach(){
			baseModel.removeListSelectionListener(baseModelListener);
		}
		
		private void fireValueChanged(int first, int last){
			// The adjusting flag reported to listeners is read from the base model.
			ListSelectionEvent event = new ListSelectionEvent(this, first, last, getValueIsAdjusting());
			for(ListSelectionListener listener : listeners){
				listener.valueChanged(event);
			}
		}
		
	}
	
	public static PermutedListSelectionModel createPermutationProxy(
			PermutableListSelectionModel baseModel,
			Permutation permutation){
		// Permutations that report any inserted positions are rejected with
		// IllegalArgumentException.
		if(0 < permutation.getInsertCount()){
			throw new IllegalArgumentException("Inserting permutations are not supported");
		}
		return new PermutedListSelectionModel(baseModel, permutation);
	}
	
	public static void detachSelectionModel(ListSelectionModel selectionModel){
		// Any other model type is ignored, so callers may pass whatever model they hold.
		if(selectionModel instanceof PermutedListSelectionModel){
			((PermutedListSelectionModel)selectionModel).detach();
		}
	}
	
	/* -------------------------------------------------------------------- *
	 * Helper methods
	 * -------------------------------------------------------------------- */
	
	/**
	 * Returns the set of indices that are currently selected in 
	 * {@code selectionModel}, in ascending order.
	 * @param selectionModel a selection model
	 * @return the set of indices that are currently selected in 
	 * {@code selectionModel}.
	 */
	public static SortedSet<Integer> getSortedSelectedIndices(
			ListSelectionModel selectionModel){
		// Tests each index from the minimum to the maximum selection index; for example, a
		// selection of 2, 3 and 7 tests 2..7 and keeps three values, and an empty selection gives
		// an empty set.
		SortedSet<Integer> result = new TreeSet<Integer>();
		if(!selectionModel.isSelectionEmpty()){
			int min = selectionModel.getMinSelectionIndex();
			int max = selectionModel.getMaxSelectionIndex();
			for(int i = min; i <= max; i++){
				if(selectionModel.isSelectedIndex(i)){
					result.add(i);
				}
			}
		}
		return result;
	}
	
	/* -------------------------------------------------------------------- *
	 * Methods that handle mouse clicks to implement row selection
	 * -------------------------------------------------------------------- */
	
	public static Object updateSelectionModel(
			MouseEvent e,
			int index,
			ListSelectionModel selectionModel,
			Object state){
		
		// only single clicks with no button or the first button are handled
		if(1 < e.getClickCount() || (e.getButton() & ~MouseEvent.BUTTON1) != 0){
			return state;
		}
		
		// state represent a toggle state for element selection
		Boolean toggleState;
		// The return value of the previous call is passed back in as state; anything other than a
		// Boolean starts as true.
		if(state instanceof Boolean){
			toggleState = (Boolean)state;
		}else{ // default
			toggleState = true;
		}
		// Read before any change, so shift and drag ranges start from the anchor set by the
		// previous event.
		int anchor = selectionModel.getAnchorSelectionIndex();
		int id = e.getID();
		
		switch(id){
		case MouseEvent.MOUSE_PRESSED:
			if(0 > index){ // click in unused space
				selectionModel.clearSelection();
				break;
			}
			// Records whether this press selects or deselects, so a later drag with control or
			// command held adds (true) or removes (false) over the swept range.
			toggleState = !selectionModel.isSelectedIndex(index);
			// The press starts an adjusting sequence, which a release or the pointer leaving the
			// component ends.
			selectionModel.setValueIsAdjusting(true);
			if(Platform.isControlOrCommandDown(e)){
				// With control or command held, shift adds the range from the anchor to the
				// clicked row, and a plain click toggles the clicked row.
				if(0 <= anchor && e.isShiftDown()){
					selectionModel.addSelectionInterval(anchor, index);
				}else{
					if(selectionModel.isSelectedIndex(index)){
						selectionModel.removeSelectionInterval(index, index);
					}else{
						selectionModel.addSelectionInterval(index, index);
					}
				}
			}else{
				// Without control or command, shift replaces the selection with the range from the
				// anchor to the clicked row, and a plain click selects only the clicked row.
				if(0 <= anchor && e.isShiftDown()){
					selectionModel.setSelectionInterval(anchor, index);
				}else{
					selectionModel.setSelectionInterval(index, index);
				}
			}
			break;
			
		case MouseEvent.MOUSE_RELEASED:
			selectionModel.setValueIsAdjusting(false);
			toggleState = true;
			break;
			
		case MouseEvent.MOUSE_EXITED:
			// leaving the component ends the adjustment as well
			selectionModel.setValueIsAdjusting(false);
			toggleState = true;
			break;
		
		case MouseEvent.MOUSE_DRAGGED:
			// A drag without an anchor changes nothing.
			if(0 <= anchor){
				if(Platform.isControlOrCommandDown(e)){
					if(toggleState){
						selectionModel.addSelectionInterval(anchor, index);
					}else{
						selectionModel.removeSelectionInterval(anchor, index);
					}
				}else{
					selectionModel.setSelectionInterval(anchor, index);
				}
			}
			break;
			
		}
		return toggleState;
		
	}
	
	public static void updateSelectionModel(
			KeyEvent event,
			ListSelectionModel selectionModel,
			int rowCount){
		// Only KEY_PRESSED is handled; typed and released events pass through untouched.
		if(event.getID() != KeyEvent.KEY_PRESSED){
			return;
		}
		if(Platform.isControlOrCommandDown(event) && event.getKeyCode() == KeyEvent.VK_A){
			selectionModel.setSelectionInterval(0, rowCount - 1);
			event.consume();
		}else if(event.getKeyCode() == KeyEvent.VK_ESCAPE){
			selectionModel.clearSelection();
			event.consume();
		}else if(event.isShiftDown() && event.getKeyCode() == KeyEvent.VK_DOWN){
			int anchor = selectionModel.getAnchorSelectionIndex();
			int lead = selectionModel.getLeadSelectionIndex();
			// Shift+Down moves the lead one row down and keeps the anchor; for example, anchor 2
			// and lead 5 with 10 rows give 2..6. It stops at the last row, but the event is still
			// consumed.
			if(0 <= anchor && 0 <= lead && lead < rowCount - 1){
				selectionModel.setSelectionInterval(anchor, lead + 1);
			}
			event.consume();
		}else if(event.isShiftDown() && event.getKeyCode() == KeyEvent.VK_UP){
			int anchor = selectionModel.getAnchorSelectionIndex();
			int lead = selectionModel.getLeadSelectionIndex();
			// Shift+Up stops at row 0, and the event is consumed even when nothing changes.
			if(0 <= anchor && 0 < lead){
				selectionModel.setSelectionInterval(anchor, lead - 1);
			}
			event.consume();
		}
	}
	
	public static void updateSelectionModel(
			MouseEvent e,
			int first, int last,
			ListSelectionModel selectionModel){
		
		// Treats first..last as one unit; only single clicks of button 1 are handled.
		if(e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1){
			if(Platform.isControlOrCommandDown(e)){
				// With control or command held, the block is removed only when every row in it is
				// already selected; otherwise the whole block is added. For example, 3..5 with row
				// 4 unselected adds 3..5.
				boolean alreadySelected = true;
				for(int i = first; i <= last; i++){
					if(!selectionModel.isSelectedIndex(i)){
						alreadySelected = false;
						break;
					}
				}
				if(alreadySelected){
					selectionModel.removeSelectionInterval(first, last);
				}else{
					selectionModel.addSelectionInterval(first, last);
				}
			}else{
				selectionModel.setSelectionInterval(first, last);
			}
		}
		
	}
	
}
