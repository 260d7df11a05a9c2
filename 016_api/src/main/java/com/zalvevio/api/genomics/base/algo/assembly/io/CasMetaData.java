/*
 * Read-only view of the header data of a .cas file: the producing program, the reference and read
 * files, the scoring scheme, and the reference and match counts. CasReader fills this data through
 * CasMetaDataBuilder.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import java.util.List;
import java.util.Set;

public interface CasMetaData {

    public String getProgramName();

    public String getProgramVersion();

    public String getProgramParameters();

    public List<CasMetaDataBuilder.FileInfo> getReferenceFileInfos();

    public List<CasMetaDataBuilder.FileInfo> getReadFileInfos();

    public CasScoringScheme getMatchScoringScheme();

    public int getReferenceCount();

    public long getMatchCount();

    interface CasScoringScheme {

        public int getType();

        /**
         * The array length depends on getType. CasReader.readScoringScheme stores 8, 9, 10 or 14
         * values, in the order it reads them.
         */
        public int[] getScores();

    }

    interface CasSequenceDataFile {

        public Set<CasMetaDataBuilder.FileFlags> getFlags();

        public String getFileName1();

        public String getFileName2();

        public long getSequenceCount();

        public long getResidueCount();
    }

}
