package com.zalvevio.api.clc.persistence;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * This comparator sorts strings so that titles of the kind [number -] are sorted numerically first, e.g. 
 * <code>
 * 3-Z
 * 2-B
 * 1-A
 * </code>
 * will be sorted as 
 * <code>
 * 1-A
 * 2-B
 * 3-Z
 * </code>
 * rather than alphabetically
 * 
 * Remaining names are compared using a <code>java.text.Collator</code> lower strength, e.g. ignoring case differences 
 */
public final class FolderSortComparator implements Comparator<String> {

    /**
     * A singleton instance of the FolderSortComparator
     */
    public static final Comparator<String> INSTANCE = new FolderSortComparator();

    private final Collator collator;

    private FolderSortComparator() {
        // SECONDARY strength ignores case differences but still separates accented letters. The
        // locale is fixed when the singleton is created.
        this.collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(String s1, String s2) {
        int l1 = s1.length();
        int l2 = s2.length();
        
        int s1DigitEnd = 0;
        int s2DigitEnd = 0;
        
        while (s1DigitEnd < l1 && Character.isDigit(s1.charAt(s1DigitEnd))) s1DigitEnd++;
        while (s2DigitEnd < l2 && Character.isDigit(s2.charAt(s2DigitEnd))) s2DigitEnd++;
        
        // Numeric ordering applies only when both names start with digits. If only one does, the
        // whole names go to the collator.
        if (s1DigitEnd > 0 && s2DigitEnd > 0) {
            // There is at least one number as prefix, compare numerically first but using strings
            // At this point, use BigDecimal for comparison as it is more sane to use and predictable
            // in terms of what it yields if the comparison cannot be performed using a Long (less sane)
            try {
                // BigDecimal handles prefixes of any length without overflow. For "10-A" against
                // "9-B" it gives 10 > 9, where a plain string comparison would put "10" first.
                BigDecimal s1NumberPrefix = new BigDecimal(s1.substring(0, s1DigitEnd));
                BigDecimal s2NumberPrefix = new BigDecimal(s2.substring(0, s2DigitEnd));

                int numericComparisonResult = s1NumberPrefix.compareTo(s2NumberPrefix);
                // Equal values such as "007-x" and "7-x" fall through to the collator over the
                // full names.
                if (numericComparisonResult != 0) return numericComparisonResult;
                // else, continue to name only based comparing
            } catch (NumberFormatException e) {
                // The digits can't be parsed, fall back to the name based comparison below
            }
        }
        
        // There is no number as prefix on either or both file names or we couldn't resolve the prefix from it, or the numeric comparison didn't resolve the ordering
        return collator.compare(s1.toLowerCase(), s2.toLowerCase());
    }
    
}
