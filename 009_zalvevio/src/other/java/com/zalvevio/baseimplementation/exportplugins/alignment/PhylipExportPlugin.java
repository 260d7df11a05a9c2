package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.PhylipFileFilter;
import com.zalvevio.baseimplementation.importplugins.PhylipFormatter;

import java.io.IOException;
import java.io.Writer;

/**
 * Class for exporting alignments in phylip format.
 */
public class PhylipExportPlugin extends AbstractAlignmentExportPlugin {
   
    /**
     * Sole constructor.
     */
    public PhylipExportPlugin() {
        // Nothing to do.
    }

    /**
     * @return fileFilter for exporting alignments
     */
    public ClcFileFilter createFileFilter() {
        return new PhylipFileFilter();
    }

    /**
     *  Writes the alignment in phylip format.
     *
     *@param  writer             the writer to write to <br>
     *@param  alignment          the alignment to export <br>
     *@param  activity           Activity <br>
     *@exception  IOException
     *@exception PersistenceException
     *@exception InterruptedException
     */
    @Override
    public void writeAlignment(Writer writer, Alignment alignment,
                               Activity activity) throws IOException, PersistenceException, InterruptedException{
        String temp = PhylipFormatter.format(alignment, activity);
        writer.write(temp);
    }
    
    /**
     *  Gives the plugin version number.
     *
     *@return    version number of the plugin
     */
    public double getVersion() {
        return 1.0;
    }


    /**
     *@return the name of the plug-in 
     */
    public String getName() {
        return strings[0];
    }


    /**
     *@return the classkey of the plugin
     */
    @Override
    public String getClassKey() {
        return strings[1];
    }
    private final static String[] strings;

    static {
        String decoded[] = new String[2];
        int i = - 1;
        String s = "";
        int j = 0;
        decode:
        do {
            String s2 = s.intern();
            char ac[] = s2.toCharArray();
            int l1 = ac.length;
            for (int k1 = 0; k1 < l1; k1++) {
                switch (k1 % 5) {
                case 0:
                    ac[k1] ^= '7';
                    break;

                case 1:
                    ac[k1] ^= '(';
                    break;

                case 2:
                    ac[k1] ^= '&';
                    break;

                case 3:
                    ac[k1] ^= 'k';
                    break;

                default:
                    ac[k1] ^= '5';
                    break;
                }
            }

            decoded[j] = (new String(ac)).intern();
            switch (i) {
                case 0:
                    break decode;

                default:
                    s = "";
                    j = 1;
                    i = 0;
                    break;
            }
        } while (true);
        strings = decoded;
    }
}
