/*
 * Holds the options that getSingleSequence reads while parsing a FASTQ record: whether to drop
 * read names or quality scores, whether to filter by the CASAVA 1.8 flag, whether to trim, which
 * quality score type to use and whether to take a UMI from the header. Objects are made only
 * through begin(), then any chain of Builder setters in any order, then finish(); once made, their
 * values cannot change.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;

public class FastQImportSettings {

    private final boolean discardNames;
    private final boolean discardQuals;
    private final boolean filter;
    private final IlluminaNgsImportParams.QualityScoreType qualScoreType;
    private final boolean trim;
    private final boolean addUMIs;

    /**
     * Private, so finish() is the only way to create an instance.
     */
    private FastQImportSettings(boolean discardNames, boolean discardQuals, boolean filter, IlluminaNgsImportParams.QualityScoreType qualScoreType, boolean trim, boolean addUMIs) {
        this.discardNames = discardNames;
        this.discardQuals = discardQuals;
        this.filter = filter;
        this.qualScoreType = qualScoreType;
        this.trim = trim;
        this.addUMIs = addUMIs;
    }

    public boolean getDiscardNames() {
        return discardNames;
    }

    public boolean getDiscardQuals() {
        return discardQuals;
    }

    public boolean getFilter() {
        return filter;
    }

    public IlluminaNgsImportParams.QualityScoreType getQualScoreType() {
        return qualScoreType;
    }

    public boolean getTrim() {
        return trim;
    }

    public boolean getAddUMIs() {
        return addUMIs;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults: all flags are false and the quality score type is SANGER. A Builder finished
         * with no setter calls keeps names and qualities, and it neither filters, trims nor
         * extracts UMIs.
         */
        private boolean discardNames = false;
        private boolean discardQuals = false;
        private boolean filter = false;
        private IlluminaNgsImportParams.QualityScoreType qualScoreType = IlluminaNgsImportParams.QualityScoreType.SANGER;
        private boolean trim = false;
        private boolean addUMIs = false;

        /**
         * Every setter overwrites one value and returns this same Builder, so calls chain, and a
         * later call wins over an earlier one.
         */
        public Builder discardNames(boolean discardNames) {
            this.discardNames = discardNames;
            return this;
        }

        public Builder discardQuals(boolean discardQuals) {
            this.discardQuals = discardQuals;
            return this;
        }

        public Builder filter(boolean filter) {
            this.filter = filter;
            return this;
        }

        public Builder qualScoreType(IlluminaNgsImportParams.QualityScoreType qualScoreType) {
            this.qualScoreType = qualScoreType;
            return this;
        }

        public Builder trim(boolean trim) {
            this.trim = trim;
            return this;
        }

        public Builder addUMIs(boolean addUMIs) {
            this.addUMIs = addUMIs;
            return this;
        }

        /**
         * Each call builds a new object from the Builder's current values, so setters called
         * afterwards do not affect settings already finished.
         */
        public FastQImportSettings finish() {
            return new FastQImportSettings(discardNames, discardQuals, filter, qualScoreType, trim, addUMIs);
        }
    }
}
