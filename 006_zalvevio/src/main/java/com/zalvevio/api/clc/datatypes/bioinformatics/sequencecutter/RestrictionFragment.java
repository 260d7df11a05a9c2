package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionFragmentValue;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A fragment between two cuts. Region positions are 1-based and inclusive: 5..14 has length 10. On
 * circular sequences the end may exceed the sequence length.
 */
public class RestrictionFragment implements Replaceable {

	private static final long serialVersionUID=1931253209880566821L;
	
	// The REGION of the fragment with positions on the SEQUENCE
	private int regionStart;
	private int regionEnd;
	// The OVERHANGS of the fragment ends
	private String overhangTL="";
	private String overhangTR="";
	private String overhangBL="";
	private String overhangBR="";
	// The duplex STUBS
	private String stubTL="";
	private String stubTR="";
	private String stubBL="";
	private String stubBR="";
	
	/**
	 * Caps how many other cutter names are stored. Any further distinct name only sets
	 * moreTrouble.
	 */
	private static final int MAX_CUTTER_TROUBLE=50;	
	private Set<String> cutterTrouble;
	private boolean moreTrouble=false;
	
	// the names of the enzymes that cut the fragment on the left and right
	private String leftEndEnzyme="";
	private String rightEndEnzyme="";
	
	// cut site information
	private int minCutPos;
	private int maxCutPos;
	private boolean maxCutPosIsOnPlusStrand;
	/**
	 * Both stay -1 until a setter is called.
	 */
	private int minCutOnStrand=-1;
	private int maxCutOnStrand=-1;
	
	private RestrictionHit hitCutPos;
	
	private SequenceCutter associatedCutter;
	/**
	 * Creates a new restriction fragment
	 * @param saveCutterTrouble whether to save which other restriction sites that were cut in the fragment
	 */
	public RestrictionFragment(boolean saveCutterTrouble) {
		// A null set means names are not collected. In that case addCutterTrouble throws and
		// getCutterTrouble returns an empty set.
		if (saveCutterTrouble) 
			cutterTrouble=new HashSet<String>();
		else
			cutterTrouble=null;
	}
	
	public void setMinCutOnStrand(int val) {
		minCutOnStrand=val;
	}
	
	public int getMinCutOnStrand() {
		return minCutOnStrand;
	}
	
	public void setMaxCutOnStrand(int val) {
		maxCutOnStrand=val;
	}
	
	public int getMaxCutOnStrand() {
		return maxCutOnStrand;
	}	
	
	public void setLeftEndEnzyme(String enzymename) {
		leftEndEnzyme=enzymename;
	}
	
	public void setRightEndEnzyme(String enzymename) {
		rightEndEnzyme=enzymename;
	}	
	
	public String getLeftEndEnzyme() {
		return leftEndEnzyme;
	}
	
	public String getRightEndEnzyme() {
		return rightEndEnzyme;
	}	
	
	public int getRegionLength() {
		return regionEnd-regionStart+1;
	}
	
	public int getRegionStart() {
		return regionStart;
	}
	
	public int getRegionEnd() {
		return regionEnd;
	}
	
	/**
	 * Returned in the order TL, TR, BR, BL, not in the order the fields are declared.
	 * setOverhangs, getStubs and setStubs use the same order.
	 */
	public String[] getOverhangs() {
		String[] overhangs=new String[4];
		overhangs[0]=overhangTL;
		overhangs[1]=overhangTR;
		overhangs[2]=overhangBR;
		overhangs[3]=overhangBL;
		return overhangs;
	}
	
	public String[] getStubs() {
		String[] stubs=new String[4];
		stubs[0]=stubTL;
		stubs[1]=stubTR;
		stubs[2]=stubBR;
		stubs[3]=stubBL;
		
		return stubs;
	}
	
	/**
	 * The array needs at least four entries, in the order TL, TR, BR, BL.
	 */
	public void setStubs(String[] stubs) {
		stubTL=stubs[0];
		stubTR=stubs[1];
		stubBR=stubs[2];
		stubBL=stubs[3];
	}	
	
	

