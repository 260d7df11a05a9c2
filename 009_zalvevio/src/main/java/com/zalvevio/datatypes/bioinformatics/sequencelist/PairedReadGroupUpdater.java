/*
 * Names a sequence list from a base name and its read group label, then marks the list as paired,
 * passing on as much of the read group's pairing information as is present. It acts as a
 * SequenceListAccumulator.SequenceListUpdater and shares the label lookup with
 * ReadGroupNameUpdater.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

final class PairedReadGroupUpdater implements SequenceListAccumulator.SequenceListUpdater {
	
	private static final String suffix = decode("");

	// Restores an obfuscated string literal by XOR-ing each character with a rotating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with period five, so index 7 uses the same key as index 2, namely 82.
			switch (i % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 28;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void update(SequenceList sequenceList, String baseName) {
		ReadGroup readGroup = sequenceList.getReadGroup();
		String readGroupLabel = SequenceListAccumulator.ReadGroupLabels.getLabel(readGroup);
		String name =  baseName + " " + readGroupLabel + suffix;
		sequenceList.setName(name);
		// The overload depends on what is known: no read group or no orientation gives a bare
		// paired list, and orientation alone adds just that. Only when both distances are set are
		// they passed too.
		if ( readGroup==null || readGroup.getReadOrientation()==null ) {
			PairedSequenceListTools.setPairedSequenceList(sequenceList);
		} else if ( readGroup.getMinDistance()==null || readGroup.getMaxDistance()==null ) {
			PairedSequenceListTools.setPairedSequenceList(sequenceList, readGroup.getReadOrientation());
		} else {
			PairedSequenceListTools.setPairedSequenceList(sequenceList, readGroup.getReadOrientation(), 
					readGroup.getMinDistance(), readGroup.getMaxDistance());
		}
		
	}
}
