/*
 * Cuts DNA sequences at restriction-enzyme hits into fragments, marks each fragment's sticky-end
 * overhangs with single-stranded features, and splices inserts into sequences. Both cutSequence
 * variants work out each fragment's bounds and call getSequenceBetweenHits once per pair of
 * neighbouring sites. On circular sequences they then join the piece that wraps past the origin
 * into one linear fragment. When a shared WorkbenchManager exists with auditing on, fragments get
 * audit entries that mark their cut ends. cutSequenceAtCutter and the replace and insert methods
 * change existing sequences in place and keep their features aligned with the new symbols.
 */
package com.zalvevio.api.clc.util.bioinformatics.restriction;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.audit.AuditEntry;
import com.zalvevio.api.base.util.audit.Auditor;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Handles restriction sites
 */
public class RestrictionSiteTools {
	
	/**
	 * Builds the fragment between two sites, or returns null when the sites overlap. A null
	 * cutter1 starts the fragment at 0 and a null cutter2 ends it at the sequence length; in those
	 * cases the matching hit is never read. For each site it takes one cut position per strand,
	 * and the difference between them is the overhang.
	 */
	public static Sequence getSequenceBetweenHits(Sequence sequence, SequenceCutter cutter1, RestrictionHit hit1, SequenceCutter cutter2, RestrictionHit hit2) {
        int dist1 = 0, dist2 = 0, pos1, maxFirst;
        if (cutter1 != null) {
        	if (hit1.isOnPosStrand()) {
        		// For a forward hit, the first site's last cut on each strand is its offset added
        		// to the hit position.
        		dist1 = cutter1.getMaxPlusPosition() + hit1.getPos();
        		dist2 = cutter1.getMaxMinusPosition() + hit1.getPos();
        	} else {
        		// For a reverse hit, the offsets are mirrored across the pattern. For example, a
        		// pattern of length 6 with minMinus 1 at hit 100 gives 6-1+100 = 105.
        		dist1 = cutter1.getPattern().length()-cutter1.getMinMinusPosition() + hit1.getPos();
        		dist2 = cutter1.getPattern().length()-cutter1.getMinPlusPosition() + hit1.getPos();
        	}        			
        }
        
        // inner and outer cut position of the first site
        if (dist1 < dist2) {
            // The fragment begins at the inner, smaller cut. For example, dist1 105 and dist2 101
            // give pos1 101 and maxFirst 105.
            pos1 = dist1;
            maxFirst = dist2;
        }else{
            pos1 = dist2;
            maxFirst = dist1;
        }
        
        // The defaults put the fragment end at the sequence end when there is no second cutter.
        int dist3 = sequence.getLength();
    	int dist4 = sequence.getLength();
        if (cutter2 != null) {
        	if (hit2.isOnPosStrand()) {
        		dist3 = cutter2.getMinPlusPosition() + hit2.getPos();
        		dist4 = cutter2.getMinMinusPosition() + hit2.getPos();
        	} else {
        		dist3 = cutter2.getPattern().length()-cutter2.getMaxMinusPosition() + hit2.getPos();
        		dist4 = cutter2.getPattern().length()-cutter2.getMaxPlusPosition() + hit2.getPos();
        	}        			
        }
        
        // inner and outer cut position of the second site
        int pos2, minSecond;
        // For the second site the outer, larger cut ends the fragment, and the smaller one is kept
        // to test for overlap.
        if (dist3 < dist4) {
        	pos2 = dist4;
        	minSecond = dist3;
        }else{
        	pos2 = dist3;
        	minSecond = dist4;
        }
        
        // The two sites overlap
        if (maxFirst>minSecond) {
        	return null;
        }
    	
        Sequence returnSequence = null;
        
        // pos2 may lie past the sequence end, as when the multi-hit cut shifts its closing hit by
        // the length. On a circular sequence, getCircularized maps such a region back onto the
        // sequence.
        Region region = new Region(pos1, pos2);
        if (!sequence.isLinear()) {
        	region = RegionTools.getCircularized(region, sequence.getLength());
        }
        
        returnSequence = sequence.getSubsequence(region);
        // Naming and adding features on the new fragment happen inside this no-undo block, which
        // is closed before returning.
        returnSequence.startNoUndoBlock();
        
        String name1;
        // The name suffix comes from the first cutter with a non-empty name, then the second
        // cutter, else it stays empty.
        if (cutter1!=null && !cutter1.getName().equals("")) {
			name1 = cutter1.getName();
		} else if (cutter2!=null && !cutter2.getName().equals("")){
			name1 = cutter2.getName();
		} else {
			name1 = "";
		}
        // The fragment's name is the source name, an underscore and the chosen enzyme name.
        returnSequence.setName(sequence.getName()+"_"+name1);
        
        // ss stuff (add dummy features for single stranded region...)
        if (dist2>pos1) {
        	// Feature coordinates are relative to the fragment start pos1. If the minus-strand cut
        	// (dist2) is the outer one, bases 0..dist2-pos1 exist only on the plus strand. For
        	// example, pos1 101 and dist2 105 give a plus feature 0..4; otherwise the plus cut is
        	// outer and the overhang is on the minus strand.
        	returnSequence.addFeature(getSingleStrandedFeature(0,dist2-pos1, Region.STRAND_PLUS));
        } else if (dist1>pos1) {
        	returnSequence.addFeature(getSingleStrandedFeature(0,dist1-pos1, Region.STRAND_MINUS));
        }
        
        // At the right end the overhang runs from the inner cut to pos2. It is on the plus strand
        // if the minus cut dist4 is the inner one, and on the minus strand if dist3 is.
        if (dist4<pos2) {
        	returnSequence.addFeature(getSingleStrandedFeature(dist4-pos1,pos2-pos1, Region.STRAND_PLUS));
        } else if (dist3<pos2) {
        	returnSequence.addFeature(getSingleStrandedFeature(dist3-pos1,pos2-pos1, Region.STRAND_MINUS));
        }
        
        returnSequence.endNoUndoBlock();
    	
        return returnSequence;
    }

