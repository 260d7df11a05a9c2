/*
 * Receives exceptions through the java.beans ExceptionListener callback and discards them, so
 * reported failures produce no output or other effect.
 */
package com.zalvevio.server.log;

import java.beans.ExceptionListener;

class LegacyLogImporterExceptionListener implements ExceptionListener
{
    final LegacyLogImporter importer;


    LegacyLogImporterExceptionListener(LegacyLogImporter importer)
    {
        this.importer = importer;
    }


    ///////////////////////////////////////////////////////////////////////////
    // ExceptionListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void exceptionThrown(Exception e)
    {
    }
}
