package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * This event is thrown when the content of an alignment is changed.
 *
 */
public final class AlignmentChangedEvent extends AlignmentEvent {

    // -- Fields --------------------------------------------------------------

    /** First position where a change occurred, inclusive (zero-based). */
    private int changeStart;
    /** Last position where a change occurred, exclusive (zero-based). */
    private int changeEnd;
    /** The difference in number of columns since the last notification. */
    private int columnDiff;

    /** Encoded string constants used by toString(). */
    private static final String[] STRINGS = { decode(""), decode("") };

    // -- Constructors --------------------------------------------------------

    /**
     * Creates a new alignment region change event.
     * @param src The alignment at which a region changed.
     * @param changeStart The first position where a change occurred, inclusive.
     * @param changeEnd The last position where a change occurred, exclusive.
     * @param columnDiff The difference in number of columns since the last notification.
     */
    public AlignmentChangedEvent(Alignment src,
                                 int changeStart, int changeEnd, int columnDiff) {
        super(src);
        this.changeStart = changeStart;
        this.changeEnd = changeEnd;
        this.columnDiff = columnDiff;
    }

    // -- Public methods ------------------------------------------------------

    public int getChangeStart() {
        return changeStart;
    }

    public int getChangeEnd() {
        return changeEnd;
    }

    public int getColumnDiff() {
        return columnDiff;
    }

    /**
     * {@inheritDoc}
     */
    public boolean join(ObjectEvent event) {
        return false;   // Never join.
    }

    /**
     * Combines an event pair where one event carries the changed region and the other
     * carries the number of changed columns.
     * @param ev1 The first event.
     * @param ev2 The second event.
     * @return The joined event where both the region and number of columns changed or possibly null.
     */
    public static AlignmentChangedEvent joinForRegionAdjustment(AlignmentChangedEvent ev1, AlignmentChangedEvent ev2) {
        if (ev1.getAlignment() != ev2.getAlignment()) {
            return null;    // Events not for the same alignment.
        }
        if (ev1.columnDiff == 0 &&
                ev2.isDeletion() &&
                ev1.changeStart <= ev2.changeStart &&
                ev2.changeEnd <= ev1.changeEnd) {
            return new AlignmentChangedEvent(ev1.getAlignment(),
                                             ev1.changeStart,
                                             ev1.changeEnd,
                                             ev2.columnDiff);
        }
        if (ev1.isInsertion() &&
                ev2.columnDiff == 0 &&
                ev2.changeStart <= ev1.changeStart &&
                ev1.changeStart + ev1.columnDiff <= ev2.changeEnd) {
            return new AlignmentChangedEvent(ev1.getAlignment(),
                                             ev2.changeStart,
                                             ev2.changeEnd-ev1.columnDiff,
                                             ev1.columnDiff);
        }
        return null;
    }

    // -- Private methods -----------------------------------------------------

    /** @return true if this event describes an insertion. */
    private boolean isInsertion() {
        return columnDiff > 0 && changeStart == changeEnd;
    }

    /** @return true if this event describes a deletion. */
    private boolean isDeletion() {
        return columnDiff < 0 && changeStart == changeEnd+columnDiff;
    }

    /** Decodes an XOR-encoded string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // -- String representation -----------------------------------------------

    @Override
    public String toString() {
        return STRINGS[0] + changeStart + STRINGS[1] + changeEnd + STRINGS[1] + columnDiff;
    }

}