	/**
	 * Cuts the sequence at the given restriction hit.
	 * @param sequence the sequence which is to be cut
	 * @param cutter the restriction enzyme
	 * @param hit the hit at which the sequence is cut
	 * @return the resulting sequences; a circular sequence results in a single linear sequence
	 */
	public static List<Sequence> cutSequence(Sequence sequence, SequenceCutter cutter, RestrictionHit hit) {
		List<Sequence> cutSequences = new ArrayList<Sequence>();
		Sequence sequence1 = null;
		Sequence sequence2 = null;
		
		// tmp1 is the last cut of the site. If it lies past the end of a circular sequence, the
		// cut wraps over the origin and needs the second branch.
		int tmp1 = cutter.getMaxPosition()+hit.getPos();
		if (!hit.isOnPosStrand()) {
			tmp1 = cutter.getPattern().length()-cutter.getMinPosition()+hit.getPos();
		}
		//	check if cutting must happen between sequence end and beginning
		if (sequence.isLinear() || tmp1<=sequence.getLength()) {
					
			// In the plain case sequence1 runs from the start to the site, and sequence2 runs from
			// the site to the end.
			sequence1 = getSequenceBetweenHits(sequence, null, null, cutter, hit);
			sequence2 = getSequenceBetweenHits(sequence, cutter, hit, null, null);
			

		} else {
			// This cutter cuts at offset 0 on both strands, so its hits mark a plain position with
			// no overhang.
			SequenceCutter dummyCutter = new SequenceCutter("","",new int[]{0},new int[]{0},1);
			
			int seqEnd = cutter.getMinPosition()+hit.getPos();
			if (!hit.isOnPosStrand()) {
				tmp1 = cutter.getPattern().length()-cutter.getMaxPosition()+hit.getPos();
			}
			
			// seqStartHit expresses the real site before the origin by subtracting the length. The
			// two fragments then share seqEndHit, a zero-offset mark at the site's first cut.
			RestrictionHit seqEndHit = new RestrictionHit(cutter.getMinPosition()+hit.getPos(), true);
			RestrictionHit seqStartHit = new RestrictionHit(hit.getPos()-sequence.getLength(), hit.isOnPosStrand());
			
			sequence1 = getSequenceBetweenHits(sequence, dummyCutter, seqEndHit, cutter, hit);
			sequence2 = getSequenceBetweenHits(sequence, cutter, seqStartHit, dummyCutter, seqEndHit);
			
		}
					
		// Audits only when a shared workbench exists and auditing is enabled. sequence1 is marked
		// at its end and sequence2 at its start.
		WorkbenchManager workbenchManager = WorkbenchManager.getSharedInstance();
		boolean iAmRunningInWorkbench = workbenchManager != null;
		if (iAmRunningInWorkbench) {
			boolean auditEnabled = workbenchManager.isAuditEnabled();
			if (auditEnabled) {
				if (sequence1 != null) {
					auditCutEnd(workbenchManager, cutter, sequence, sequence1);
				}
				if (sequence2 != null) {
					auditCutBeginning(workbenchManager, cutter, sequence, sequence2);
				}
			}
		}
				
		
		// For a circular source, sequence1 is appended after sequence2, and sequence1's features
		// are shifted by sequence2's old length. For example, lengths 40 and 60 give one linear
		// 100-long sequence with those features moved by 40.
		if (sequence1 != null && sequence2 != null && !sequence.isLinear()) {
			
			byte[] sym = sequence1.getSymbols(0,sequence1.getLength());
			
			int pos = sequence2.getLength();
			sequence2.startNoUndoBlock();			
			sequence2.replaceSymbols(sym,pos,pos);
			// Features lying over the appended stretch are removed before sequence1's shifted
			// features are added.
			FeatureTools.removeFeaturesFromRegion(sequence2, pos, pos+sym.length, null);
			
			Iterator<Feature> it = sequence1.getFeatureIterator();
			while (it.hasNext()) {
				Feature feature = it.next();
				Feature shiftedFeature = feature.getShiftedFeature(pos);
				sequence2.addFeature(shiftedFeature);
			}
			// The joined result is linear, so it is the only sequence returned in this case.
			sequence2.setLinear(true);
			sequence2.endNoUndoBlock();
		
			cutSequences.add(sequence2);
			
		} else {
			if (sequence1 !=null) {
				cutSequences.add(sequence1);
			}
			if (sequence2 !=null) {
				cutSequences.add(sequence2);
			}			
		}
		
		return cutSequences;
	}