	public void setRegionStart(int start) {
		regionStart=start;
	}
	
	public void setRegionEnd(int end) {
		regionEnd=end;
	}	
	
	/**
	 * Order of <code>overhangs</code> is TL, TR, BR, BL
	 * </br>where T=Top, B=Bottom, L=left, R=Right
	 */
	public void setOverhangs(String[] overhangs) {
		overhangTL=overhangs[0];
		overhangTR=overhangs[1];
		overhangBR=overhangs[2];
		overhangBL=overhangs[3];
	}
	
	/**
	 * Informs the fragment that another cutter is present within the fragment
	 */
	public void addCutterTrouble(String troublecutter) {
		if (cutterTrouble==null) throw new IllegalStateException("Not collecting cutter trouble");
		
		// Empty names and duplicates are ignored. Once 50 distinct names are stored, a new name
		// sets moreTrouble and is not added.
		if (troublecutter.equals("")) return;
		if (cutterTrouble.contains(troublecutter)) return;
		
		if (cutterTrouble.size()==MAX_CUTTER_TROUBLE) {
			moreTrouble=true;
			return;
		} else
			cutterTrouble.add(troublecutter);
	}
	
	public void addCutterTrouble(Set<String> troublecutters) {
		if (cutterTrouble==null) throw new IllegalStateException("Not collecting cutter trouble");

		Iterator<String> it=troublecutters.iterator();
		// Adds names until the cap is reached. Unlike the single-name overload, empty strings are
		// not skipped here.
		for (;it.hasNext() && cutterTrouble.size()<MAX_CUTTER_TROUBLE;) {
			cutterTrouble.add(it.next());
		}
		if (moreTrouble) return;
		
		// Past the cap, the remaining names are only scanned for one that is not stored yet, which
		// sets moreTrouble.
		for (;it.hasNext();) {
			String curr=it.next();
			if (!cutterTrouble.contains(curr)) {
				moreTrouble=true;
				break;
			}
		}
	}
	
	/**
	 * Returns the set of other cutters that are present in the fragment.
	 * @return the other cutters present in the fragment, or an empty set if they are not collected
	 */
	public Set<String> getCutterTrouble() {
		// Returns the stored set itself, so changes made by the caller affect this fragment.
		return cutterTrouble==null?Collections.<String>emptySet():cutterTrouble;
	}
	
	/**
	 * Method for finding out if the cuttertrouble set collects the info
	 * @return whether or not this fragment collects the set of other cutters present
	 */
	public boolean troubleCuttersCollected() {
		return cutterTrouble!=null;
	}
	
	
	/**
	 * Returns true if there is more trouble after the first <code>MAX_CUTTER_TROUBLE</code> troubles.
	 * @return true if troublecount is higher than MAX_CUTTER_TROUBLE
	 */
	public boolean hasMoreTrouble() {
		return moreTrouble;
	}

	
	public void setMinCutPos(int min) {
		minCutPos=min;
	}
	
	public void setMaxCutPos(int max) {
		maxCutPos=max;
	}
	
	public void setHitCutPos(RestrictionHit hit) {
		hitCutPos=hit;
	}
	
	public void setAssociatedSequenceCutter(SequenceCutter seqcut) {
		associatedCutter=seqcut;
	}
	
	public SequenceCutter getAssociatedSequenceCutter() {
		return associatedCutter;
	}
	
	public int getMinCutPos() {
		return minCutPos;
	}
	
	public int getMaxCutPos() {
		return maxCutPos;
	}	
	
	public RestrictionHit getHitCutPos() {
		return hitCutPos;
	}
	
