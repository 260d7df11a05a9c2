/*
 * Collects an ordered list of tag parts and turns it into a tag list model. Each begin method
 * returns an inner part builder that holds its lengths until its end method creates a linker of
 * that part's type, appends it to the outer builder's shared list and returns the outer builder,
 * so calls chain. finish copies the list into a new model in insertion order, and finishAsString
 * serializes that model. A part builder whose end method is never called adds nothing.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingByTagLinker;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class for {@link MultiPlexingTagListModel}
 */
public class MultiPlexingTagListModelBuilder {
    /**
     * Shared by every inner part builder. Parts appear in the model in the order their end methods
     * were called, because finish walks this list front to back.
     */
    private final List<MultiPlexingByTagLinker> linkers = new ArrayList<>();

    public MultiPlexingTagListModel finish() {
        MultiPlexingTagListModel model = new MultiPlexingTagListModel();
        for (MultiPlexingByTagLinker linker : linkers) {
            model.addLinker(linker);
        }
        return model;
    }

    public String finishAsString() {
        MultiPlexingTagListModel model = finish();
        return model.serializeToString();
    }

    public LinkerPartBuilder beginLinker() {
        return new LinkerPartBuilder();
    }

    public BarcodePartBuilder beginBarcode() {
        return new BarcodePartBuilder();
    }

    public SequencePartBuilder beginSequence() {
        return new SequencePartBuilder();
    }

    /**
     * Shorthand for a sequence part with the default lengths (fixed 1, min 1, max 500).
     */
    public MultiPlexingTagListModelBuilder sequence() {
        return beginSequence().endSequence();
    }

    public CustomPartBuilder beginCustom(MultiPlexingByTagLinker.LinkerType linkerType) {
        return new CustomPartBuilder(linkerType);
    }

    /**
     * Begins building of a new {@link MultiPlexingTagListModel}.
     */
    public static MultiPlexingTagListModelBuilder begin() {
        return new MultiPlexingTagListModelBuilder();
    }

    public abstract class PartBuilder {
        /**
         * Defaults used when a setter is not called. Every linker receives all three values
         * whatever its type, so a barcode built with length(8) still gets min 1 and max 500.
         */
        private int fixedLength = 1;
        private int minLength   = 1;
        private int maxLength   = 500;

        /**
         * The setters are protected and return PartBuilder. Each subclass exposes only the ones it
         * uses, with a narrowed return type obtained by a cast. The cast always holds because each
         * setter returns this. Linker and barcode parts expose only the fixed length, sequence
         * parts only min and max, and custom parts all three.
         */
        protected PartBuilder fixedLength(int fixedLength) {
            this.fixedLength = fixedLength;
            return this;
        }

        protected PartBuilder minLength(int minLength) {
            this.minLength = minLength;
            return this;
        }

        protected PartBuilder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        protected abstract MultiPlexingByTagLinker.LinkerType getLinkerType();

        /**
         * A new linker is built on each call, so calling end twice on one part builder appends two
         * linkers with the values current at each call.
         */
        protected MultiPlexingTagListModelBuilder end() {
            final MultiPlexingByTagLinker linker = new MultiPlexingByTagLinker(getLinkerType());
            linker.setFixedLength(fixedLength);
            linker.setMinLength(minLength);
            linker.setMaxLength(maxLength);
            linkers.add(linker);
            // Returns the enclosing builder. Part builders are therefore inner, non-static classes
            // and can only be created through an outer builder instance.
            return MultiPlexingTagListModelBuilder.this;
        }
    }

    public class LinkerPartBuilder extends PartBuilder {

        public LinkerPartBuilder length(int fixedLength) {
            return (LinkerPartBuilder) fixedLength(fixedLength);
        }

        @Override
        protected MultiPlexingByTagLinker.LinkerType getLinkerType() {
            return MultiPlexingByTagLinker.DefaultLinkerType.MULTIPLEX_LINKER;
        }

        public MultiPlexingTagListModelBuilder endLinker() {
            return end();
        }
    }

    public class BarcodePartBuilder extends PartBuilder {
        public BarcodePartBuilder length(int fixedLength) {
            return (BarcodePartBuilder) fixedLength(fixedLength);
        }

        @Override
        protected MultiPlexingByTagLinker.LinkerType getLinkerType() {
            return MultiPlexingByTagLinker.DefaultLinkerType.MULTIPLEX_BARCODE;
        }

        public MultiPlexingTagListModelBuilder endBarcode() {
            return end();
        }
    }

    public class SequencePartBuilder extends PartBuilder {
        @Override
        public SequencePartBuilder minLength(int minLength) {
            return (SequencePartBuilder) super.minLength(minLength);
        }

        @Override
        public SequencePartBuilder maxLength(int maxLength) {
            return (SequencePartBuilder) super.maxLength(maxLength);
        }

        @Override
        protected MultiPlexingByTagLinker.LinkerType getLinkerType() {
            return MultiPlexingByTagLinker.DefaultLinkerType.MULTIPLEX_SEQUENCE;
        }

        public MultiPlexingTagListModelBuilder endSequence() {
            return end();
        }
    }

    public class CustomPartBuilder extends PartBuilder {
        private final MultiPlexingByTagLinker.LinkerType linkerType;

        /**
         * The type is stored as given and returned by getLinkerType when end builds the linker.
         */
        public CustomPartBuilder(MultiPlexingByTagLinker.LinkerType linkerType) {
            this.linkerType = linkerType;
        }

        @Override
        public CustomPartBuilder fixedLength(int fixedLength) {
            return (CustomPartBuilder) super.fixedLength(fixedLength);
        }

        @Override
        public CustomPartBuilder minLength(int minLength) {
            return (CustomPartBuilder) super.minLength(minLength);
        }

        @Override
        public CustomPartBuilder maxLength(int maxLength) {
            return (CustomPartBuilder) super.maxLength(maxLength);
        }

        public MultiPlexingTagListModelBuilder endCustom() {
            return end();
        }

        @Override
        protected MultiPlexingByTagLinker.LinkerType getLinkerType() {
            return linkerType;
        }
    }
}
