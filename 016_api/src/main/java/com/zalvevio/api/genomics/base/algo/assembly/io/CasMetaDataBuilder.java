/*
 * Write side of the .cas metadata: CasReader calls these setters and adders in file order while it
 * parses. It also holds the two value classes it passes in. FileInfo describes one reference or
 * read file, and it also serves as CasMetaData.CasSequenceDataFile. ScoringSchemeInfo holds a
 * scoring type code with its raw score values. Both are immutable holders with value equality, so
 * files or schemes parsed twice compare equal.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public interface CasMetaDataBuilder {

    public void setProgramName(String programName);

    public void setProgramVersion(String programVersion);

    public void setProgramParameters(String programParameters);

    public void setReferenceCount(int referenceCount);

    public void setMatchCount(long matchCount);

    public void addReferenceFile(FileInfo refInfo) throws IOException, PersistenceException;

    public void addReadFile(FileInfo readInfo) throws IOException, PersistenceException;

    public void setScoringScheme(ScoringSchemeInfo scoringSchemeInfo);

    /**
     * The trailing comments give each constant's ordinal. Keep this order, because moving or
     * removing a constant shifts the ordinals of the ones after it. CasReader.readFileInfo reads a
     * second file name only when TWO_FILES is present, and isPaired tests PAIRED_END.
     */
    public enum FileFlags {

        TWO_FILES,  //0
        PAIRED_END, //1
        UNUSED_2,   //2
        UNUSED_3,   //3
        UNUSED_4,   //4
        UNUSED_5,   //5
        UNUSED_6,   //6
        UNUSED_7,   //7
    }

    /**
     * The sequence count comes from CasReader.readSequenceCount, so it can exceed the int range.
     * fileName2 is null unless the flags contain TWO_FILES.
     */
    public final static class FileInfo implements CasMetaData.CasSequenceDataFile {
        private final Set<FileFlags> flags;
        private final String fileName1;
        private final String fileName2;
        private final long sequenceCount;
        private final long residueCount;

        public FileInfo(Set<FileFlags> flags, String fileName1, String fileName2, long sequenceCount, long residueCount) {
            this.flags = flags;
            this.fileName1 = fileName1;
            this.fileName2 = fileName2;
            this.sequenceCount = sequenceCount;
            this.residueCount = residueCount;
        }

        /**
         * Resolves a name stored in the .cas file. An absolute name is returned as is. A relative
         * name is taken against the directory holding the .cas file, so "reads.fq" with casFile
         * "/data/run.cas" gives "/data/reads.fq". If casFile has no parent, File(null, name)
         * behaves like new File(name) and resolves against the working directory.
         */
        public static File resolveFile(File casFile, String fileName) {
            File file = new File(fileName);
            if (!file.isAbsolute()) {
                file = new File(casFile.getParentFile(), fileName);
            }
            return file;
        }

        @Override
        public Set<FileFlags> getFlags() {
            return flags;
        }

        public boolean isPaired() {
            return flags.contains(FileFlags.PAIRED_END);
        }

        @Override
        public String getFileName1() {
            return fileName1;
        }

        @Override
        public String getFileName2() {
            return fileName2;
        }

        @Override
        public long getSequenceCount() {
            return sequenceCount;
        }

        @Override
        public long getResidueCount() {
            return residueCount;
        }

        @Override
        public String toString() {
            return "FileInfo[" + flags + ", " + fileName1 + ", " + fileName2 + ", " + sequenceCount + ", " + residueCount + "]";
        }

        /**
         * flags and fileName1 must be non-null here and in equals. fileName2 may be null, which
         * hashes as 0 and equals only another null.
         */
        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + flags.hashCode();
            result = 31 * result + fileName1.hashCode();
            result = 31 * result + (fileName2 == null ? 0 : fileName2.hashCode());
            result = 31 * result + Long.hashCode(sequenceCount);
            result = 31 * result + Long.hashCode(residueCount);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof FileInfo)) {
                return false;
            }
            FileInfo other = (FileInfo) obj;
            return this.flags.equals(other.flags) && this.fileName1.equals(other.fileName1) && (this.fileName2 == null ? other.fileName2 == null : this.fileName2.equals(other.fileName2)) && this.sequenceCount == other.sequenceCount && this.residueCount == other.residueCount;
        }
    }

    /**
     * The scores array is stored and returned as the same array object. Its meaning per index is
     * fixed only by the type code and the read order in CasReader.readScoringScheme.
     */
    public final static class ScoringSchemeInfo implements CasMetaData.CasScoringScheme {
        private final int type;
        private final int[] scores;

        public ScoringSchemeInfo(int type, int[] scores) {
            this.type = type;
            this.scores = scores;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int[] getScores() {
            return scores;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ScoringSchemeInfo)) {
                return false;
            }
            ScoringSchemeInfo other = (ScoringSchemeInfo) obj;
            // Arrays.equals and Arrays.hashCode compare the scores by content, not by array
            // identity, so equals and hashCode agree.
            return this.type == other.type && Arrays.equals(this.scores, other.scores);
        }

        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + type;
            result = 31 * result + Arrays.hashCode(scores);
            return result;
        }

        @Override
        public String toString() {
            return "ScoringSchemeInfo[" + type + ", " + Arrays.toString(scores) + "]";
        }

    }

}
