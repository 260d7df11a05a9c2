/*
 * Splits each string into a visible part and spaces for its hidden ends, using two sliders between
 * each pair of neighbouring strings: slider 2i-1 cuts the left end of string i and slider 2i cuts
 * its right end. updateSliders loads each slider's min, current and max from the StringEndsInfo
 * array. getString and getStrings then read the slider positions back. setStringEndsInfo swaps in
 * new info, reloads the sliders and notifies listeners.
 */
package com.zalvevio.api.free.gui.components;

import java.util.Arrays;

public final class StringEndsSlidingTextModel extends AbstractSlidingTextModel {
    private final StringEndsInfo[] stringEndsInfo;

    public StringEndsSlidingTextModel(StringEndsInfo[] stringEndsInfo) {
        // n strings need 2n-2 sliders, because the first string has no left slider and the last
        // has no right slider; one string gives zero sliders.
        super(2 * stringEndsInfo.length - 2);
        this.stringEndsInfo = stringEndsInfo;
        updateSliders();
    }

    @Override
    public String getString(int stringIndex) {
        // String indices interleave: even 2i is the visible part of string i, and odd 2i+1 is the
        // gap after it. With "ABCD" cut at 3 and the next string's left slider at 1, the gap is
        // 1+4-3 = 2 spaces.
        StringEndsInfo endsInfo = stringEndsInfo[stringIndex / 2];
        if ((stringIndex % 2) != 0) {
            // Return the string that corresponds to the whitespace between string i and string i+1
            return spaces(getCurSliderPosition(stringIndex) + endsInfo.string.length() - getCurSliderPosition(stringIndex - 1));
        } else {
            // Return the visible part of the string between its sliders
            return endsInfo.string.substring(stringIndex == 0 ? 0 : getCurSliderPosition(stringIndex - 1), 
                    stringIndex == getSliderCount() ? endsInfo.string.length() : getCurSliderPosition(stringIndex));
        }
    }

    public String[] getStrings() {
        // Layout per string i is leading spaces at 3i-1, text at 3i and trailing spaces at 3i+1.
        // For two strings that gives four entries.
        String[] strings = new String[3 * stringEndsInfo.length - 2];
        for (int i = 0; i < stringEndsInfo.length; i++) {
            if (i > 0) {
                strings[3 * i - 1] = spaces(getCurSliderPosition(2 * i - 1));
            }
            strings[3 * i] = getString(2 * i);
            if (i < stringEndsInfo.length - 1) {
                strings[3 * i + 1] = spaces(stringEndsInfo[i].string.length() - getCurSliderPosition(2 * i));
            }
        }
        return strings;
    }

    public void setStringEndsInfo(StringEndsInfo[] stringEndsInfo) {
        // The slider count is fixed by the super constructor, so the array length must not change.
        if (stringEndsInfo.length != this.stringEndsInfo.length) {
            throw new IllegalArgumentException("Invalid length of StringEndsInfo array: " + stringEndsInfo.length + ", expected: " + this.stringEndsInfo.length);
        }
        System.arraycopy(stringEndsInfo, 0, this.stringEndsInfo, 0, this.stringEndsInfo.length);
        updateSliders();
        fireStateChange();
    }

    private void updateSliders() {
        for (int i = 0; i < stringEndsInfo.length; i++) {
            if (i > 0) {
                // The bounds come from minLeft, curLeft and maxLeft of the same string i whose
                // left end this slider cuts.
                setSliderBounds(2 * i - 1, stringEndsInfo[i].minLeft, stringEndsInfo[i].curLeft, stringEndsInfo[i].maxLeft);
            }
            if (i < stringEndsInfo.length - 1) {
                setSliderBounds(2 * i, stringEndsInfo[i].minRight, stringEndsInfo[i].curRight, stringEndsInfo[i].maxRight);
            }
        }
    }

    private String spaces(int count) {
        char[] something = new char[count];
        Arrays.fill(something, ' ');
        return String.valueOf(something);
    }

    public static final class StringEndsInfo {
        public final String string;
        public final int minLeft;
        public final int curLeft;
        public final int maxLeft;
        public final int minRight;
        public final int curRight;
        public final int maxRight;
        public StringEndsInfo(String string, int minLeft, int curLeft, int maxLeft, int minRight, int curRight, int maxRight) {
            this.string = string;
            this.minLeft = minLeft;
            this.curLeft = curLeft;
            this.maxLeft = maxLeft;
            this.minRight = minRight;
            this.curRight = curRight;
            this.maxRight = maxRight;
        }
    }

}