	/**
	 * Marks an empty 0..0 region in the audit, which is the cut at the fragment's start.
	 */
	private static void auditCutBeginning(WorkbenchManager workbenchManager, SequenceCutter cutter, Sequence sequence, Sequence newSequence) {
		int from = 0;
		int to = 0;
		Region omittedRegion = new Region(from,to);
		Auditor.audit(newSequence, createCutAuditEntry(workbenchManager, cutter,sequence),omittedRegion);
	}

	/**
	 * Marks an empty region at the fragment length, which is the cut at its end.
	 */
	private static void auditCutEnd(WorkbenchManager workbenchManager, SequenceCutter cutter, Sequence sequence, Sequence newSequence) {
		int length = newSequence.getLength();
		int from = length;
		int to = length;
		Region omittedRegion = new Region(from,to);
				// auditing of restriction site
				
				Auditor.audit(newSequence, createCutAuditEntry(workbenchManager, cutter,sequence),omittedRegion);
	}

	/**
	 * Marks two empty intervals, one at the start and one at the end, for a fragment cut on both
	 * sides.
	 */
	private static void auditCutBothEnds(WorkbenchManager workbenchManager, SequenceCutter cutter, Sequence sequence, Sequence newSequence) {
		int length = newSequence.getLength();
		int from = 0;
		int to = 0;
		Interval interval1 = Interval.createSimple(from,to);
		from = length;
		to = length;
		Interval interval2 = Interval.createSimple(from,to);
		
		Region omittedRegion = new Region(CreateList.of(interval1,interval2));
		
		Auditor.audit(newSequence, createCutAuditEntry(workbenchManager, cutter,sequence),omittedRegion);
	}

	/**
	 * The entry holds the current time, the workbench user name, and notes naming the source
	 * sequence and the cutter. It needs getUserContext to be non-null.
	 */
	private static AuditEntry createCutAuditEntry(WorkbenchManager workbenchManager, SequenceCutter cutter, Sequence sequence) {
		AuditEntry auditEntry = new AuditEntry();
			
		auditEntry.setDate(new Date());
		
		auditEntry.setUserName(workbenchManager.getUserContext().getUsername());
		auditEntry.setDescription("Sequence cutted");
		auditEntry.addParameter(Pair.of("note", "Sequence "+sequence.getName() + " was cut here"));
		auditEntry.addParameter(Pair.of("cutter name",cutter.getName()));
		return auditEntry;
	}

	/**
	 * Moves sequence start point to a given position index.
	 * 
	 * @param sequence the sequence to change
	 * @param position where you wish to move the sequence start to (0-end of sequence)
	 */
	@Deprecated
	public static void moveSequenceStart(Sequence sequence, int position) {
		
		// Feature regions are worked out before any symbol changes. Each one is linearized,
		// shifted left by position, and wrapped back with getCircularized, so features before the
		// new start move to the end.
		List<Feature> shiftedFeatures = new ArrayList<Feature>(); 
		Iterator<Feature> it1 = sequence.getFeatureIterator();
		while (it1.hasNext()) {
			Feature feature = it1.next();
			feature = feature.getFeatureWithRegion(RegionTools.getCircularized(RegionTools.getLinearized(feature.getRegion(), sequence.getLength()).getShifted(-position),sequence.getLength()));
			shiftedFeatures.add(feature);
		}
		
		// Features are cleared first so that deleting and appending symbols cannot move them; the
		// precomputed ones are added at the end.
		sequence.removeAllFeatures();
		// Rotates the symbols by copying the first position symbols, deleting them, and appending
		// the copy at the end.
		Sequence s = sequence.getSubsequence(new Region(0,position));
		
		sequence.deleteSymbols(0,position);
		
		byte[] sym = s.getSymbols(0,s.getLength());
		int pos = sequence.getLength();
		sequence.replaceSymbols(sym,pos,pos);
		
		sequence.addFeatures(shiftedFeatures);
	}

	
		
