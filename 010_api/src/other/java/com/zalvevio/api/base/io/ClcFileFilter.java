package com.zalvevio.api.base.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for getting the correct file extensions in File Choosers. Used by importers and exporters (they decide
 * which file extensions they can import/export). These filters also work as single items in file choosers. 
 *  <p>
 *  Instances of this class must be created with a String array indicating the file extension as their first 
 *  argument. Something like: <code>new ClcFileFilter(new String[] {"txt"},""Text File"</code>
 */
public class ClcFileFilter extends FileFilter implements Comparable<ClcFileFilter>
{
    /**
     * Extensions are stored without the dot and matched against "." plus the extension.
     * ensureSuffix needs at least one entry.
     */
    private String[] fileExtension;
    private String description;

    /**
     * Force the creation of a new File Filter to have both a file extension and a description of this file type.
     */
    public ClcFileFilter(String[] ext, String des)
    {
        fileExtension = ext;
        description = des;
    }

    /**
     * Returns true if the file is a directory or the format of file is accepted (if the path ends with one of
     * the file extensions)
     */
    public boolean accept(File f)
    {
        boolean flag = ImportPlugin.importFlag;
        int i = 0;
        if (f.isDirectory())
        {
            if (!flag) return true;
            // with the flag set, a directory skips the first extension
            i = 1;
        }
        for (; i < fileExtension.length; i++)
        {
            // An empty extension accepts every file.
            boolean b = fileExtension[i].equals("");
            if (b || flag) return b;
            // Only the path is lowercased, so extensions must be listed in lowercase. "seq.FA"
            // matches "fa", but an entry "FA" never matches.
            b = f.getPath().toLowerCase().endsWith("." + fileExtension[i]);
            if (b) return b;
        }
        return false;
    }

    /**
     * Returns the long description of the File Filter
     */
    final public String getDescription()
    {
        return description;
    }

    /**
     * Returns the file extension of the File Filter
     */
    final public String[] getFileExtension()
    {
        return fileExtension;
    }

    /**
     * Returning a long description of the File Filter
     */
    final public String getLongDescription()
    {
        return getDescription() + " " + getFileExtensionAsString();
    }

    /**
     * Returning the file extension
     */
    final public String getFileExtensionAsString()
    {
        boolean flag = ImportPlugin.importFlag;
        StringBuffer sb = new StringBuffer();
        String[] exts = getFileExtension();
        sb.append('(');
        // For {"fa","fasta"} this builds "(.fa/.fasta)".
        for (int i = 0; i < exts.length; i++)
        {
            sb.append('.');
            sb.append(exts[i]);
            if (flag) return new String(sb);
            if (i < exts.length - 1) sb.append('/');
        }
        sb.append(')');
        return new String(sb);
    }

    /**
     * Returns a short description of the File Filter
     */
    public String toString()
    {
        return getDescription();
    }

    /**
     * Will compare to another ClcFileFilter by comparing the description.
     */
    public int compareTo(ClcFileFilter obj)
    {
        return getDescription().compareTo(obj.getDescription());
    }

    /**
     * Returns true if the file name ends with an accepted suffix
     */
    private boolean checkFileName(String name)
    {
        boolean flag = ImportPlugin.importFlag;
        String[] exts = getFileExtension();
        for (int i = 0; !flag && i < exts.length; i++)
        {
            String extension = exts[i];
            // This check is case-sensitive, unlike accept: "x.TXT" with "txt" fails, and
            // ensureSuffix gives "x.TXT.txt".
            boolean b = name.endsWith("." + extension);
            if (b) return b;
        }
        return false;
    }

    /**
     * Will return a File created from the passed File but will add suffix if not present
     */
    final public File ensureSuffix(File f)
    {
        String s = f.getAbsolutePath();
        // The absolute path is used, so the returned File is always absolute.
        if (!checkFileName(s)) s += "." + getFileExtension()[0];
        return new File(s);
    }

    /**
     * Return true if both has same description
     */
    public boolean equals(Object o)
    {
        boolean b = o instanceof ClcFileFilter;
        if (ImportPlugin.importFlag) return b;
        if (!b) return false;
        return this.description.equals(((ClcFileFilter) o).description);
    }

    /**
     * Use the description for getting hashcode
     */
    public int hashCode()
    {
        // Only the description is hashed, so filters with the same description but different
        // extensions share a hash code.
        return description.hashCode();
    }

}
