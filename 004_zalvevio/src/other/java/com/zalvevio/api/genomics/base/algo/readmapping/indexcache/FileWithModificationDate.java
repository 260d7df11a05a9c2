/*
 * Pairs a file with a modification time captured at construction and orders the pairs by that
 * time, oldest first, so sorting a list puts the least recently modified files first; later
 * changes to the file do not alter this order.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import java.io.File;

public class FileWithModificationDate implements Comparable<FileWithModificationDate>
    {
        private final File file;
        private final long lastModificationDate;
        public FileWithModificationDate(File file, long lastModificationDate)
        {
            this.file = file;
            this.lastModificationDate = lastModificationDate;
        }
        public File getFile()
        {
            return file;
        }
        public long getLastModificationDate()
        {
            return lastModificationDate;
        }

        @Override
        public int compareTo(FileWithModificationDate other)
        {
            return Long.compare(lastModificationDate, other.lastModificationDate);
        }
    }