	public RestrictionFragment createObject() {
		// A fresh set is built only if this fragment collects names. The cutter and the hit are
		// shared with the copy.
		RestrictionFragment tmp=new RestrictionFragment(cutterTrouble!=null);
		
		tmp.setRegionStart(regionStart);
		tmp.setRegionEnd(regionEnd);
		
		String[] tmpOverhangs=new String[4];
		tmpOverhangs[0]=overhangTL;
		tmpOverhangs[1]=overhangTR;
		tmpOverhangs[2]=overhangBR;
		tmpOverhangs[3]=overhangBL;
		tmp.setOverhangs(tmpOverhangs);
		
		if (cutterTrouble!=null)
			for (String st : cutterTrouble)
				tmp.addCutterTrouble(st);
		
		tmp.setRightEndEnzyme(rightEndEnzyme);
		tmp.setLeftEndEnzyme(leftEndEnzyme);
		tmp.setAssociatedSequenceCutter(associatedCutter);
		tmp.setMinCutPos(minCutPos);
		tmp.setMaxCutPos(maxCutPos);
		tmp.setHitCutPos(hitCutPos);
		tmp.setMaxCutPosIsOnPlusStrand(maxCutPosIsOnPlusStrand);
		
		tmp.setMaxCutOnStrand(maxCutOnStrand);
		tmp.setMinCutOnStrand(minCutOnStrand);
		
		return tmp;
	}

	public void setMaxCutPosIsOnPlusStrand(boolean assign) {
		maxCutPosIsOnPlusStrand=assign;
	}
	
	/**
	 * Is the second cut of this RestrictionFragment on the plus strand?
	 * @return true if the second cut on this fragment is on plus strand
	 */
	public boolean isMaxCutPosOnPlusStrand() {
		return maxCutPosIsOnPlusStrand;
	}
	
	public RestrictionFragment() {}
	
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		RestrictionFragmentValue rs = (RestrictionFragmentValue) obj;

		regionStart = rs.regionStart;
		regionEnd = rs.regionEnd;
		overhangTL = rs.overhangTL;
		overhangTR = rs.overhangTR;
		overhangBR = rs.overhangBR;
		overhangBL = rs.overhangBL;
		cutterTrouble = (Set<String>) rs.cutterTrouble;
		moreTrouble = rs.moreTrouble;

		// Null stubs become empty strings, so getStubs never yields null after loading.
		stubTL = rs.stubTL!=null?rs.stubTL:"";
		stubTR = rs.stubTR!=null?rs.stubTR:"";
		stubBR = rs.stubBR!=null?rs.stubBR:"";
		stubBL = rs.stubBL!=null?rs.stubBL:"";

		associatedCutter = (SequenceCutter) rs.associatedCutter;
		rightEndEnzyme = rs.rightEndEnzyme;
		leftEndEnzyme = rs.leftEndEnzyme;
		
		minCutPos = rs.minCutPos;
		maxCutPos = rs.maxCutPos;
		hitCutPos = (RestrictionHit) rs.hitCutPos;
		maxCutPosIsOnPlusStrand = rs.maxCutPosIsOnPlusStrand;

	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		RestrictionFragmentValue rv = new RestrictionFragmentValue();
		
		rv.regionStart = regionStart;
		rv.regionEnd = regionEnd;
		rv.overhangTL = overhangTL;
		rv.overhangTR = overhangTR;
		rv.overhangBR = overhangBR;
		rv.overhangBL = overhangBL;
		// A null set is written as null, which keeps "not collected" across save and load.
		rv.cutterTrouble = (Serializable) cutterTrouble;
		rv.moreTrouble = moreTrouble;
		rv.stubTL = stubTL;
		rv.stubTR = stubTR;
		rv.stubBR = stubBR;
		rv.stubBL = stubBL;
		rv.associatedCutter = associatedCutter;
		rv.rightEndEnzyme = rightEndEnzyme;
		rv.leftEndEnzyme = leftEndEnzyme;
		rv.minCutPos = minCutPos;
		rv.maxCutPos = maxCutPos;
		rv.hitCutPos = hitCutPos;
		rv.maxCutPosIsOnPlusStrand = maxCutPosIsOnPlusStrand;
		
		return rv;
	}
	
}
