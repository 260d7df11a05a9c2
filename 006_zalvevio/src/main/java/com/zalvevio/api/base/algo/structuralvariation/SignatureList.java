/*
 * Holds signatures in an IoList sorted by region start, together with the finder set whose cutoffs
 * can be written to a report. The constructor is private, so instances come only from Builder.
 * consume buffers signatures, and finish flushes the buffer, sorts the list and hands it to a new
 * SignatureList. cleanup releases whichever list the builder or the finished object currently
 * owns.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportBuilder;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.SignatureFinderSet;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Comparator;
import java.util.Iterator;

public class SignatureList implements Cleanupable, Iterable<Signature> {
    private final IoList<Signature> list;
    private final SignatureFinderSet finder;

    @Override
    public String toString() {
        return "SignatureList [size()=" + size() + "]";
    }

    private SignatureList(IoList<Signature> list, SignatureFinderSet finder) {
        this.list = list;
        this.finder = finder;
    }

    public void cleanup() {
        list.cleanup();
    }

    /**
     * Positions follow the start-sorted order set by Builder.finish, and these positions are what
     * SignatureLinker stores in its linkages.
     */
    public Signature get(final int index) {
        return list.get(index);
    }

    @Override
    public Iterator<Signature> iterator() {
        return list.iterator();
    }

    public int size() {
        return list.size();
    }

    public static Builder createBuilder(SignatureFinderSet finder) {
        return new Builder(finder);
    }

    /**
     * Does nothing when the list was built with a null finder set.
     */
    public void addCutoffToReport(StructuralVariantReportBuilder reportBuilder) {
        if (finder != null) {
            finder.addCutoffInformationToReport(reportBuilder);
        }
    }

    public static final class Builder implements Cleanupable {
        /**
         * Set to null by finish. After that, consume must not be called, and cleanup no longer
         * releases the list, which then belongs to the SignatureList.
         */
        private IoListBuffer<Signature> buffer = new IoListBuffer<Signature>(new DefaultIoList<Signature>());
        /**
         * Counts every consume call; finish does not reset it.
         */
        int count = 0;

        private final SignatureFinderSet finder;

        private Builder(SignatureFinderSet finder) {
            this.finder = finder;
        }

        public void consume(Signature signature) {
            buffer.add(signature);
            count++;
        }

        public SignatureList finish(Activity activity) throws InterruptedException {
            IoList<Signature> list = buffer.flush().getList();
            //Sort after position:
            list.sort(new Comparator<Signature>() {
                @Override
                public int compare(final Signature o1, final Signature o2) {
                    // Ordering by region start lets SignatureLinker find close breakpoints by
                    // comparing each breakpoint only with the one before it.
                    return Region.ASCENDING_START_COMPARATOR.compare(o1.getRegion(), o2.getRegion());
                }
            }, activity);

            //Create list and clear builder
            final SignatureList sl = new SignatureList(list, finder);
            buffer = null;
            return sl;
        }

        @Override
        public void cleanup() {
            if (buffer != null) {
                buffer.getList().cleanup();
            }
        }

        public int getConsumedCount() {
            return count;
        }
    }
}
