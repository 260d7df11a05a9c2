package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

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
import com.zalvevio.api.genomics.base.util.HDF5NativeLibrariesEnforcer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A reader for PacBio h5 files
 */
public class PacBioH5Reader {

	private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
	private final File fileName;
	private final File[] baxFiles;
	private final IHDF5Reader reader;
	private String movieName;
	private boolean onlySequencingZMWs = false;
	private boolean readHQRegions = false;
	private boolean isDiscardNames = false;
	private boolean isDiscardQuals = false;
	private byte[] buffer = new byte[0];
    private PacBioH5Reader[] baxReader = null;
    private Activity activity;


    /**
     * Throws FileNotFoundException when the file is missing. A file holding /MultiPart opens one
     * child reader per listed part, each built the same way with the same map, so parts nested
     * inside parts are opened too.
     */
    public PacBioH5Reader(File file, Map<String, File> baxMap) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getName());
        }
        fileName = file;
        movieName = file.getName();
        // The movie name is the file name cut at its first dot, e.g. "m1.bas.h5" gives "m1". It
        // prefixes every read name.
        if(movieName.indexOf('.') != -1) {
            movieName = movieName.substring(0,movieName.indexOf('.'));
        }
        reader = HDF5NativeLibrariesEnforcer.getIHDF5Factory().openForReading(file);

        // is this multi part
        if(reader.exists(MULTIPART)) {
            // need to read the sub parts
            // read list of files
            String[] bax = reader.readStringArray(PARTS);
            baxFiles = new File[bax.length];
            baxReader = new PacBioH5Reader[bax.length];
            for (int i = 0; i < bax.length; i++) {
                // is it part of this bax Map?
                if(baxMap.containsKey(bax[i])) {
                    baxFiles[i] = baxMap.get(bax[i]);

                } else {
                    // try with this guessed path)
                    baxFiles[i] = new File(file.getParent(), bax[i]);
                }
                // created the reader
                baxReader[i] = new PacBioH5Reader(baxFiles[i],baxMap);
            }

        } else {
            // Single-file readers have no parts, so baxFiles and baxReader both stay null.
            baxFiles = null;
        }
    }

	protected File[] getBaxFiles() {
		return baxFiles;
	}

    protected PacBioH5Reader[] getBaxReaders() {
        return baxReader;
    }

	/**
	 * Clean up
	 */
    public void finish() {
        // Closes this file, then the HDF5 handle of each direct part.
        reader.close();
        if(baxReader != null) {
            for (PacBioH5Reader r : baxReader) {
                if(r != null) {
                    r.reader.close();
                }
            }

        }
    }

    public boolean isMultipart() {
        // Multipart exactly when part readers were created in the constructor.
        return baxReader != null;
    }

	/**
	 * Check if a read type exists in file
	 * @param readType the type to check for
	 * @return a flas indicating if the read type exists
	 */
	public boolean hasReadType(ReadType readType) {
        // For a multipart file only the parts are checked; true if any non-null part has the
        // dataset.
        if(isMultipart()) {
            for (PacBioH5Reader r : baxReader) {
                if(r != null && r.hasReadType(readType)) {
                    return true;
                }
            }
            return false;
        } else {
		    return reader.exists(readType.getPath());
        }
	}

	/**
	 * Instruct whether or not to read HQ regions
	 * @param readHQRegions a flag instructing whether to read HQ regions
	 */
	public void setReadHQRegions(boolean readHQRegions) {
		this.readHQRegions = readHQRegions;
	}

	/**
	 * A flag to indicate whether to read HQ regions
	 * @return a flag to indicate whether to read HQ regions
	 */
	public boolean isReadHQRegions() {
		return readHQRegions;
	}

	/**
	 * Return the expected total activity progress, depending on which sequences that are present in the file.
	 * @return expected total activity progress
	 */
	public double getTotalActivityFrac() {
		// Sums the weights of the read types present, e.g. BASECALLS plus HQ_REGIONS gives 1 + 0.5
		// = 1.5.
		double frac = 0;
		for (ReadType readType : ReadType.values()) {
			if(hasReadType(readType)) {
				frac += readType.getActivityFrac();
			}
		}
		return frac;
	}

	private void checkBuffer(int size) {
		if(buffer.length < size) {
			// Grows to 1.5 times the request so slightly longer reads don't reallocate, e.g. 1000
			// becomes 1500. It never shrinks.
			buffer = new byte[size + size / 2];
		}
	}

	/**
	 * The file being read from
	 * @return the file being read from
	 */
	public File getFileName() {
		return fileName;
	}

	/**
	 * Read names are "movie/hole", e.g. "m1/42". Region reads add "/start_end", as in
	 * "m1/42/100_250", and consensus reads add "/ccs".
	 */
	private String getReadName(int holeNumber) {
		return movieName + "/" + holeNumber;
	}

	private String getReadName(int holeNumber, int readStart, int readEnd) {
		return getReadName(holeNumber) + "/" + readStart + "_" + readEnd;
	}

	private String getConsensusReadName(int holeNumber) {
		return getReadName(holeNumber) + "/ccs";
	}

	/**
	 * The name of the movie
	 * @return the name of the movie
	 */
	public String getMovieName() {
		return movieName;
	}

	/**
	 * Read the base calls as a sequence list
	 * @return SequenceList containing the basecalls
	 */
	public SequenceList readBaseCalls() {
		SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		read(slb, ReadType.BASECALLS);
		SequenceList sequenceList = slb.finish();
		return sequenceList;
	}

	/**
	 * read the consensus base calls as a sequence list
	 * @return SequenceList containing the consensus base calls
	 */
	public SequenceList readConsensusBaseCalls() {
		SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		read(slb, ReadType.CONSENSUS_BASECALLS);
		return slb.finish();
	}

	/**
	 * read the hi quality regions as a sequence list
	 * @return SequenceList containing the hi quality regions
	 */
	public SequenceList readHiQualityRegions() {
		SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		read(slb, ReadType.HQ_REGIONS);
		return slb.finish();
	}

	/**
	 * Generate a map from values to  position in the vector
	 * @param vec the vector to index
	 * @return a map from values to  position in the vector
	 */
	public static Map<Integer, Integer> indexOf(int[] vec) {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>(vec.length);
		for (int i = 0; i < vec.length; i++) {
			// With duplicate values the last position wins.
			map.put(vec[i], i);
		}
		return map;
	}

	/**
	 * Read the sequences into a sequence list builder
	 * @param slb the builder to put the sequences in
	 * @param readType the sequences to read from the file
	 */
	public void read(SequenceListBuilder slb, ReadType readType) {
        // A multipart file reads nothing itself. Parts append to the same builder in part order,
        // and each gets an equal share of the activity, e.g. 0.25 with four parts.
        if(isMultipart()) {
            // read from sub types
            for (PacBioH5Reader r : baxReader) {
                if(r != null) {
                    if(activity != null) {
                        Activity baxA = activity.getChildActivity(1d / baxReader.length);
                        r.setActivity(baxA); // give each reader a subactivity
                    }
                    r.read(slb,readType);
                }
            }
            return;
        }
		// A missing dataset for the type adds nothing.
		if(hasReadType(readType)) {
			switch (readType) {
				case BASECALLS:
				case CONSENSUS_BASECALLS:
					readBaseCalls(slb, readType);
					break;
				case HQ_REGIONS:
					readHiQ(slb);
					break;
				default:
					break;
			}
		}
	}

	private void readHiQ(SequenceListBuilder slb) {
		// Regions carry only coordinates, so bases and qualities come from a call group. Raw base
		// calls are preferred, then consensus calls; with neither, nothing is added.
		String callGroup = hasReadType(ReadType.BASECALLS) ?
				ReadType.BASECALLS.getPath() :
				hasReadType(ReadType.CONSENSUS_BASECALLS) ?
						ReadType.CONSENSUS_BASECALLS.getPath() :
						null;
		if(callGroup == null) {
			return;
		}
		int[] holeNumber = reader.readIntArray(callGroup + "/" + HOLE_NUMBER);
		int[] eventLength = reader.readIntArray(callGroup + "/" + NUM_EVENT);
		int[] holeStatus = reader.readIntArray(callGroup + "/" + HOLE_STATUS);

		// Each region row uses columns 0 to 3: hole number, region type, start and end, with start
		// and end counted from the hole's first event.
		int[][] regions = reader.readIntMatrix(ReadType.HQ_REGIONS.getPath());
		int nEvents = holeNumber.length;
		Map<Integer, Integer> holeIndex = indexOf(holeNumber);
		String base = callGroup + "/" + BASE;
		String qual = callGroup + "/" + QUALITY;
		// offset of each hole's first event in the concatenated datasets
		long[] startEvent = new long[nEvents];
		// Prefix sum of event lengths, e.g. lengths 3, 5, 2 give starts 0, 3, 8.
		for (int i = 0; i < nEvents - 1; i++) {
			startEvent[i + 1] = startEvent[i] + eventLength[i];
		}
		for (int i = 0; i < regions.length; i++) {
			// Progress and stop are checked every 1024 rows, including row 0. A stop request
			// returns with the reads already added kept in the builder.
			if(activity != null && (i & 1023) == 0) {
				activity.setProgress(i,regions.length);
				try {
					activity.checkStop();
				} catch (InterruptedException ex) {
					return;
				}
			}
			int[] region = regions[i];
			// Only HQ rows with a positive length become reads.
			if(region[1] == RegionType.HQ_REGION.getValue() && region[3] - region[2] > 0) {
				int hole = region[0];
				// The region's hole must appear among the call group's hole numbers.
				int holeIdx = holeIndex.get(hole);
				if(!onlySequencingZMWs || holeStatus[holeIdx] == ZMWHoleType.SEQUENCING.getValue()) {
					// Absolute offset into the concatenated datasets, e.g. a hole starting at 8
					// with region 2 to 6 reads 4 events from offset 10.
					long pos = startEvent[holeIdx] + region[2];
					int readLen = region[3] - region[2];
					checkBuffer(readLen);
					reader.opaque().readArrayToBlockWithOffset(base, buffer, readLen, pos, 0);
					// Only the first readLen bytes of the shared buffer belong to this read.
					String seq = new String(buffer, 0, readLen, ASCII);

					String seqName = null;
					if(!isDiscardNames()) {
						seqName = getReadName(hole, region[2], region[3]);
					}

					BasicSequence bs = FACTORY.createBasicSequence(seqName, seq, AlphabetTools.DNATYPE);
					if(!isDiscardQuals()) {
						// Qualities share the bases' offset and length, so both stay aligned.
						byte[] b = reader.opaque().readArrayBlockWithOffset(qual, readLen, pos);
						QualityScores qs = new QualityScores(b);
						TraceDataTools.addQualityScores(bs, qs);
					}
					slb.addSequence(bs);
				}
			}
		}

	}

	/**
	 * Walks holes in file order while pos tracks each hole's offset in the concatenated datasets.
	 */
	private final void readBaseCalls(SequenceListBuilder builder, ReadType readType) {
		String callGroup = readType.getPath();
		int[] holeNumber = reader.int32().readArray(callGroup + "/" + HOLE_NUMBER);
		int[] eventLength = reader.int32().readArray(callGroup + "/" + NUM_EVENT);
		// Status is read only when filtering, so it is null and unused otherwise.
		int[] holeStatus = onlySequencingZMWs ? reader.int32().readArray(callGroup + "/" + HOLE_STATUS) : null;
		int nEvents = holeNumber.length;
		String base = callGroup + "/" + BASE;
		String qual = callGroup + "/" + QUALITY;
		long pos = 0;
		for (int i = 0; i < nEvents; i++) {
			if(!onlySequencingZMWs || holeStatus[i] == ZMWHoleType.SEQUENCING.getValue()) {
				if(eventLength[i] > 0) { // no reason for adding empty sequences
					checkBuffer(eventLength[i]);
					reader.opaque().readArrayToBlockWithOffset(base,buffer, eventLength[i], pos, 0);
					String seq = new String(buffer,0,eventLength[i], ASCII);

					String seqName = null;
					if(!isDiscardNames()) {
						switch (readType) {
							case CONSENSUS_BASECALLS:
								seqName = getConsensusReadName(holeNumber[i]);
								break;
							default:
								seqName = getReadName(holeNumber[i]);
								break;
						}
					}

					BasicSequence bs = FACTORY.createBasicSequence(seqName, seq,AlphabetTools.DNATYPE);
					if(!isDiscardQuals()) {
						byte[] b = reader.opaque().readArrayBlockWithOffset(qual,eventLength[i], pos);
						QualityScores qs = new QualityScores(b);
						TraceDataTools.addQualityScores(bs,qs);
					}
					builder.addSequence(bs);
				}
				// pos advances for empty holes too, and the else branch advances it for filtered
				// holes, so later holes keep their offsets.
				pos += eventLength[i];
				// Only holes that pass the filter trigger progress checks, at indices that are
				// multiples of 1024.
				if(activity != null && (i & 1023) == 0) {
					activity.setProgress(i,nEvents);
					try {
						activity.checkStop();
					} catch (InterruptedException ex) {
						// A stop request keeps the reads already added.
						return;
					}
				}
			} else {
				// increase the position
				pos += eventLength[i];
			}
		}
	}

	/**
	 * The h5 key indicating a multipart (cross file of bax files)
	 */
	public static final String MULTIPART = "/MultiPart";
	/**
	 * The h5 key indicating which .bax are part of this h5 file
	 */
	public static final String PARTS = "/MultiPart/Parts";

	/**
	 * The h5 key indicating the number of events for each hole
	 */
	public static final String NUM_EVENT = "ZMW/NumEvent";

	/**
	 * The h5 key indicating the hole id  for each hole
	 */
	public static final String HOLE_NUMBER = "ZMW/HoleNumber";


	/**
	 * The h5 key holding each hole's status code, compared with ZMWHoleType values.
	 */
	public static final String HOLE_STATUS = "ZMW/HoleStatus";

	/**
	 * The h5  key indicating the basecalls
	 */
	public static final String BASE = "Basecall";

	/**
	 * The h5  key indicating the quality values
	 */
	public static final String QUALITY = "QualityValue";

	/**
	 * All of the datasets we need are ASCII
	 */
	private static final Charset ASCII = Charset.forName("US-ASCII");

	/**
	 * The different types of ZMW holes in the file
	 */
	public enum ZMWHoleType {
		/**
		 * Codes stored in the hole status dataset. Only SEQUENCING (0) passes the
		 * onlySequencingZMWs filter.
		 */
		SEQUENCING(0),
		ANTIHOLE(1),
		FIDUCIAL(2),
		SUSPECT(3),
		ANTIMIRROW(4),
		FDZMW(5),
		FBZMW(6),
		ANTIBEAMLET(7),
		OUTSIDEFOV(8);

		private final int value;

		ZMWHoleType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * The different types of regions in the file
	 */
	public enum RegionType {
		/**
		 * Codes stored in column 1 of each region row.
		 */
		ADAPTER_REGION(0),
		INSERT_REGION(1),
		HQ_REGION(2);

		private final int value;

		RegionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}


	/**
	 * The different productivity values of a hole
	 */
	public enum Productivity {
		EMPTY(0),
		PRODUCTIVE(1),
		OTHER(2),
        NOT_DEFINED(255);

		private final int value;

		Productivity(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

    /**
     * The types of reads the reader can read
     */
    public enum ReadType {
        /**
         * Original base calls
         */
        BASECALLS("/PulseData/BaseCalls",1),
        /**
         * Consensus base calls
         */
        CONSENSUS_BASECALLS("/PulseData/ConsensusBaseCalls",0.1),
        /**
         * High quality regions
         */
        HQ_REGIONS("/PulseData/Regions",0.5);

        /**
         * Dataset path in the h5 file and relative progress weight, e.g. consensus calls count for
         * a tenth of raw base calls.
         */
        String path;
        double activityFrac;

        ReadType(String path, double activityFrac) {
            this.path = path;
            this.activityFrac = activityFrac;
        }

        /**
         * The path key to the basecalls in the h5 file
         * @return the path key to the basecalls in the h5 file
         */
        public String getPath() {
            return path;
        }

        /**
         * The expected activity fraction for this sequence type
         * @return the expected activity fraction for this sequence type
         */
        public double getActivityFrac() {
            return activityFrac;
        }
    }

	/**
	 * A flag instructing the reader to returns only reads generated during the normal sequencing period
	 * @return a flag instructing the reader to returns only reads generated during the normal sequencing period
	 */
	public boolean isOnlySequencingZMWs() {
		return onlySequencingZMWs;
	}

	/**
	 * A flag instructing the reader to returns only reads generated during the normal sequencing period
	 * @param onlySequencingZMWs  a flag instructing the reader to returns only reads generated during the normal sequencing period
	 */
	public void setOnlySequencingZMWs(boolean onlySequencingZMWs) {
		this.onlySequencingZMWs = onlySequencingZMWs;
	}

	/**
	 * The flag insturcting the rerader to discard names from the output
	 * @return a flag insturcting the rerader to discard names from the output
	 */
	public boolean isDiscardNames() {
		return isDiscardNames;
	}

	/**
	 * Instruct the reader to discard names from the output
	 * @param isDiscardNames a flag instructing the reader to discard names from the output
	 */
	public void setDiscardNames(boolean isDiscardNames) {
		this.isDiscardNames = isDiscardNames;
	}

	/**
	 * The flag insturcting the rerader to discard Qualities from the output
	 * @return a flag insturcting the rerader to discard Qualities from the output
	 */
	public boolean isDiscardQuals() {
		return isDiscardQuals;
	}

	/**
	 * Instruct the reader to discard Qualities from the output
	 * @param isDiscardQuals a flag instructing the reader to discard Qualities from the output
	 */
	public void setDiscardQuals(boolean isDiscardQuals) {
		this.isDiscardQuals = isDiscardQuals;
	}

    /**
     * The activity to report status to (may be null)
     * @return the activity to report status to (may be null)
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Instruct the relader to report status and supported aborting the import
     * @param activity the activity to report in to
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
