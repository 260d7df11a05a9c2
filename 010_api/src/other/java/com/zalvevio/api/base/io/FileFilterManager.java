/*
 * Base for plugin managers that look up one of their file filters by extension or by long
 * description. Subclasses supply the filters through getAllFileFilters, and each search returns
 * the first match in list order or null.
 */
package com.zalvevio.api.base.io;

import java.util.List;

abstract class FileFilterManager
{

    abstract public List getAllFileFilters();

    /**
     * Lowercases only the argument, not the stored extensions. For example, "TXT" matches a stored
     * "txt", but a stored "TXT" is never found. The argument is given without its dot.
     */
    final public ClcFileFilter getFilterFromExtension(String extension)
    {
        boolean flag = ImportPlugin.importFlag;
        List filterList = getAllFileFilters();
        for (int i = 0; i < filterList.size(); i++)
        {
            String[] fileExtension = ((ClcFileFilter) filterList.get(i)).getFileExtension();
            for (int e = 0; !flag && e < fileExtension.length; e++)
            {
                String currentFileExtension = fileExtension[e];
                boolean b = currentFileExtension.equals(extension.toLowerCase());
                if (b) return ((ClcFileFilter) filterList.get(i));
            }
            if (flag) break;
        }
        return null;
    }

    /**
     * Needs an exact match on getLongDescription, which is the description, a space and the
     * extensions in brackets, such as "Text File (.txt/.text)".
     */
    final public ClcFileFilter getFilterFromLongDescription(String longDescription)
    {
        boolean flag = ImportPlugin.importFlag;
        List filterList = getAllFileFilters();
        for (int i = 0; i < filterList.size(); i++)
        {
            ClcFileFilter filter = ((ClcFileFilter) filterList.get(i));
            if (flag) break;
            boolean b = filter.getLongDescription().equals(longDescription);
            if (b) return filter;
        }
        return null;
    }

}