	/**
	 * Cuts at every hit of one cutter. It returns the fragments in position order, or a list with
	 * just the source sequence when hits is null or empty. On circular sequences the fragment
	 * crossing the origin is joined into one.
	 */
	public static List<Sequence> cutSequence(Sequence sequence,
			SequenceCutter cutter, List<RestrictionHit> hits) {
		Sequence firstCutSeq = null;
		
		// Hits are sorted by position. Hits at the same position compare as 0, so the TreeSet
		// keeps only one of them.
		TreeSet<RestrictionHit> set = new TreeSet<RestrictionHit>(new Comparator<RestrictionHit>() {
			@Override
			public int compare(RestrictionHit o1, RestrictionHit o2) {
				return o1.getPos()-o2.getPos();
			}});
		
		
		List<Sequence> sequences = new ArrayList<Sequence>();
		RestrictionHit hitToPrev = null;
		RestrictionHit hitToFirst = null;
		SequenceCutter prevCutter = null;
		SequenceCutter cutterToFirst = null;
		
		if (Null.isEmpty(hits)) {
			sequences.add(sequence);
			return sequences;
		}
			
		set.addAll(hits);
		
		// For a circular sequence, a zero-offset mark is placed at the first cut of hits.get(0),
		// taken in the given list order. It serves as both the first left bound and the final
		// right bound.
		if (!sequence.isLinear()) {
			RestrictionHit hit1 = hits.get(0);
			int tmp1 = hit1.getPos() + cutter.getMinPosition();
			if (!hit1.isOnPosStrand()) {
				tmp1 = hit1.getPos() + cutter.getPattern().length()-cutter.getMaxPosition();
			}
			
			cutterToFirst = new SequenceCutter("","",new int[]{0},new int[]{0},1);
			hitToFirst = new RestrictionHit(tmp1, true);
			
		}
				
		// For a linear sequence both stay null, so the first fragment starts at 0.
		prevCutter = cutterToFirst;
		hitToPrev = hitToFirst;
		
		
		Iterator<RestrictionHit> it = set.iterator();
		while (it.hasNext()) {
			RestrictionHit nextHit = it.next();
			
			Sequence subSeqPart = null; 
			
			// This identity check is true only on the first pass, because hitToPrev is then
			// replaced by a real hit. That fragment is kept in firstCutSeq so it can be joined to
			// the last one.
			if (hitToPrev == hitToFirst) { 
				subSeqPart = getSequenceBetweenHits(sequence, cutterToFirst, hitToFirst, cutter, nextHit);
				firstCutSeq = subSeqPart;
			} else {
				subSeqPart = getSequenceBetweenHits(sequence, prevCutter, hitToPrev, cutter, nextHit);
			}
			// Fragments between overlapping sites come back null and are left out.
			if (subSeqPart!=null) {
				sequences.add(subSeqPart);			
			}
			hitToPrev = nextHit;
			prevCutter = cutter;
				
		}
		
		// The last fragment runs from the last hit to the end of a linear sequence, or back round
		// to the first mark.
		if (hitToPrev!=null) {
			Sequence subSeqPart;
			
			// Moving the mark forward by the length lets the region pass the origin. For example,
			// length 1000, first mark 50 and last hit 800 give a region 800..1050, which is
			// wrapped by getSequenceBetweenHits.
			if (hitToFirst != null) {
				hitToFirst = new RestrictionHit(hitToFirst.getPos() + sequence.getLength(), true);
			}
			
			subSeqPart = getSequenceBetweenHits(sequence, cutter, hitToPrev, cutterToFirst, hitToFirst);
			
			
			if (subSeqPart!=null) {
				// On circular sequences the first fragment is appended after the wrap-around
				// fragment, with its features shifted by the old length, and the result is linear.
				if (firstCutSeq != null && hitToFirst != null) {
					
					byte[] sym = firstCutSeq.getSymbols(0,firstCutSeq.getLength());
					
					int pos = subSeqPart.getLength();
					subSeqPart.replaceSymbols(sym,pos,pos);
					FeatureTools.removeFeaturesFromRegion(subSeqPart, pos, pos+sym.length, null);
					
					Iterator<Feature> it1 = firstCutSeq.getFeatureIterator();
					while (it1.hasNext()) {
						Feature feature = it1.next();
						Feature shiftedFeature = feature.getShiftedFeature(pos);
						subSeqPart.addFeature(shiftedFeature);
					}
					subSeqPart.setLinear(true);
						
					// The first fragment is removed because its content now sits at the end of
					// subSeqPart, which is added last.
					sequences.remove(firstCutSeq);
					sequences.add(subSeqPart);					
					
					
				} else {
					sequences.add(subSeqPart);
				}				
			}
			
		} else {
			sequences.add(sequence);
		}
		
		
		WorkbenchManager workbenchManager = WorkbenchManager.getSharedInstance();
		boolean iAmRunningInWorkbench = workbenchManager != null;
		if (iAmRunningInWorkbench) {
			boolean auditEnabled = workbenchManager.isAuditEnabled();
			if (auditEnabled) {
				addCutAudits(workbenchManager, sequences, cutter, sequence);
			}
		}
		
		return sequences;
	}

