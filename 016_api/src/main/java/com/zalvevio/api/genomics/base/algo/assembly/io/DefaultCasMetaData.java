/*
 * Stores assembly metadata in package-private fields that DefaultCasMetaDataBuilder writes into
 * directly; the getters return those fields as they are. The reference and match counts are set on
 * their own and are not derived from the list sizes. Equality, hashing and text output share inner
 * helpers so that DefaultCasData can extend them with its own lists.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import java.util.ArrayList;
import java.util.List;

public class DefaultCasMetaData implements CasMetaData {

    String programName;
    String programVersion;
    String programParameters;
    CasMetaData.CasScoringScheme matchScoringScheme;

    /**
     * The getters hand out these lists themselves, so callers see later additions and can change
     * them.
     */
    final List<CasMetaDataBuilder.FileInfo> referenceFiles = new ArrayList<CasMetaDataBuilder.FileInfo>();
    final List<CasMetaDataBuilder.FileInfo> readFiles      = new ArrayList<CasMetaDataBuilder.FileInfo>();

    int  referenceCount;
    long matchCount;

    @Override
    public String getProgramName() {
        return programName;
    }

    @Override
    public String getProgramParameters() {
        return programParameters;
    }

    @Override
    public String getProgramVersion() {
        return programVersion;
    }

    @Override
    public List<CasMetaDataBuilder.FileInfo> getReadFileInfos() {
        return readFiles;
    }

    @Override
    public CasMetaData.CasScoringScheme getMatchScoringScheme() {
        return matchScoringScheme;
    }

    @Override
    public int getReferenceCount() {
        return referenceCount;
    }

    @Override
    public long getMatchCount() {
        return matchCount;
    }

    @Override
    public List<CasMetaDataBuilder.FileInfo> getReferenceFileInfos() {
        return referenceFiles;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class check means a subclass instance never equals a plain DefaultCasMetaData
        // here; subclasses compare through equalsInner instead.
        if (obj.getClass() != DefaultCasMetaData.class) {
            return false;
        }
        DefaultCasMetaData other = (DefaultCasMetaData) obj;
        return equalsInner(other);
    }
    
    /**
     * Every field is compared, with null strings and a null scoring scheme counting as equal only
     * to null.
     */
    protected boolean equalsInner(DefaultCasMetaData other) {
        return equalsNull(programName, other.programName)
                    && equalsNull(programVersion, other.programVersion)
                    && equalsNull(programParameters, other.programParameters)
                    && equalsNull(matchScoringScheme, other.matchScoringScheme)
                    && referenceFiles.equals(other.referenceFiles)
                    && readFiles.equals(other.readFiles)
                    && referenceCount == other.referenceCount
                    && matchCount == other.matchCount;
    }

    @Override
    public int hashCode() {
        // Each field is mixed in with the multiplier 31, and null fields add 0, so the result
        // agrees with equalsInner.
        int result = 19;
        result = 31 * result + hashCodeNull(programName);
        result = 31 * result + hashCodeNull(programVersion);
        result = 31 * result + hashCodeNull(programParameters);
        result = 31 * result + hashCodeNull(matchScoringScheme);
        result = 31 * result + referenceFiles.hashCode();
        result = 31 * result + readFiles.hashCode();
        result = 31 * result + referenceCount;
        result = 31 * result + Long.hashCode(matchCount);
        return result;
    }

    @Override
    public String toString() {
        return "DebugCasMetaData[" + toStringInner() + "]";
    }

    protected String toStringInner() {
        return programName + ", " + programVersion + ", " + programParameters
                + ", " + matchScoringScheme + ", " + referenceFiles + ", " + readFiles
                + ", " + referenceCount + ", " + matchCount;
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
     */
    private <E>boolean equalsNull(E o1, E o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    private int hashCodeNull(Object value) {
        return value == null ? 0 : value.hashCode();
    }
}
