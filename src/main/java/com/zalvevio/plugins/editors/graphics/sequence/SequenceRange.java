package com.zalvevio.plugins.editors.graphics.sequence;

/**
 * A range between two alignment positions, as the mouse gives it: start and end may lie in
 * different child sequences, and start may come after end.
 */
public final class SequenceRange {

    public final AlignmentPosition start;
    public final AlignmentPosition end;

    public SequenceRange(final AlignmentPosition start, final AlignmentPosition end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "SequenceRange[" + start + " - " + end + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SequenceRange)) return false;

        final SequenceRange other = (SequenceRange) o;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        return 31 * start.hashCode() + end.hashCode();
    }
}