	/**
	 * With fewer than two fragments nothing is audited. Otherwise the first fragment is marked at
	 * its end, the last at its start, and every middle one at both ends.
	 */
	private static void addCutAudits(WorkbenchManager workbenchManager, List<Sequence> newSequences, SequenceCutter cutter, Sequence originalSequence) {
		// work on newSequence and add audit information about them
		int size = newSequences.size();
		if (size <= 1) {
			return;
		}
		int index = 0;
		for (Sequence newSequence : newSequences ) {
			if (index == 0) {
				auditCutEnd(workbenchManager, cutter, originalSequence, newSequence);
			} else {
				int lastIndex = size-1;
				if (index < lastIndex) {
					auditCutBothEnds(workbenchManager, cutter, originalSequence, newSequence);
				} else {
					auditCutBeginning(workbenchManager, cutter, originalSequence, newSequence);
				}
			}
			index++;
		}
	}

	/**
	 * The ten enzyme names are matched without regard to case and get fixed colours. Any other
	 * name gets a colour derived from a hash, so the same name always gets the same colour.
	 */
	public static Color getColor(SequenceCutter cutter) {
        String name = cutter.getName();
        if (name.equalsIgnoreCase("sali")) {
            return ColorTools.LIGHT_GRAY;
        } else if (name.equalsIgnoreCase("ecorv")) {
            return ColorTools.BLUE;
        } else if (name.equalsIgnoreCase("xhoi")) {
            return ColorTools.CYAN;
        } else if (name.equalsIgnoreCase("bglii")) {
            return ColorTools.DARK_GRAY;
        } else if (name.equalsIgnoreCase("hindiii")) {
            return ColorTools.GREEN;
        } else if (name.equalsIgnoreCase("xbai")) {
            return ColorTools.MAGENTA;
        } else if (name.equalsIgnoreCase("ecori")) {
            return ColorTools.YELLOW;
        } else if (name.equalsIgnoreCase("smai")) {
            return ColorTools.ORANGE;
        } else if (name.equalsIgnoreCase("psti")) {
            return ColorTools.RED;
        } else if (name.equalsIgnoreCase("bamhi")) {
        	return ColorTools.PINK;
        }
        // The hash adds each character times a power of 37, with int overflow wrapping around.
        int val = 1, str=0;
        for(int i=0;i<name.length();i++){
            str += val*name.charAt(i);
            val *= 37;
        }
        // Each channel is the low 8 bits of the hash times 13, 23 or 43. For example, "A" gives
        // 65, so the colour is (845&255, 1495&255, 2795&255) = (77, 215, 235).
        return new Color((char)((str*13)&0xff), (char)((str*23)&0xff), (char)((str*43)&0xff));
	}
	
	/**
	 * The feature is named "SS" and typed SINGLE_STRANDED. Any strand other than STRAND_PLUS gets
	 * the negative-strand note.
	 */
	private static Feature getSingleStrandedFeature(int start, int end, Region.Strand strand) {
		Feature feature = new Feature("SS", new Region(start, end, strand));
		feature.setType(FeatureTypes.SINGLE_STRANDED);
		feature.addAnnotation("note", strand.equals(Region.STRAND_PLUS)?"single strand: positive strand":"single strand: negative strand");
		return feature;
	}

