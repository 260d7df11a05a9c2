/*
 * Holds one shared ClcFileFilter for each exported graphics extension and maps a given extension
 * back to its filter. The static block builds the seven filters, allFilters lists them in a fixed
 * order, and getFilterFromExtension scans that list.
 */
package com.zalvevio.baseimplementation.importplugins.filters;

import com.zalvevio.api.base.io.ClcFileFilter;

/**
    @brief Class holding the file filters for exported graphics files.
 */

public class ExportGraphicsFileFilters {

    public static final ClcFileFilter SVG_FILTER;
    public static final ClcFileFilter JPG_FILTER;
    public static final ClcFileFilter PNG_FILTER;
    public static final ClcFileFilter TIF_FILTER;
    public static final ClcFileFilter PDF_FILTER;
    public static final ClcFileFilter PS_FILTER;
    public static final ClcFileFilter EPS_FILTER;

    static{
        SVG_FILTER = new ClcFileFilter(new String[]{"svg"}, "Vector Graphics (.svg)");
        JPG_FILTER = new ClcFileFilter(new String[]{"jpg"}, "JPEG (.jpg)");
        PNG_FILTER = new ClcFileFilter(new String[]{"png"}, "Portable Network Graphics (.png)");
        TIF_FILTER = new ClcFileFilter(new String[]{"tif"}, "Tagged Image File Format (.tif)");
        PDF_FILTER = new ClcFileFilter(new String[]{"pdf"}, "Portable Document Format (.pdf)");
        PS_FILTER = new ClcFileFilter(new String[]{"ps"}, "PostScript (.ps)");
        EPS_FILTER = new ClcFileFilter(new String[]{"eps"}, "Encapsulated PostScript (.eps)");
    }
    /**
     * This must stay below the static block: static initializers run in text order, so if this
     * array were declared above the block it would hold nulls.
     */
    private static ClcFileFilter[] allFilters = new ClcFileFilter[] {
            SVG_FILTER,
            JPG_FILTER,
            PNG_FILTER,
            TIF_FILTER,
            PDF_FILTER,
            PS_FILTER,
            EPS_FILTER
    };

    /**
     * Returns the first filter in allFilters with an extension equal to the lowercased argument,
     * or null if none matches. For example, "PDF" is compared as "pdf".
     */
    public static ClcFileFilter getFilterFromExtension(String extension){
        for(int i=0; i < allFilters.length; i++){
            ClcFileFilter thisFilter = allFilters[i];
            String[] extensions = thisFilter.getFileExtension();
            for(int j=0; j < extensions.length; j++){
                String s = extensions[j];
                // Only the argument is lowercased; each stored extension is compared exactly as
                // returned.
                String lowerCaseExtension = extension.toLowerCase();
                if(s.equals(lowerCaseExtension))
                    return thisFilter;
            }
        }
        return null;
    }
}
