/*
 * Gathers everything one RNA-seq run needs into final fields that can only be set through the
 * nested Builder. begin() creates a builder, and each setter stores one value. finish() checks
 * that the four required values are present, fills the two defaults that depend on other values,
 * and copies every field into a new instance. All other optional values start with the defaults
 * given in the builder's field initializers.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.DefaultRnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqBarcodeStrategy;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqRequirements;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;

/**
 * An object which contains all the parameters required for running the main part of the RNA-seq algorithm. It is created using the builder pattern.
 * Required and optional parameters are set in the fluent style.
 * Finally, {@link Builder#finish()} must be called to create an object of this class.
 */
public class RnaSeqImplementorInput {

    private final RnaSeqInputSequenceSource inputSequenceSource;
    private final RnaSeqParameters params;
    private final ReferencesRnaSeq references;
    private final RnaSeqExpressionBuilderProvider expressionBuilderProvider;
    private final RnaSeqRequirements requirements;
    private final CasMatchResult.MatchConsumerIndex matchConsumers;
    private final CasMatchResult.ReadConsumerIndex readConsumers;
    private final IntermediateResultsConsumer irConsumer;
    private final RnaSeqImplementorReadMapper readMapper;
    private final PreparedReferencesConsumer preparedReferencesConsumer;
    private final RnaSeqBarcodeStrategy barcodeStrategy;
    private final RnaSeqReportConsumer reportConsumer;
    private final String baseOutputName;
    private final long maxReadsPerSplit;

    /**
     * Private, so finish() is the only way to get an instance, and the required fields have
     * already been checked there.
     */
    private RnaSeqImplementorInput(Builder builder) {
        // non-optional parameters:
        this.inputSequenceSource = builder.inputSequenceSource;
        this.params = builder.params;
        this.references = builder.references;
        this.expressionBuilderProvider = builder.expressionBuilderProvider;
        // optional parameters with default values:
        this.requirements = builder.requirements;
        this.matchConsumers = builder.matchConsumers;
        this.readConsumers = builder.readConsumers;
        this.irConsumer = builder.irConsumer;
        this.readMapper = builder.readMapper;
        this.preparedReferencesConsumer = builder.preparedReferencesConsumer;
        this.barcodeStrategy = builder.barcodeStrategy;
        this.reportConsumer = builder.reportConsumer;
        this.baseOutputName = builder.baseOutputName;
        this.maxReadsPerSplit = builder.maxReadsPerSplit;
    }

    public RnaSeqInputSequenceSource getInputSequenceSource() {
        return inputSequenceSource;
    }

    public RnaSeqParameters getParams() {
        return params;
    }

    public ReferencesRnaSeq getReferences() {
        return references;
    }

    public RnaSeqExpressionBuilderProvider getExpressionBuilderProvider() {
        return expressionBuilderProvider;
    }

    public RnaSeqRequirements getRequirements() {
        return requirements;
    }

    public CasMatchResult.MatchConsumerIndex getMatchConsumers() {
        return matchConsumers;
    }

    public CasMatchResult.ReadConsumerIndex getReadConsumers() {
        return readConsumers;
    }

    public IntermediateResultsConsumer getIrConsumer() {
        return irConsumer;
    }

    public RnaSeqImplementorReadMapper getReadMapper() {
        return readMapper;
    }

    public PreparedReferencesConsumer getPreparedReferencesConsumer() {
        return preparedReferencesConsumer;
    }

    public RnaSeqBarcodeStrategy getBarcodeStrategy() {
        return barcodeStrategy;
    }

    public RnaSeqReportConsumer getReportConsumer() {
        return reportConsumer;
    }

    public String getBaseOutputName() {
        return baseOutputName;
    }

    public long getMaxReadsPerSplit() {
        return maxReadsPerSplit;
    }

    /**
     * Not stored and not settable; each call asks the platform for its processor count.
     */
    public int getThreadCount() {
        return Platform.getMaxProcessorCount();
    }