	/**
	 * Cuts sequence seqNo at one hit and puts the fragments in its place, in order, all inside a
	 * single undo and event block.
	 */
	public static void cutSequenceAtCutter(SequenceList sl, int seqNo, SequenceCutter restrictionEnzyme, 
			RestrictionHit hit, WorkbenchManager workbenchManager, HistoryEntry historyEntry) {
		
		List<Sequence> sequences = RestrictionSiteTools.cutSequence(sl.getSequence(seqNo), restrictionEnzyme, hit);
								
		sl.startUndoAndEventBlock("restriction cut");
		sl.removeSequence(seqNo);
		
		for (Sequence sequence : sequences) {
			// Raising seqNo after each insert keeps the fragments in their returned order.
			sl.addSequence(seqNo, sequence);
			seqNo++;
		}
		
		// The history entry is optional and is added inside the same block, so one undo reverts it
		// together with the cut.
		if (historyEntry != null) {
			sl.addHistory(historyEntry);
		}
		
		sl.endUndoAndEventBlock();
	}

	/***
	 * Replaces the region between start and end on sequence with sequence2 and adds its features,
	 * the start and end features shifted to start, and the fragment features
	 * @param sequence the sequence to change
	 * @param sequence2 the sequence to insert
	 * @param start start of the replaced region
	 * @param end end of the replaced region
	 * @param featuresStart features shifted to start and added
	 * @param featuresEnd features shifted to start and added
	 * @param fragmentFeatures features added unchanged
	 * @param featuresToRemove features removed before the replacement
	 */
	public static void replaceAndInsertSequenceWithStubsOnLinearSequence(final Sequence sequence, final Sequence sequence2, int start, int end, 
			List<Feature> featuresStart, List<Feature> featuresEnd, List<Feature> fragmentFeatures, List<Feature> featuresToRemove) {
		
		// The insert's symbols are read before the target changes, since sequence2 may depend on
		// it.
		byte[] sym = sequence2.getSymbols(0,sequence2.getLength());
				
		// Remove features that are no longer wanted explicitly before replacing the region
		sequence.removeFeatures(featuresToRemove);
		
		// Features overlapping the replaced range are removed before the symbols change.
		FeatureTools.removeFeaturesFromRegion(sequence, start, end, null);
		sequence.replaceSymbols(sym,start,end);
		
		// The insert's features are moved into target coordinates by adding start.
		Iterator<Feature> it = sequence2.getFeatureIterator();
		while (it.hasNext()) {
			Feature orgFeature = it.next();
			Feature feature = orgFeature.getShiftedFeature(start);
			sequence.addFeature(feature);
		}
		
		// The start and end stub features are shifted by start in the same way, so both must be
		// given relative to the insert.
		for (int i=0; i<featuresStart.size(); i++) {
			Feature orgFeature = featuresStart.get(i);
			Feature feature = orgFeature.getShiftedFeature(start);
			sequence.addFeature(feature);
		}
		
		for (int i=0; i<featuresEnd.size(); i++) {
			Feature orgFeature = featuresEnd.get(i);
			Feature feature = orgFeature.getShiftedFeature(start);
			sequence.addFeature(feature);
		}
				
		// fragmentFeatures are added unchanged, so they must already be in the target's final
		// coordinates.
		sequence.addFeatures(fragmentFeatures);

	}
	/***
	 * Replaces the region between start and end on the circular sequence with sequence2 and adds its features,
	 * the start and end features, and the fragment features. The region may span the sequence end.
	 * @param sequence the sequence to change
	 * @param sequence2 the sequence to insert
	 * @param start start of the replaced region
	 * @param end end of the replaced region
	 * @param featuresStart features shifted and added
	 * @param featuresEnd features shifted and added
	 * @param fragmentFeatures features added
	 * @param featuresToRemove features removed before the replacement
	 */
		public static void replaceAndInsertSequenceWithStubsOnCircularSequence(final Sequence sequence, final Sequence sequence2, int start, int end, 
				List<Feature> featuresStart, List<Feature> featuresEnd, List<Feature> fragmentFeatures, List<Feature> featuresToRemove) {
			
		// Remove features that are no longer wanted explicitly before replacing the region
		sequence.removeFeatures(featuresToRemove);
			
		// A start past the end is brought back by one length, with end moved the same amount, and
		// handled by a recursive call.
		if (start > sequence.getLength()) {
			// recursive call to bring start and end back within the sequence
			replaceAndInsertSequenceWithStubsOnCircularSequence(sequence, sequence2,start-sequence.getLength(),end-sequence.getLength(), featuresStart, featuresEnd, fragmentFeatures, featuresToRemove);
		} else {
			// The replaced range fits inside the sequence, so the work matches the linear case
			// except for end stubs that wrap.
			if (end <= sequence.getLength()) {
				byte[] sym = sequence2.getSymbols(0,sequence2.getLength());
				FeatureTools.removeFeaturesFromRegion(sequence, start, end, null);
				sequence.replaceSymbols(sym,start,end);
				
				int offset = start;
				Iterator<Feature> it = sequence2.getFeatureIterator();
				while (it.hasNext()) {
					Feature orgFeature = it.next();
					Feature feature = orgFeature.getShiftedFeature(start);
					sequence.addFeature(feature);
				}
				
				for (int i=0; i<featuresStart.size(); i++) {
					Feature orgFeature = featuresStart.get(i);
					Feature feature = orgFeature.getShiftedFeature(start);
					sequence.addFeature(feature);
				}
				
				for (int i=0; i<featuresEnd.size(); i++) {
					Feature orgFeature = featuresEnd.get(i);
					Feature feature = null;
					// A stub reaching past the end is shifted by start-length so it lands at the
					// beginning. For example, length 100, start 90 and stub end 15 give 105 > 100,
					// so the shift is -10.
					if (start + orgFeature.getRegion().getLastPos().getMax() > sequence.getLength()) {
						feature = orgFeature.getShiftedFeature(start-sequence.getLength());	// feature wraps around the sequence end
					} else {
						feature = orgFeature.getShiftedFeature(start);						
					}
					sequence.addFeature(feature);
				}
								
				sequence.addFeatures(fragmentFeatures);
				
			} else {
					
					// The range crosses the origin. The first half of the insert (length/2,
					// rounded down) replaces start..end-of-sequence, and the rest replaces
					// 0..end-length.
					int pos1 = sequence.getLength();
					
					byte[] sym = sequence2.getSymbols(0,sequence2.getLength()/2);
					FeatureTools.removeFeaturesFromRegion(sequence, start, pos1, null);
					sequence.replaceSymbols(sym,start,pos1);
					
					sym = sequence2.getSymbols(sequence2.getLength()/2,sequence2.getLength());
						
					FeatureTools.removeFeaturesFromRegion(sequence, 0, end-pos1, null);
					sequence.replaceSymbols(sym,0,end-pos1);
					int newLength = sequence.getLength();
					
					// The front replacement changes the length by sym.length-(end-pos1), which
					// moves the first half. For example, length 100, start 90, end 110 and insert
					// 30 give front 0..10 replaced by 15 symbols, so offset is 90+5 = 95 and
					// newLength is 110.
					int offset = start+(sym.length-(end-pos1));
					
					// The shifted features may run past newLength, so they are wrapped with
					// getCircularized.
					Iterator<Feature> it = sequence2.getFeatureIterator();
					while (it.hasNext()) {
						Feature orgFeature = it.next();
						Feature feature = orgFeature.getShiftedFeature(offset);
						sequence.addFeature(feature.getFeatureWithRegion(RegionTools.getCircularized(feature.getRegion(), 
								newLength)));
					}
					
					for (int i=0; i<featuresStart.size(); i++) {
						Feature orgFeature = featuresStart.get(i);
						Feature feature = orgFeature.getShiftedFeature(offset);
						sequence.addFeature(feature.getFeatureWithRegion(RegionTools.getCircularized(feature.getRegion(), 
								newLength)));
					}
					
					for (int i=0; i<featuresEnd.size(); i++) {
						Feature orgFeature = featuresEnd.get(i);
						Feature feature = orgFeature.getShiftedFeature(offset);
						sequence.addFeature(feature.getFeatureWithRegion(RegionTools.getCircularized(feature.getRegion(), 
								newLength)));
					}
					
					// A fragment feature covering position end-pos1 is cut down to the part of
					// each crossing interval that starts there. The feature passed in is changed
					// in place.
					for (Feature f : fragmentFeatures) {
						if (f.getRegion().isInRegion(end-pos1, false)) {
							List<Interval> lastPartInterval = new ArrayList<Interval>();
							Iterator<Interval> intervalIt = f.getRegion().getIntervalIterator();
							while (intervalIt.hasNext()) {
								Interval interval = intervalIt.next();
								if (interval.getFirstPos().getMin() < end-pos1 && interval.getLastPos().getMax() >= end-pos1) {
									Interval lastInterval = new SimpleInterval(end-pos1, interval.getLastPos().getMax(), interval.getStrand());
									lastPartInterval.add(lastInterval);
								}
							}
							if (lastPartInterval.size() > 0) {
								f.setRegion(new Region(lastPartInterval));
							}
						}
						sequence.addFeature(f);
					}
				
			}
				
		}
	}
	
	
	/**
	 * Inserts insertSequence between two segment intervals after checking that its overhangs
	 * match. It returns false without changing sequence if a check fails. A null interval means
	 * the insert runs to the start or to the end of sequence.
	 */
	public static boolean insertSequence(Sequence sequence, Interval seg1Interval, Interval seg2Interval, final Sequence insertSequence) {
		Sequence copyOfSequence = insertSequence;
		// The same object is copied with createObject, so that reading the insert is not disturbed
		// by editing sequence.
		if (insertSequence == sequence) {
			copyOfSequence = (Sequence) insertSequence.createObject();
		}

		// The original length is kept for the edge checks made after the symbols change.
		int length = sequence.getLength();

		Interval start = StrandTools.getStartOverhang(copyOfSequence);
		Interval end = StrandTools.getEndOverhang(copyOfSequence);
		
		if (seg1Interval != null && !StrandTools.checkOverhangs(sequence, seg1Interval, copyOfSequence, start)) {
			return false;
		}
		if (seg2Interval != null && !StrandTools.checkOverhangs(sequence, seg2Interval, copyOfSequence, end)) {
			return false;
		}
        
        byte[] insertSymbols = null;
        // When there is a right segment, the insert is taken only up to where its end overhang
        // begins.
        if (seg2Interval != null) {
        	insertSymbols = copyOfSequence.getSymbols(0, end.getFirstPos().getMin());
        } else {
        	insertSymbols = copyOfSequence.getSymbols(0, copyOfSequence.getLength());        	
        }

        // By default the whole sequence, 0..length, is replaced, and each segment given narrows
        // the range from that side.
        int insertPos1 = 0;
        int insertPos2 = sequence.getLength();
        if (seg1Interval != null) {
        	insertPos1 = seg1Interval.getFirstPos().getMin();
        }
        if (seg2Interval != null) {
        	insertPos2 = seg2Interval.getFirstPos().getMin();
        }
        sequence.replaceSymbols(insertSymbols, insertPos1, insertPos2);
        // Features over the new stretch are removed and replaced by the insert's features shifted
        // by insertPos1.
        FeatureTools.removeFeaturesFromRegion(sequence, insertPos1, insertPos1+insertSymbols.length, null);
        
        Iterator<Feature> it = copyOfSequence.getFeatureIterator();
		while (it.hasNext()) {
			Feature orgFeature = it.next();
			Feature feature = orgFeature.getShiftedFeature(insertPos1);
			sequence.addFeature(feature);
		}

        // An overhang is made double-stranded only if its segment is not at the sequence edge,
        // that is when seg1 starts after 0 or seg2 ends before the original length.
        List<Interval> doubleStrandedRegion = new ArrayList<Interval>();

        if (seg1Interval != null) {
        	if (seg1Interval.getFirstPos().getMin() > 0) {
            doubleStrandedRegion.add(start);
        }
        }

        if (seg2Interval != null) {
        	if (seg2Interval.getLastPos().getMax() < length) {
        	doubleStrandedRegion.add(end);
        }
        }

        // The overhang intervals are in insert coordinates, so they are shifted by insertPos1
        // first.
        if (doubleStrandedRegion.size() > 0) {
            StrandTools.makeDoubleStranded(sequence, new Region(doubleStrandedRegion).getShifted(insertPos1));
        }

        // Give selection to the insert
        List<Interval> selection = new ArrayList<Interval>();
        selection.add(start);
        selection.add(end);
        selection.add(new SimpleInterval(start.getLastPos().getMax(), end.getFirstPos().getMin(), Region.STRAND_UNDEFINED));
        Region selectionRegion = new Region(selection);
        // The selection is the complement of both overhangs plus the span between them, shifted by
        // insertPos1.
        sequence.getSelection().setRegion(selectionRegion.getShifted(insertPos1).getComplement());
        return true;
    }

