/*
 * Holds the settings an expression builder is created from: genome, parameters, spike-in count,
 * UMI flags, hit consumer, and the barcode and feature id strategies, all in final fields. Callers
 * start with begin(), set values on the returned Builder in any order, and call finish(). finish()
 * checks that genome and parameters are present and copies every value into a new instance. Values
 * not set keep the Builder's defaults, so the hit consumer and both strategies are never null
 * unless a setter was given null.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.rnaseq.DefaultRnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.DefaultRnaSeqFeatureIdStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqFeatureIdStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

public class RnaSeqExpressionBuilderInput {

    private final Genome genome;
    private final RnaSeqParameters parameters;
    /**
     * Number of spike-in controls. spikeIns sets it to the spike-in genome's chromosome count;
     * otherwise it stays 0 unless numSpikeIns is called.
     */
    private final long numSpikeIns;
    private final boolean countExpressionValuesFromUmi;
    private final boolean sortedByUmi;
    private final RnaSeqHitConsumer hitConsumer;
    private final RnaSeqBarcodeStrategy barcodeStrategy;
    private final RnaSeqFeatureIdStrategy featureIdStrategy;

    /**
     * Private, so instances come only from Builder.finish, after its checks on genome and
     * parameters.
     */
    private RnaSeqExpressionBuilderInput(Genome genome,
                                         RnaSeqParameters parameters,
                                         long numSpikeIns,
                                         boolean countExpressionValuesFromUmi,
                                         boolean sortedByUmi,
                                         RnaSeqHitConsumer hitConsumer,
                                         RnaSeqBarcodeStrategy barcodeStrategy,
                                         RnaSeqFeatureIdStrategy featureIdStrategy) {
        this.genome = genome;
        this.parameters = parameters;
        this.numSpikeIns = numSpikeIns;
        this.countExpressionValuesFromUmi = countExpressionValuesFromUmi;
        this.sortedByUmi = sortedByUmi;
        this.hitConsumer = hitConsumer;
        this.barcodeStrategy = barcodeStrategy;
        this.featureIdStrategy = featureIdStrategy;
    }

    public Genome getGenome() {
        return genome;
    }

    public RnaSeqParameters getParameters() {
        return parameters;
    }

    public long getNumSpikeIns() {
        return numSpikeIns;
    }

    public boolean isCountExpressionValuesFromUmi() {
        return countExpressionValuesFromUmi;
    }

    public boolean isSortedByUmi() {
        return sortedByUmi;
    }

    public RnaSeqHitConsumer getHitConsumer() {
        return hitConsumer;
    }

    public RnaSeqBarcodeStrategy getBarcodeStrategy() {
        return barcodeStrategy;
    }

    public RnaSeqFeatureIdStrategy getFeatureIdStrategy() {
        return featureIdStrategy;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        private Genome genome;
        private RnaSeqParameters parameters;
        /**
         * Defaults used when a setter is never called: no spike-ins, and both UMI flags off.
         */
        private long numSpikeIns = 0L;
        private boolean countExpressionValuesFromUmi = false;
        private boolean sortedByUmi = false;
        /**
         * A null-object consumer by default, so users of getHitConsumer need no null check unless
         * hitConsumer(null) was called.
         */
        private RnaSeqHitConsumer hitConsumer = RnaSeqHitConsumer.NullRnaSeqMatchConsumer.NULL_INSTANCE;
        private RnaSeqBarcodeStrategy barcodeStrategy = DefaultRnaSeqBarcodeStrategy.DEFAULT;
        private RnaSeqFeatureIdStrategy featureIdStrategy = DefaultRnaSeqFeatureIdStrategy.DEFAULT;

        public Builder genome(final Genome genome) {
            this.genome = genome;
            return this;
        }

        public Builder parameters(final RnaSeqParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Counts one spike-in per chromosome of the control's genome; for example, a control
         * genome with 3 chromosomes sets numSpikeIns to 3. A null control leaves the current count
         * unchanged.
         */
        public Builder spikeIns(final SpikeInControl spikeInControl) {
            if (spikeInControl != null) {
                this.numSpikeIns(spikeInControl.getGenome().getChromosomes().size());
            }
            return this;
        }

        /**
         * Overwrites any value set by spikeIns, so whichever of the two is called last wins.
         */
        public Builder numSpikeIns(long numSpikeIns) {
            this.numSpikeIns = numSpikeIns;
            return this;
        }

        public Builder countExpressionValuesFromUmi(final boolean countExpressionValuesFromUmi) {
            this.countExpressionValuesFromUmi = countExpressionValuesFromUmi;
            return this;
        }

        public Builder sortedByUmi(final boolean sortedByUmi) {
            this.sortedByUmi = sortedByUmi;
            return this;
        }

        public Builder hitConsumer(final RnaSeqHitConsumer hitConsumer) {
            this.hitConsumer = hitConsumer;
            return this;
        }

        public Builder barcodeStrategy(final RnaSeqBarcodeStrategy barcodeStrategy) {
            this.barcodeStrategy = barcodeStrategy;
            return this;
        }

        public Builder featureIdStrategy(final RnaSeqFeatureIdStrategy featureIdStrategy) {
            this.featureIdStrategy = featureIdStrategy;
            return this;
        }


        /**
         * Throws IllegalStateException if genome or parameters is missing; other fields fall back
         * to their defaults. Each call creates a new instance, so one Builder can produce several
         * inputs.
         */
        public RnaSeqExpressionBuilderInput finish() {
            if (this.genome == null) {
                throw new IllegalStateException("The genome must be set");
            }
            if (this.parameters == null) {
                throw new IllegalStateException("The parameters must be set");
            }
            return new RnaSeqExpressionBuilderInput(
                    genome,
                    parameters,
                    numSpikeIns,
                    countExpressionValuesFromUmi,
                    sortedByUmi,
                    hitConsumer,
                    barcodeStrategy,
                    featureIdStrategy);
        }
    }
}
