/*
 * Writes a realigned block back into the columns from start to end of an alignment, all inside one
 * "realign" undo and event block, then records the history entry. Each sequence name in
 * newAlignment is parsed as the row index in the target alignment.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.concurrent.Callable;

class AlignmentRealigner implements Callable<Object>{
	final Alignment alignment;
	final Alignment newAlignment;
	final int end;
	final int start;
	final HistoryEntry entry;
	final AlignmentEngine engine;

	AlignmentRealigner(final AlignmentEngine engine,
			final Alignment alignment, final Alignment newAlignment,
			final int end, final int start, final HistoryEntry entry) {
		this.engine=engine;
		this.alignment=alignment;
		this.newAlignment=newAlignment;
		this.end=end;
		this.start=start;
		this.entry=entry;
	}

	public Object call(){
		alignment.startUndoAndEventBlock("realign");
		int newLen=newAlignment.getLength();
		int wTrim=0;
		// A shorter block keeps the old width in the mask, leaving the tail false, and trims it
		// later. Example: start 10, end 20, newLen 7 gives wTrim 3, a mask of 10, removal of
		// columns 17 to 20 and selection 10 to 17.
		if(newLen<end-start){
			wTrim=(end-start)-newLen;
		}
		boolean[] mask=new boolean[newLen+wTrim];
		// A longer block first needs gap columns at end. Example: newLen 12 over width 10 inserts
		// 2, and the selection becomes 10 to 22.
		if(end-start<mask.length){
			alignment.insertGapColumns(end,mask.length-(end-start));
		} 
		for(int i=0;i<newAlignment.getSequenceCount();i++){
			int index=Integer.parseInt(newAlignment.getSequence(i).getName());
			// The mask is true where the sequence has a residue in the new column and false where
			// it has a gap. Entries at newLen and beyond are never set, so they stay false.
			for(int k=0;k<newLen;k++){
				if(newAlignment.getSequencePosition(i,k)<0){
					mask[k]=false;
				}else{
					mask[k]=true;
				}
			}
			alignment.changeAlignment(index,start,mask);
		}	
		if(wTrim>0){   
			alignment.removeColumns(start+newLen, start+newLen+wTrim);
		}
		if(end-start<mask.length){
			alignment.getSelection().setRegion(new Region(start,start+mask.length));
		}
		if(wTrim>0){
			alignment.getSelection().setRegion(new Region(start,end-wTrim)); 
		}
		alignment.addHistory(entry);
		alignment.endUndoAndEventBlock();
		return null;
	}
	}