	/**
	 * Returns the site's first cut on the given strand, wrapped into 0..seqLength-1. Any strand
	 * other than MINUS uses the plus-strand offsets, and adding seqLength before the modulo keeps
	 * small negative sums non-negative.
	 */
	public static int getFirstCutPos(SequenceCutter cutter, 
			RestrictionHit hit, int seqLength, Region.Strand strand) {
		int p1 = hit.getPos();
        
		int cutPos1;
        if (hit.isOnPosStrand()) {
            if (strand == Region.Strand.MINUS) {
                // For example, seqLength 100, p1 98 and offset 5 give (103+100)%100 = 3, so a cut
                // past the origin wraps to the start.
                cutPos1 = (p1 + cutter.getMinMinusPosition() + seqLength) % seqLength;
            } else {
                cutPos1 = (p1 + cutter.getMinPlusPosition() + seqLength) % seqLength;
            }
        } else {
            if (strand == Region.Strand.MINUS) {
                cutPos1 = (p1 + cutter.getPattern().length()-cutter.getMaxPlusPosition() + seqLength) % seqLength;
            } else {
                cutPos1 = (p1 + cutter.getPattern().length()-cutter.getMaxMinusPosition() + seqLength) % seqLength;
            }
        }
        return cutPos1;
	}
	
}
