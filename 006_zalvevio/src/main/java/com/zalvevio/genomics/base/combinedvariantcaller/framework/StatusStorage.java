/*
 * Records, for each position in a range, whether its match and its insert subpositions are done,
 * using two bits per position plus a sorted set of (position, subPosition) pairs for partial
 * states. The two-bit code means 0 nothing done, 1 partly done, 2 inserts done without the match,
 * and 3 all done. setDone moves a position through these codes and keeps pair entries only while a
 * position with several insert slots is partly done. The query methods read the code first and
 * consult the pairs only for code 1. Sub-ranges can be copied out and written back by bit offset.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.BitSet;
import java.util.SortedSet;
import java.util.TreeSet;

//This is a memory-efficient way to store whether a position and possible variant subposition are done or not
public class StatusStorage {
	/**
	 * Pairs use subPosition -1 for the match and 0..maxInsert-1 for inserts; entries exist only
	 * for code-1 positions when maxInsert is above one.
	 */
	private SortedSet<DoubleInt> extraInfo;
	/**
	 * Bit 2*(position-start) is the low code bit and the next bit is the high one.
	 */
	private BitSet info;
	private int start, end;
	private boolean includeLast;
	
	public StatusStorage(int start, int end, boolean includeLast){
		this.start = start;
		this.end = end;
		this.includeLast = includeLast;
		info = new BitSet(getLength()*2);
		extraInfo = new TreeSet<>();
	}
	
	private int getLength(){
		int length = end-start;
		if(includeLast){
			length++;
		}
		return length;
	}
	
	/**
	 * Position must be at least start, because a lower one gives a negative bit index, which
	 * BitSet rejects.
	 */
	private int getCode(int position){
		int code = 0;
		position -= start;
		if(info.get(position<<1)){
			code  |= 1;
		}
		if(info.get((position<<1)+1)){
			code |= 2;
		}
		return code;
	}
	
	private void setCode(int position, int code){
		position -= start;
		info.set(position<<1, (code & 1) != 0);
		info.set((position<<1)+1, (code & 2) != 0);
	}
	
	/**
	 * Example with maxInsert 2: marking subPosition 0 stores (p,0) and sets code 1; marking 1 then
	 * finds 0, sees no (p,-1), sets code 2 and drops (p,0); marking -1 then sets code 3.
	 */
	public void setDone(int position, int subPosition, int maxInsert){
		int code = getCode(position);
		if(subPosition == -1){
			if(code == 0){
				if(maxInsert > 1){
					extraInfo.add(new DoubleInt(position, subPosition));
				}
				setCode(position, 1);
			} else if(code == 1){
				// With one insert slot or fewer, code 1 already means the match is done, so a
				// second mark is an error.
				if(maxInsert <= 1 || !extraInfo.add(new DoubleInt(position, subPosition))){
					throw new IllegalArgumentException("Already set as done");
				}
			} else if(code == 2){
				setCode(position, 3);
			} else {
				throw new IllegalArgumentException("Already set as done");
			}
		} else {
			if(code == 0){
				if(maxInsert > 1){
					extraInfo.add(new DoubleInt(position, subPosition));
					setCode(position, 1);
				} else {
					setCode(position, 2);
				}
			} else if(code == 1){
				if(maxInsert != 1){
					DoubleInt di = new DoubleInt(position, -1);
					boolean allFound = true;
					// Every insert slot except the one being marked must already be recorded
					// before the position can leave the partial state.
					for(int i=0;i<maxInsert;i++){
						if(i != subPosition){
							di.n2 = i;
							if(!extraInfo.contains(di)){
								allFound = false;
								break;
							}
						}
					}
					if(!allFound){
						if(!extraInfo.add(new DoubleInt(position, subPosition))){
							throw new IllegalArgumentException("Already set as done");
						}
					}
					// Completing all inserts collapses the pairs into the code, and a recorded
					// match upgrades the result to 3.
					if(allFound){
						di.n2 = -1;
						if(extraInfo.contains(di)){
							setCode(position, 3);
							extraInfo.remove(di);
						} else {
							setCode(position, 2);
						}
						for(int i=0;i<maxInsert;i++){
							if(i != subPosition){
								di.n2 = i;
								extraInfo.remove(di);
							}
						}
					}
				} else {
					setCode(position, 3);
				}
			} else if(code == 2){
				setCode(position, 3);
			} else {
				throw new IllegalArgumentException("Already set as done");
			}
		}
	}
	
	
	/**
	 * Overwrites this storage's bits from the sub-storage's start onward and merges its pairs, so
	 * the sub-storage must start within this range.
	 */
	public void insertSubStorage(StatusStorage storage){
		int subLen = 2*storage.getLength();
		int offset = 2*(storage.start-start);
		for(int i=0;i<subLen;i++){
			info.set(i+offset, storage.info.get(i));
		}
		extraInfo.addAll(storage.extraInfo);
	}
	
	public StatusStorage extractSubStorage(int start, int end, boolean includeLast){
		StatusStorage storage = new StatusStorage(start, end, includeLast);
		int length = 2*storage.getLength();
		int offset = 2*(start-this.start);
		for(int i=0;i<length;i++){
			storage.info.set(i, info.get(i+offset));
		}
		// TreeSet.subSet includes the start bound and excludes the end bound, so includeLast moves
		// the end bound one position further.
		DoubleInt startElement = new DoubleInt(start, Integer.MIN_VALUE);
		DoubleInt endElement;
		if(includeLast){
			endElement = new DoubleInt(end+1, Integer.MIN_VALUE);
		} else {
			endElement = new DoubleInt(end, Integer.MIN_VALUE);
		}
		storage.extraInfo.addAll(extraInfo.subSet(startElement, endElement));
		return storage;
	}
	
	/**
	 * Code 1 with at most one insert slot means only the match is done, so false is returned.
	 */
	public boolean isInsertDone(int position, int subPosition, int maxInsert){
		int code = getCode(position);
		if(code == 3 || code == 2){
			return true;
		}
		if(code != 0 && maxInsert > 1){
			DoubleInt di = new DoubleInt(position, subPosition);
			return extraInfo.contains(di);
		}
		return false;
	}
	
	public boolean isAllInsertsDone(int position, int maxInsert){
		int code = getCode(position);
		if(code == 3 || code == 2){
			return true;
		}
		if(code != 0 && maxInsert > 1){
			DoubleInt di = new DoubleInt(position, -1);
			if(!extraInfo.contains(di)){
				return false;
			}
			for(int i=0;i<maxInsert;i++){
				di.n2 = i;
				if(!extraInfo.contains(di)){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean isMatchDone(int position, int maxInsert){
		int code = getCode(position);
		// Code 1 counts as a finished match only when there is at most one insert slot or the
		// (position, -1) pair is recorded.
		return (code != 0 && code != 2) && ((code == 3 || maxInsert <= 1) || extraInfo.contains(new DoubleInt(position, -1)));
	}
}
