/*
 * Reads a CAS file through CasReader using an anonymous CasBuilder, which collects references and
 * the match count and forwards match and no-match records to this object. addMatch and addNoMatch
 * pair each record with a read and hand both to a DefaultMatchProcessor and the handler, following
 * the same alignment-0 rule as MatchCasBuilder. Reads are drawn directly on the calling thread
 * from the provider's iterators, with a new iterator requested whenever the current one runs dry.
 * readCasFile returns the match count declared in the file.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MatchManager
{
    private final MatchCasBuilder.MatchHandler matchHandler;
    private final MatchCasBuilder.ReadsProvider readsProvider;
    private final MatchProcessor matchProcessor;

    /**
     * Created by readCasFile; calls made before it pass null references to the processor.
     */
    private List<CasBuilder.ReferenceInfo> references;
    private MatchCasBuilder.ReadDescriptor currentRead;
    /**
     * Kept across calls so reads continue where the previous record left off.
     */
    private Iterator<MatchCasBuilder.ReadDescriptor> readProducer;

    public MatchManager(
            final MatchCasBuilder.MatchHandler matchHandler,
            final MatchCasBuilder.ReadsProvider readsProvider)
    {
        this.matchHandler = matchHandler;
        this.readsProvider = readsProvider;
        this.matchProcessor = new DefaultMatchProcessor();
    }

    public void addMatch(CasBuilder.MatchInfo matchInfo) throws IOException, PersistenceException, InterruptedException
    {
        this.matchProcessor.checkWrapping(matchInfo, this.references);

        if (matchInfo.getAlignmentNumber() == 0)
        {
            // getIteratorFor is called with null, so the provider must not need a file info; empty
            // iterators are skipped by asking again.
            while (this.readProducer == null || !this.readProducer.hasNext())
            {
                this.readProducer = this.readsProvider.getIteratorFor(null);
            }
            this.currentRead = this.readProducer.next();
        }

        this.matchProcessor.handleMatch(this.currentRead, matchInfo, this.references, this.matchHandler);
    }

    public void addNoMatch() throws IOException, PersistenceException, InterruptedException
    {
        while (this.readProducer == null || !this.readProducer.hasNext())
        {
            this.readProducer = this.readsProvider.getIteratorFor(null);
        }
        this.currentRead = this.readProducer.next();
        this.matchProcessor.handleNoMatch(this.currentRead, this.references, this.matchHandler);
    }

    public long readCasFile(
            final File casFile,
            final Activity activity)
    throws IOException, PersistenceException, InterruptedException
    {
        // A new list for each pass, so references from an earlier file are not reused.
        this.references = new ArrayList<CasBuilder.ReferenceInfo>();

        // A final holder that the anonymous builder can update; the result stays 0 if the file
        // never reports a match count.
        final AtomicLong matchCountStat = new AtomicLong();

        final CasBuilder casBuilder = new CasBuilder()
        {
            @Override
            public void setProgramName(String programName)
            {
            }

            @Override
            public void setProgramVersion(String programVersion)
            {
            }

            @Override
            public void setProgramParameters(String programParameters)
            {
            }

            @Override
            public void setReferenceCount(int referenceCount)
            {
            }

            @Override
            public void setMatchCount(long matchCount)
            {
                matchCountStat.set(matchCount);
            }

            @Override
            public void addReferenceFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException
            {
            }

            @Override
            public void addReadFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException
            {
            }

            @Override
            public void setScoringScheme(CasMetaDataBuilder.ScoringSchemeInfo ssInfo)
            {
            }

            @Override
            public void addReference(CasBuilder.ReferenceInfo referenceInfo)
                throws IOException, PersistenceException, InterruptedException
            {
                MatchManager.this.references.add(referenceInfo);
            }

            @Override
            public void addNoMatch() throws IOException, PersistenceException, InterruptedException
            {
                MatchManager.this.addNoMatch();
            }

            @Override
            public void addMatch(CasBuilder.MatchInfo matchInfo)
                throws IOException, PersistenceException, InterruptedException
            {
                MatchManager.this.addMatch(matchInfo);
            }
        };

        // Drives all the callbacks above on this thread in file order before returning.
        CasReader.readCas(casBuilder, casFile, activity);

        return matchCountStat.get();
    }
}
