/*
 * Immutable wrapper around one report text string, with equals and hashCode based on that string.
 * For serialization, writeReplace turns it into a SampleReportTextValue holding the same string
 * reference. REPLACER builds a new instance from such a value's text, and that path runs the
 * constructor's Null.check again.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportText;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTextValue;

import java.io.ObjectStreamException;

final class SampleReportTextImpl implements SampleReportText, Replaceable {

    private final String text;

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTextValue>(SampleReportTextImpl.class, SampleReportTextValue.class) {

        @Override
        public Replaceable getReplacementFor(final SampleReportTextValue v) {
            return new SampleReportTextImpl(v.text);
        }
    };

    SampleReportTextImpl(final String text) {
        Null.check(text);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // For the text hello this produces SampleReportTextImpl[hello].
        return "SampleReportTextImpl[" + text + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        try {
            // With a prime of 31 and a start of 1, the hash is 31 + text.hashCode(); a null text
            // would give 31.
            result = prime * result + (text == null ? 0 : text.hashCode());
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        try {
            if (this == obj) {
                return true;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (obj == null) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            // An exact class match is required; the class is final, so here this acts the same as
            // an instanceof test.
            if (getClass() != obj.getClass()) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        final SampleReportTextImpl other = (SampleReportTextImpl) obj;
        try {
            // Two null texts count as equal, while a null text never equals a non-null one.
            if (text == null) {
                if (other.text != null) {
                    return false;
                }
            } else if (!text.equals(other.text)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        return true;
    }

    public Object writeReplace() throws ObjectStreamException {
        final SampleReportTextValue v = new SampleReportTextValue();
        v.text = text;
        return v;
    }

    public void restoreState(final Object state) throws ObjectStreamException {
        // Throws on every call; new instances come from the constructor or from REPLACER.
        throw new UnsupportedOperationException();
    }

}
