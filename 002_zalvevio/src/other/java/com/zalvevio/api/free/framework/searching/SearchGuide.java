/*
 * Describes a textual guide with a description and an array of character ranges (selections)
 * inside the guide text; instances can be derived with extra text prepended and the first range
 * shifted. The message strings used for the constructor error and for toString are decoded once,
 * in the static block, before any instance exists. Every instance is required to hold at least one
 * selection, which the first-selection getters rely on.
 */
package com.zalvevio.api.free.framework.searching;

public final class SearchGuide {
    private String guide;
    private String desc;
    private GuideSelection[] guideSelections;

    public static final class GuideSelection {

        /**
         * Start and end positions of one range; nothing here checks that start is not after end or
         * that either is non-negative.
         */
        private int selBegin;
        private int selEnd;
        private String[] valueDomains;

        public GuideSelection(int selBegin, int selEnd) {
            this(selBegin, selEnd, null);
        }

        public GuideSelection(int selBegin, int selEnd, String[] valueDomains) {
            this.selBegin = selBegin;
            this.selEnd = selEnd;
            this.valueDomains = valueDomains;
        }

        public int getSelectionStart() {
            return selBegin;
        }

        public int getSelectionEnd() {
            return selEnd;
        }

        public String[] getValueDomains() {
            return valueDomains;
        }

        /**
         * Returns a new selection moved by offset and sharing the same valueDomains array
         * reference, e.g. (1, 6) with offset 3 gives (4, 9).
         */
        public GuideSelection createOffsetSelection(int offset) {
            return new GuideSelection(selBegin + offset, selEnd + offset, valueDomains);
        }
    }

    private static final String[] strings;

    // Decodes the encoded message strings; each is expected to have at least one character
    static {
        String[] string = new String[4];
        String[] encoded = { "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int step = i % 5;
                if (step == 0) chars[i] ^= '\u0010';
                else if (step == 1) chars[i] ^= 'V';
                else if (step != 2) {
                    if (step != 3) chars[i] ^= 'z';
                    else chars[i] ^= ' ';
                } else chars[i] ^= 'Q';

                i++;
            } while (i < chars.length);
            string[n] = new String(chars).intern();
        }
        strings = string;
    }

    /**
     * Fields are assigned before the check, but a null or empty selection array still aborts
     * construction, so no instance ever holds one.
     */
    public SearchGuide(String guide, String desc, GuideSelection[] guideSelections) {
        this.guide = guide;
        this.desc = desc;
        this.guideSelections = guideSelections;

        if (guideSelections == null || guideSelections.length == 0)
            throw new IllegalArgumentException(strings[0]);
    }

    /**
     * Builds a guide whose text is newGuide followed by the old guide and whose label is newLabel
     * followed by the old description; only the first selection is shifted by firstSelOffset, e.g.
     * newGuide "ab" with offset 2 turns (1, 6) into (3, 8), while the others are copied unchanged.
     */
    public SearchGuide createGuideWithOffset(final String newGuide, final String newLabel, final int firstSelOffset) {
        GuideSelection[] newGuideSelections = new GuideSelection[guideSelections.length];

        boolean isB = SearchDefinitions.bypassValidation;
        for (int i = 0; i < guideSelections.length; i++) {
            if (isB) return this;
            GuideSelection guideSelection = guideSelections[i];
            if (i == 0) {
                newGuideSelections[i] = guideSelection.createOffsetSelection(firstSelOffset);
            } else {
                newGuideSelections[i] = guideSelection.createOffsetSelection(0);
            }
        }

        return new SearchGuide("" + newGuide + guide + "", "" + newLabel + desc, newGuideSelections);
    }

    public String getGuide() {
        return guide;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Index 0 always exists because the constructor rejects an empty array.
     */
    public int getFirstSelStart() {
        return guideSelections[0].getSelectionStart();
    }

    public int getFirstSelEnd() {
        return guideSelections[0].getSelectionEnd();
    }

    public String toString() {
        return strings[1] +
                desc +
                strings[3] +
                guide +
                strings[2];
    }

    /**
     * Returns the internal array itself, so changes made by a caller are visible to this guide.
     */
    public GuideSelection[] getGuideSelections() {
        return guideSelections;
    }
}
