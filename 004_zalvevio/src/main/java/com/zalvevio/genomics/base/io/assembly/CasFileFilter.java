/*
 * Accepts a file for CAS import when the base filter built for the "cas" extension accepts it, and
 * otherwise checks whether its first bytes read as the CAS magic number.
 */
package com.zalvevio.genomics.base.io.assembly;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CasFileFilter extends ClcFileFilter {
    public CasFileFilter() {
        super(new String[]{"cas"}, "CLC Assembly (.cas)");
    }

    @Override
    public boolean accept(File paramFile) {
        if (super.accept(paramFile)) {
            return true;
        }

        // Files without the .cas extension are accepted if they start with the CAS magic number
        InputStream localInputStream = null;
        try {
            localInputStream = new FileInputStream(paramFile);
            // Reaching the next line means the header read succeeded; any IOException, including a
            // missing or unreadable file, falls through to false.
            CasReader.readMagicNumber(localInputStream);
            return true;
        } catch (IOException localIOException) {
        } finally {
            if (localInputStream != null) {
                try {
                    // A failed close is ignored so it cannot change the answer already chosen.
                    localInputStream.close();
                } catch (IOException localIOException1) {
                }
            }
        }
        return false;
    }
}
