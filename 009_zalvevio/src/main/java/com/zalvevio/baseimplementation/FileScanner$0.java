/*
 * Filename filter that checks only the name and ignores the directory argument. It always requires
 * the name to start with the first decoded string. While FileScanner.branchFlag is false, the name
 * must also end with the second decoded string.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.io.FilenameFilter;

class FileScanner$0
        implements FilenameFilter
{



    public boolean accept(File file, String s)
    {
        boolean flag = FileScanner.branchFlag;
        // With branchFlag false, both the prefix and the suffix must match. With it true, the
        // suffix test is skipped, so more names pass.
        return !flag ? (s.startsWith(strings[0]) && s.endsWith(strings[1]) ? true : false)  : s.startsWith(strings[0]);
    }

    final FileScanner outer;

    FileScanner$0(FileScanner filescanner)
    {
        outer = filescanner;
    }



    private static final String strings[];

    
    static 
    {
        // Both patterns are decoded once, when the class is initialized, and are then shared by
        // every filter instance.
        strings = new String[]{decode(""), decode("")};
    }

    /**
     * XORs each character with a repeating five value key.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        // The key repeats 118, 52, 56, 98 and 80 by position modulo 5, and the interned result is
        // returned.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
