/*
 * Reads PacBio pulse data from an HDF5 file and turns base calls, consensus base calls or
 * high-quality regions into DNA sequences with optional names and quality scores. If the file
 * holds "/MultiPart", the constructor opens one child reader per listed part, and hasData and
 * addSequences then work through those children instead of the file itself. Each dataset stores
 * every hole's events end to end in flat Basecall and QualityValue byte arrays, and ZMW/NumEvent
 * gives each hole's count. The import methods keep running offsets into those arrays and copy each
 * slice through one reused buffer. The option flags and the activity are read during addSequences,
 * so they must be set before it is called.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.IHDF5Reader;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class PacBioH5Reader {
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

    private final File file;
    /**
     * Stays null for a single file; otherwise holds one entry per name listed under
     * "/MultiPart/Parts", in that order.
     */
    private final File[] partFiles;
    private final IHDF5Reader reader;
    /**
     * The file name up to its first '.', used as the first segment of every sequence name; for
     * example "m1.bas.h5" gives "m1".
     */
    private String name;

    private boolean filterByStatus = false;
    private boolean enabled = false;
    private boolean omitNames = false;
    private boolean omitQualityScores = false;

    /**
     * Shared scratch space for base-call reads; only the first length bytes of a read are
     * meaningful.
     */
    private byte buffer[] = new byte[0];

    /**
     * Child readers for a multipart file; null means this reader reads its own file directly.
     */
    private PacBioH5Reader[] parts = null;
    private Activity activity;

    /**
     * Fails with FileNotFoundException before opening anything if the file is missing. Each part
     * name is looked up in partFileMap first, and otherwise resolved in the same directory as this
     * file. Every part is opened as a full reader, so a part could itself list further parts.
     */
    public PacBioH5Reader(File file, Map<String, File> partFileMap) throws FileNotFoundException {
        if(!file.exists()) {
            throw new FileNotFoundException(file.getName());
        }
        this.file = file;
        name = file.getName();
        if(name.indexOf('.')!=-1) {
            name = name.substring(0, name.indexOf('.'));
        }
        reader = HDF5Factory.openForReading(file);
        if(reader.exists(multiPartPath)) {
            String[] parts = reader.readStringArray(multiPartPartsPath);
            partFiles = new File[parts.length];
            this.parts = new PacBioH5Reader[parts.length];
            for(int i=0; i<parts.length; i++) {
                if(partFileMap.containsKey(parts[i])) {
                    partFiles[i] = partFileMap.get(parts[i]);
                } else {
                    partFiles[i] = new File(file.getParent(), parts[i]);
                }
                this.parts[i] = new PacBioH5Reader(partFiles[i], partFileMap);
            }
        } else {
            partFiles = null;
        }
    }

    protected File[] getPartFiles() {
        return partFiles;
    }

    protected PacBioH5Reader[] getParts() {
        return parts;
    }

    /**
     * Closes this reader's HDF5 handle and the handle of each direct child.
     */
    public void close() {
        reader.close();
        if(parts!=null) {
            for(PacBioH5Reader chunk: parts) {
                if(chunk!=null) {
                    chunk.reader.close();
                }
            }
        }
    }

    public boolean hasParts() {
        return parts != null;
    }

    /**
     * For a multipart file the answer is true as soon as any child holds the dataset, and the
     * parent file's own datasets are not checked.
     */
    public boolean hasData(PulseDataSet pulseDataSet) {
        if(hasParts()) {
            for(PacBioH5Reader chunk: parts) {
                if(chunk!=null) {
                    if(chunk.hasData(pulseDataSet)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return reader.exists(pulseDataSet.getPath());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Adds up the weights of the datasets that are present; for example, base calls plus regions
     * give 1.0 + 0.5 = 1.5.
     */
    public double totalProgressWeight() {
        double result = 0.0;
        for(PulseDataSet pulseDataSet: PulseDataSet.values()) {
            if(hasData(pulseDataSet)) {
                result += pulseDataSet.getWeight();
            }
        }
        return result;
    }

    /**
     * Grows the buffer to 1.5 times the request, computed in long so that large requests cannot
     * overflow int. The size is capped near Integer.MAX_VALUE but never below capacity; for
     * example, a request of 1000 on a smaller buffer allocates 1500. Old contents are not kept.
     */
    private void ensureBufferCapacity(int capacity) {
        if(buffer.length < capacity) {
            long grown = (long) capacity + capacity / 2;
            buffer = new byte[(int) Math.max(capacity, Math.min(grown, Integer.MAX_VALUE - 8))];
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * With name "m1", hole 42 gives "m1/42", a subread of 100 to 350 gives "m1/42/100_350", and
     * the consensus read gives "m1/42/ccs".
     */
    private String zmwPath(int holeNumber) {
        return name + "/" + holeNumber;
    }

    private String subreadPath(int holeNumber, int queryStart, int queryEnd) {
        return zmwPath(holeNumber) + "/" + queryStart + "_" + queryEnd;
    }

    private String ccsPath(int holeNumber) {
        return zmwPath(holeNumber) + "/ccs";
    }

    public String getName() {
        return name;
    }

    /**
     * Each call builds and returns a new list.
     */
    public SequenceList getBasecalls() {
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        addSequences(builder, PulseDataSet.BASECALLS);
        return builder.finish();
    }

    public SequenceList getConsensusBasecalls() {
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        addSequences(builder, PulseDataSet.CONSENSUS_BASECALLS);
        return builder.finish();
    }

    public SequenceList getHqRegions() {
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        addSequences(builder, PulseDataSet.HQ_REGIONS);
        return builder.finish();
    }

    /**
     * Maps each hole number to its array index; a repeated hole number keeps its last index, so
     * {5, 9, 5} gives 5→2 and 9→1.
     */
    public static Map<Integer, Integer> indexByHoleNumber(int[] holeNumbers) {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>(holeNumbers.length);
        for(int i=0; i<holeNumbers.length; i++) {
            result.put(holeNumbers[i], i);
        }
        return result;
    }

    /**
     * In multipart mode each child gets a child activity weighted 1/parts.length, and its
     * sequences are appended in part order. A single file lacking the dataset adds nothing.
     */
    public void addSequences(SequenceListBuilder sequenceListBuilder, PulseDataSet pulseDataSet) {
        if(hasParts()) {
            for(PacBioH5Reader chunk: parts) {
                if(chunk!=null) {
                    if(activity!=null) {
                        chunk.setActivity(activity.getChildActivity(1.0 / parts.length));
                    }
                    chunk.addSequences(sequenceListBuilder, pulseDataSet);
                }
            }
        } else if(hasData(pulseDataSet)) {
        	// The switch covers all three dataset constants.
        	switch(pulseDataSet) {
        		case BASECALLS:
        		case CONSENSUS_BASECALLS:
            		addBasecallSequences(sequenceListBuilder, pulseDataSet);
            		break;
        		case HQ_REGIONS:
            		addHqRegionSequences(sequenceListBuilder);
        	}
        }
    }
    
    /**
     * Region coordinates come from the Regions matrix, but the bases are read from BaseCalls if
     * present, otherwise from ConsensusBaseCalls. Without either, the method adds nothing.
     */
    private void addHqRegionSequences(SequenceListBuilder sequenceListBuilder) {
        String queryName;
        if (hasData(PulseDataSet.BASECALLS)) {
        	queryName = PulseDataSet.BASECALLS.getPath();
        } else if (hasData(PulseDataSet.CONSENSUS_BASECALLS)) {
        	queryName = PulseDataSet.CONSENSUS_BASECALLS.getPath();
        } else {
        	return;
        }
        
    	int[] holeNumbers = reader.readIntArray(queryName + "/" + holeNumberPath);
    	int[] numEvents = reader.readIntArray(queryName + "/" + numEventPath);
    	int[] holeStatuses = reader.readIntArray(queryName + "/" + holeStatusPath);
    	int[][] hqRegions = reader.readIntMatrix(PulseDataSet.HQ_REGIONS.getPath());
    	// Only holes present in both the hole-number and event-count arrays are usable.
    	int numSequences = Math.min(holeNumbers.length, numEvents.length);
    	Map<Integer,Integer> holeNumberIndices = indexByHoleNumber(holeNumbers);
    	String basecallPath = queryName + "/" + PacBioH5Reader.basecallPath;
    	String qualityValuePath = queryName + "/" + PacBioH5Reader.qualityValuePath;
    	// start offset of each hole's events within the flat basecall and quality arrays
    	long offsets[] = new long[numSequences];
    	// offsets[0] stays 0, so counts {3, 5, 2} give offsets {0, 3, 8}.
    	for(int i=0; i<numSequences-1; i++) {
    		offsets[i+1] = offsets[i] + numEvents[i];
    	}
    	
    	for(int regionIndex=0; regionIndex<hqRegions.length; regionIndex++) {
    		try {
    			// Progress is reported and a stop is checked once every 1024 regions. An
    			// interruption ends the import quietly and keeps the sequences already added.
    			if (activity != null && (regionIndex & 0x3ff) == 0) {
					activity.setProgress(regionIndex, hqRegions.length);
					activity.checkStop();
    			}
    		} catch (InterruptedException ignore) {
    			return;
    		}
    		// region row: hole number, region type, start, end
    		int[] region = hqRegions[regionIndex];
    		// Rows that are too short or are not high-quality regions are skipped.
    		if (region.length < 4 || region[1] != RegionType.HQ_REGION.getCode()) {
    			continue;
    		}
    		// A negative start or an empty or reversed range produces no sequence.
    		if (region[2] < 0 || region[3] - region[2] <= 0) {
    			continue;
    		}
    		int holeNumber = region[0];
    		Integer holeIndexValue = holeNumberIndices.get(holeNumber);
    		// A region whose hole is missing from the ZMW table, or lies past the usable holes, is
    		// skipped.
    		if (holeIndexValue == null || holeIndexValue >= numSequences) {
    			continue;
    		}
    		int holeIndex = holeIndexValue;
    		// The region must end within the hole's own events so that the read cannot run into
    		// the next hole.
    		if (region[3] > numEvents[holeIndex]) {
    			continue;
    		}
    		// When filtering is on, a hole with no status entry is skipped like any hole that is
    		// not SEQUENCING.
    		if (filterByStatus && (holeIndex >= holeStatuses.length || holeStatuses[holeIndex] != HoleStatus.SEQUENCING.getCode())) {
    			continue;
    		}

    		// With hole offset 8 and region 2 to 5, the read starts at 10 and takes 3 events, 10
    		// through 12.
    		long rangeStart = offsets[holeIndex] + region[2];
    		int length = (region[3] - region[2]);
    		ensureBufferCapacity(length);
    		reader.opaque().readArrayToBlockWithOffset(basecallPath, buffer, length,
    				rangeStart, 0);
    		// Each byte is decoded as one ASCII base symbol.
    		String symbols = new String(buffer, 0, length, asciiCharset);
    		String prefix = null;
    		if (!getOmitNames())
    			prefix = subreadPath(holeNumber, region[2], region[3]);
    		BasicSequence sequence = sequenceFactory.createBasicSequence(prefix, symbols, AlphabetTools.DNATYPE);
    		if (!getOmitQualityScores()) {
    			// The qualities are read from the same start and length as the bases, so each
    			// score lines up with its base.
    			byte[] qualities = reader.opaque().readArrayBlockWithOffset(qualityValuePath, length, rangeStart);
    			TraceDataTools.addQualityScores(sequence, new QualityScores(qualities));
    		}
    		sequenceListBuilder.addSequence(sequence);
    	}
    }

    /**
     * Walks the holes in file order and advances offset by every hole's event count, whether or
     * not that hole yields a sequence.
     */
    private final void addBasecallSequences(SequenceListBuilder sequenceListBuilder, PulseDataSet pulseDataSet) {
        String prefix = pulseDataSet.getPath();
        int[] numEvents;
        int[] holeNumbers;
        int[] holeStatuses = null;
        holeNumbers = reader.int32().readArray(prefix + "/" + holeNumberPath);
        numEvents = reader.int32().readArray(prefix + "/" + numEventPath);
        // Statuses are read only when filtering, and they also limit how many holes are walked.
        if (filterByStatus)
            holeStatuses = reader.int32().readArray(prefix + "/" + holeStatusPath);
        int numSequences = Math.min(holeNumbers.length, numEvents.length);
        if (filterByStatus)
            numSequences = Math.min(numSequences, holeStatuses.length);

        String basecallPath = prefix + "/" + PacBioH5Reader.basecallPath;
        String qualityValuePath = prefix + "/" + PacBioH5Reader.qualityValuePath;
        long offset = 0;
        for(int zmwIndex=0; zmwIndex<numSequences; zmwIndex++) {
            try {
                // A filtered hole still advances the offset, so the next hole's slice stays
                // aligned. Its continue also passes over the progress update.
                if(filterByStatus && holeStatuses[zmwIndex] != HoleStatus.SEQUENCING.getCode()) {
                    offset += numEvents[zmwIndex];
                    continue;
                }
                // A hole with zero events yields no sequence, and its count of 0 leaves the offset
                // unchanged.
                if(numEvents[zmwIndex]>0) {
                    ensureBufferCapacity(numEvents[zmwIndex]);
                    reader.opaque().readArrayToBlockWithOffset(basecallPath, buffer, numEvents[zmwIndex], offset, 0);
                    String symbols = new String(buffer, 0, numEvents[zmwIndex], asciiCharset);
                    String sequenceName = null;
                    // Consensus reads get the "/ccs" name and all other base calls get the plain
                    // hole name; with omitNames the name stays null.
                    if (!getOmitNames())
                        switch(pulseDataSet) {
                            case CONSENSUS_BASECALLS:
                                sequenceName = ccsPath(holeNumbers[zmwIndex]);
                                break;
                            default:
                                sequenceName = zmwPath(holeNumbers[zmwIndex]);
                        }
                    BasicSequence sequence = sequenceFactory.createBasicSequence(sequenceName, symbols, AlphabetTools.DNATYPE);
                    if (!getOmitQualityScores()) {
                        byte[] qualities = reader.opaque().readArrayBlockWithOffset(qualityValuePath, numEvents[zmwIndex], offset);
                        TraceDataTools.addQualityScores(sequence, new QualityScores(qualities));
                    }
                    sequenceListBuilder.addSequence(sequence);
                }
                offset += numEvents[zmwIndex];
                // Progress is reported and a stop is checked once every 1024 holes.
                if (activity != null && (zmwIndex & 0x3ff) == 0) {
                    activity.setProgress(zmwIndex, numSequences);
                    activity.checkStop();
                }
            } catch (InterruptedException ignore) {
                return;
            }
        }
    }

    /**
     * Status codes as stored in ZMW/HoleStatus; the status filter compares against SEQUENCING
     * only.
     */
    public enum HoleStatus {
        SEQUENCING(0),
        ANTIHOLE(1),
        FIDUCIAL(2),
        SUSPECT(3),
        ANTIMIRROW(4),
        FDZMW(5),
        FBZMW(6),
        ANTIBEAMLET(7),
                OUTSIDEFOV(8);

        private final int code;

        HoleStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Codes for the region-type column of the Regions matrix; only HQ_REGION rows are imported.
     */
    public enum RegionType {
    	ADAPTER_REGION(0),
    	INSERT_REGION(1),
    	HQ_REGION(2);

        private final int code;

        RegionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }   	
    }

    public enum ZmwType {
        EMPTY(0),
        PRODUCTIVE(1),
        OTHER(2),
        NOT_DEFINED(255);

        private final int code;


        ZmwType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Each constant pairs its group path in the file with the weight used by totalProgressWeight.
     */
    public enum PulseDataSet {
        BASECALLS("/PulseData/BaseCalls", 1.0),
        CONSENSUS_BASECALLS("/PulseData/ConsensusBaseCalls", 0.1),
        HQ_REGIONS("/PulseData/Regions", 0.5);

        String path;
        double weight;

        PulseDataSet(String path, double weight) {
            this.path = path;
            this.weight = weight;
        }

        public String getPath() {
            return path;
        }

        public double getWeight() {
            return weight;
        }
    }

    /**
     * "/MultiPart" is absolute, while the other paths are joined under a dataset group, for
     * example "/PulseData/BaseCalls/ZMW/NumEvent".
     */
    public static final String multiPartPath = String.valueOf("/MultiPart");
    public static final String multiPartPartsPath = String.valueOf("/MultiPart/Parts");
    public static final String numEventPath = String.valueOf("ZMW/NumEvent");
    public static final String holeNumberPath = String.valueOf("ZMW/HoleNumber");
    public static final String holeStatusPath = String.valueOf("ZMW/HoleStatus");
    public static final String basecallPath = String.valueOf("Basecall");
    public static final String qualityValuePath = String.valueOf("QualityValue");

    private static final Charset asciiCharset = Charset.forName("US-ASCII");

    /**
     * These flags are read while sequences are being added, so changes take effect at the next
     * addSequences call.
     */
    public boolean getFilterByStatus() {
        return filterByStatus;
    }

    public void setFilterByStatus(boolean filterByStatus) {
        this.filterByStatus = filterByStatus;
    }

    public boolean getOmitNames() {
        return omitNames;
    }

    public void setOmitNames(boolean omitNames) {
        this.omitNames = omitNames;
    }

    public boolean getOmitQualityScores() {
        return omitQualityScores;
    }

    public void setOmitQualityScores(boolean omitQualityScores) {
        this.omitQualityScores = omitQualityScores;
    }

    /**
     * When set, this activity receives progress and stop checks, and in multipart mode it is split
     * among the children.
     */
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