    /**
     * Entry point for the fluent setup; finish() must be called on the returned builder to get an
     * input.
     */
    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private RnaSeqInputSequenceSource inputSequenceSource;
        private RnaSeqParameters params;
        private ReferencesRnaSeq references;
        private RnaSeqExpressionBuilderProvider expressionBuilderProvider;
        private RnaSeqRequirements requirements = RnaSeqRequirements.DEFAULT;
        /**
         * No initializer here, because the default depends on the reference genome, which is only
         * known in finish().
         */
        private CasMatchResult.MatchConsumerIndex matchConsumers;
        private CasMatchResult.ReadConsumerIndex readConsumers = new DisposingReadConsumerIndex();
        /**
         * Null-object defaults let compute call these consumers and the mapper without null
         * checks.
         */
        private IntermediateResultsConsumer irConsumer = NullIntermediateResultsConsumer.NULL_INSTANCE;
        private RnaSeqImplementorReadMapper readMapper = DefaultRnaSeqImplementorReadMapper.DEFAULT;
        private PreparedReferencesConsumer preparedReferencesConsumer = PreparedReferencesConsumer.NULL_INSTANCE;
        private RnaSeqBarcodeStrategy barcodeStrategy = DefaultRnaSeqBarcodeStrategy.DEFAULT;
        /**
         * Left at this default, compute skips report creation.
         */
        private RnaSeqReportConsumer reportConsumer = NullRnaSeqReportConsumer.NULL_INSTANCE;
        /**
         * If still null at finish(), it is taken from the input source's base name.
         */
        private String baseOutputName;
        /**
         * Default of 10,000,000 reads, kept as a long.
         */
        private long maxReadsPerSplit = 10_000_000L;

        public Builder inputSequenceSource(RnaSeqInputSequenceSource inputSequenceSource) {
            this.inputSequenceSource = inputSequenceSource;
            return this;
        }

        /**
         * Wraps the reads as an input source and replaces any source set earlier; the last call
         * wins.
         */
        public Builder readObjects(Iterable<? extends NucleotideSequenceSource> readObjects) {
            return inputSequenceSource(RnaSeqInputSequenceSource.of(readObjects));
        }

        public Builder params(RnaSeqParameters params) {
            this.params = params;
            return this;
        }

        public Builder references(ReferencesRnaSeq references) {
            this.references = references;
            return this;
        }

        public Builder expressionBuilderProvider(RnaSeqExpressionBuilderProvider expressionBuilderProvider) {
            this.expressionBuilderProvider = expressionBuilderProvider;
            return this;
        }

        public Builder requirements(RnaSeqRequirements requirements) {
            this.requirements = requirements;
            return this;
        }

        public Builder matchConsumers(CasMatchResult.MatchConsumerIndex matchConsumers) {
            this.matchConsumers = matchConsumers;
            return this;
        }

        public Builder readConsumers(CasMatchResult.ReadConsumerIndex readConsumers) {
            this.readConsumers = readConsumers;
            return this;
        }

        public Builder irConsumer(IntermediateResultsConsumer irConsumer) {
            this.irConsumer = irConsumer;
            return this;
        }

        public Builder readMapper(RnaSeqImplementorReadMapper readMapper) {
            this.readMapper = readMapper;
            return this;
        }

        public Builder preparedReferencesConsumer(PreparedReferencesConsumer preparedReferencesConsumer) {
            this.preparedReferencesConsumer = preparedReferencesConsumer;
            return this;
        }

        public Builder barcodeStrategy(RnaSeqBarcodeStrategy barcodeStrategy) {
            this.barcodeStrategy = barcodeStrategy;
            return this;
        }

        public Builder reportConsumer(RnaSeqReportConsumer reportConsumer) {
            this.reportConsumer = reportConsumer;
            return this;
        }

        public Builder baseOutputName(String baseOutputName) {
            this.baseOutputName = baseOutputName;
            return this;
        }

        /**
         * Unlike the other setters it returns void, so it cannot be chained and must be called as
         * its own statement.
         */
        public void maxReadsPerSplit(long maxReadsPerSplit) {
            this.maxReadsPerSplit = maxReadsPerSplit;
        }

        /**
         * Note that finish() writes its derived defaults back into the builder fields, so calling
         * it again reuses the same match consumer index.
         */
        public RnaSeqImplementorInput finish() {
            if (inputSequenceSource == null) {
                throw new IllegalStateException("Input sequence source must be set");
            }
            if (params == null) {
                throw new IllegalStateException("Parameters must be set");
            }
            if (references == null) {
                throw new IllegalStateException("References must be set");
            }
            if (expressionBuilderProvider == null) {
                throw new IllegalStateException("Expression builder provider must be set");
            }
            // Runs after the references check, so references is known to be non-null when its
            // genome is read here.
            if (matchConsumers == null) {
                matchConsumers = new DisposingMatchConsumerIndex(references.getGenome());
            }
            // For example, a run set up with only readObjects, params, references and a provider
            // gets its output name from the wrapped source's getBaseName().
            if (baseOutputName == null) {
                baseOutputName = inputSequenceSource.getBaseName();
            }
            return new RnaSeqImplementorInput(this);
        }

    }

}
