/*
 * Downloads the miRBase miRNA data file and its README over anonymous FTP, parses the gzipped data
 * with the application's EMBL importer into a sequence list, and rewrites each sequence's Latin
 * name and name from its description and name. downLoadMirBase runs this in three child activities
 * weighted 0.3, 0.3 and 0.4, and returns the list paired with the README's first line as a version
 * string. The other static helpers work on such a list: they split a sequence's miRNA features
 * into 5p and 3p regions, check whether an object carries miRNA features, collect species, and
 * copy out the sequences of chosen species. Species always come from getLatinName, which falls
 * back to SPECIES_UNKNOWN.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
import com.zalvevio.api.clc.download.FtpDownload;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

public final class MirBaseTools
{
    public static final String MIRBASE_NAME = "miRBase";
    public static final String MIRBASE_HOST = "mirbase.org";
    public static final String MIRBASE_FILE = "/pub/mirbase/CURRENT/miRNA.dat.gz";
    public static final String MIRBASE_FILE_README = "/pub/mirbase/CURRENT/README";
    public static final String SPECIES_UNKNOWN = "N/A";
    /**
     * Host and file path joined with every '/' turned into '.', giving a dotted identifier that is
     * passed to the importer as the source name of the parsed data.
     */
    public static final String MIRBASE_URL = MIRBASE_HOST + MIRBASE_FILE.replace('/', '.');

    /**
     * Feature type that marks each miRNA product on a sequence; the region helpers count and read
     * only features of this type, and isValidMirBase looks for it in list statistics.
     */
    public static final String ANNOTATION_TYPE = FeatureTypes.MI_RNA;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MirBaseTools");
    /**
     * Both factories are resolved once when the class loads; getSubSelection uses them to build
     * copies and empty lists.
     */
    private static final SequenceListFactory SLFACTORY = FactoryManager.getInstance().getSequenceListFactory();
    private static final SequenceFactory SFACTORY = FactoryManager.getInstance().getSequenceFactory();

    public static Pair<SequenceList,String> downLoadMirBase(ApplicationContext context, Activity activity) throws IOException, InterruptedException, ParseException, PersistenceException
    {
        FTPClient cl = null;
        // Both temporary files are registered here so that disposeAll in the finally block removes
        // them on every exit path, including exceptions thrown while downloading or parsing.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try
        {
            FileUtil.TemporaryFileManager temp = new FileUtil.TemporaryFileManager("mirbase", "gz");
            FileUtil.TemporaryFileManager tempreadme = new FileUtil.TemporaryFileManager("mirbase", "txt");

            tom.registerCleanupable(temp);
            tom.registerCleanupable(tempreadme);

            cl = getClient();
            cl.connect(MIRBASE_HOST);
            cl.login("anonymous", "");
            // The remote size is fetched before the transfer so the listener can turn byte counts
            // into a fraction of the whole file.
            final long fileSize = cl.fileSize(MIRBASE_FILE);
            // The three child activities take 0.3, 0.3 and 0.4 of the parent, adding up to 1.0.
            final Activity download = activity.getChildActivity(0.3);
            download.setCurrentActivity("Downloading miRBase");
            FTPDataTransferListener tr = new FTPDataTransferListener()
            {
                // Running total across transferred callbacks; for example, 500000 bytes received
                // of a 2000000-byte file reports progress 0.25.
                long totalbytes = 0;

                @Override
                public void started()
                {
                }

                @Override
                public void transferred(int i)
                {
                    totalbytes += i;
                    // The cast to double keeps the division from truncating to 0 until the last
                    // byte arrives.
                    download.setProgress(totalbytes / (double) fileSize);
                }

                @Override
                public void completed()
                {
                    download.setProgress(1.0);
                }

                @Override
                public void aborted()
                {
                }

                @Override
                public void failed()
                {
                }

            };
            cl.download(MIRBASE_FILE, temp.file, tr);
            activity.checkStop();
            // The README transfer has no listener, so download progress is set to 1.0 explicitly
            // once both files are on disk.
            cl.download(MIRBASE_FILE_README, tempreadme.file);
            activity.checkStop();
            download.setProgress(1.0);

            Activity process = activity.getChildActivity(0.3);
            process.setCurrentActivity("Processing database");
            // Decompression progress is measured against compressed bytes consumed rather than
            // bytes produced, so it ends near 1.0 whatever the unpacked size.
            GZIPInputStream in = new GZIPInputStreamProgressMeasurable(temp.file, process);

            BufferedInputStream mirbaseData = new BufferedInputStream(in);
            SequenceImportPlugin importer = getEmblImporter(context);

            SequenceListSequenceConsumer con =
                    FactoryManager.getInstance().getSequenceListFactory().createSequenceConsumer();
            // The importer gets NullActivity because progress for this stage is already reported
            // by the wrapping stream as it is read.
            importer.getSequences(mirbaseData, MIRBASE_URL, con,  NullActivity.INSTANCE);
            in.close();
            SequenceList list = con.getSequenceList();

            Activity validation = activity.getChildActivity(0.4);
            validation.setCurrentActivity("Validating database");
            list.startNoUndoBlock();

            MirBaseTools.fixLatinName(list, validation);

            list.endNoUndoBlock();
            validation.setProgress(1.0);

            // The version is the README's first line; an empty README yields "Unknown version".
            Scanner s = new Scanner(tempreadme.file);
            String version;
            if(s.hasNextLine())
                version = s.nextLine();
            else
                version = "Unknown version";
            s.close();
            // On success the temporary files are disposed here, before the list is returned; the
            // finally block still runs disposeAll afterwards.
            tom.disposeCleanupable(temp);
            tom.disposeCleanupable(tempreadme);
            return Pair.of(list, version);
        }
        catch(FTPException e)
        {
            // Every FTP and I/O failure, including ones raised while unpacking or parsing, is
            // logged and rethrown as an IOException with the same user-facing message, keeping the
            // original as its cause.
            LOGGER.error("failed to download mirbase.", e);
            throw new IOException("Could not download "+ MIRBASE_NAME+", please check your internet connection and try again", e);
        }catch(java.io.IOException e)
        {
            LOGGER.error("failed to download mirbase.", e);
            throw new IOException("Could not download "+ MIRBASE_NAME+", please check your internet connection and try again", e);
        }
        catch(FTPIllegalReplyException e)
        {
            LOGGER.error("failed to download mirbase.", e);
            throw new IOException("Could not download "+ MIRBASE_NAME+", please check your internet connection and try again", e);
        }
        catch(FTPDataTransferException e)
        {
            LOGGER.error("failed to download mirbase.", e);
            throw new IOException("Could not download "+ MIRBASE_NAME+", please check your internet connection and try again", e);
        }
        catch(FTPAbortedException e)
        {
            LOGGER.error("failed to download mirbase.", e);
            throw new IOException("Could not download "+ MIRBASE_NAME+", please check your internet connection and try again", e);
        }
        finally
        {
            // Errors while disconnecting are swallowed, so they neither replace an exception
            // already in flight nor fail a finished download.
            if(cl.isConnected())
            {
                try
                {
                    cl.disconnect(true);
                }
                catch(Exception e)
                {
                }
            }
            tom.disposeAll();
        }
    }

    /**
     * GZIP stream over a file that reports, after each read, the fraction of the compressed file
     * consumed so far to the given activity.
     */
    private static class GZIPInputStreamProgressMeasurable extends GZIPInputStream
    {
        private long filesize;
        private final Activity process;

        private GZIPInputStreamProgressMeasurable(File temp, Activity process) throws FileNotFoundException, IOException
        {
            super(new FileInputStream(temp));
            // filesize is the compressed length, matching the compressed-input count read from the
            // inflater, so the ratio runs from 0 to about 1; 1000000 bytes consumed of 4000000
            // reports 0.25.
            filesize = temp.length();
            this.process = process;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            int read = super.read(b, off, len);
            // inf is the Inflater inherited from InflaterInputStream; getBytesRead counts
            // compressed bytes it has taken in so far.
            long pos = inf.getBytesRead();
            process.setProgress(pos / (double) filesize);
            return read;
        }
    }

    private static FTPClient getClient()
    {
        FTPClient c = new FTPClient();
        // Proxy settings are applied before connect is called on the returned client.
        FtpDownload.setProxyInformation(c);
        return c;
    }

    /**
     * With two miRNA features and a 3p classification, the first feature is the 5p arm; a single
     * feature classed as 3p has no 5p arm, so null; otherwise the first feature is taken as 5p, or
     * null when there is none.
     */
    public static Region get5pRegion(BasicSequence seq)
    {
        if(is3pProduct(seq))
            if(seq.getFeatureCount(ANNOTATION_TYPE) == 1)
                return null;
            else if(seq.getFeatureCount(ANNOTATION_TYPE) == 2)
                return seq.getFeatureIterator(ANNOTATION_TYPE).next().getRegion();
            else
                return null;
        else
        {
            Iterator<Feature> it = seq.getFeatureIterator(ANNOTATION_TYPE);
            if(it.hasNext())
            {
                Feature mirbaseFeature = it.next();
                return mirbaseFeature.getRegion();
            }
            else
                return null;
        }
    }

    /**
     * Returns the region of the last miRNA feature when the sequence is a 3p product; is3pProduct
     * is only true for one or two features, so at least one is found.
     */
    public static Region get3pRegion(BasicSequence seq)
    {
        if(is3pProduct(seq))
        {
            Iterator<Feature> it = seq.getFeatureIterator(ANNOTATION_TYPE);
            Feature f = null;
            while(it.hasNext())
                f = it.next();
            return f.getRegion();
        }
        else
            return null;
    }

    /**
     * Two miRNA features always count as 3p; one feature counts as 3p when its midpoint lies past
     * half the sequence length; zero or more than two features give false. With length 100, a
     * feature starting at 60 of size 20 gives 60 + 10 = 70 > 50, so true; starting at 10 it gives
     * 20, so false.
     */
    private static final boolean is3pProduct(BasicSequence seq)
    {
        Iterator<Feature> it = seq.getFeatureIterator(ANNOTATION_TYPE);
        int featureCount = 0;
        while(it.hasNext())
        {
            it.next();
            featureCount++;
        }
        if(featureCount == 2)
            return true;
        else if(featureCount == 1)
        {
            Region r = seq.getFeatureIterator(ANNOTATION_TYPE).next().getRegion();
            if(r.getFirstPos().getMin() + r.getSize() / 2 > seq.getLength() / 2)
                return true;
        }
        return false;
    }

    /**
     * True only for a nucleotide sequence list whose statistics include at least one miRNA feature
     * type; any other object gives false.
     */
    public static boolean isValidMirBase(ClcObject o)
    {
        if(o instanceof NucleotideSequenceList)
            return ((SequenceList)o).getStatistics().getFeatureTypes().contains(ANNOTATION_TYPE);
        else
            return false;
    }

    /**
     * A null list gives an empty set; the TreeSet removes duplicates and sorts names, and
     * SPECIES_UNKNOWN appears when any sequence lacks a Latin name.
     */
    public static SortedSet<String> getSpecies(SequenceList seqs)
    {
        SortedSet<String> uniqueSpecies = new TreeSet<String>();
        if(seqs == null)
            return uniqueSpecies;
        for(SequenceIterator it = seqs.getSequenceIterator(); it.hasNext(); )
        {
            BasicSequence seq = it.next();
            uniqueSpecies.add(getLatinName(seq));
        }
        return uniqueSpecies;
    }

    /**
     * Sequences are matched by getLatinName, so SPECIES_UNKNOWN can be selected like any species;
     * matches are copied as new basic sequences, and an empty selection or no match returns an
     * empty nucleotide list, cleaning up the unused builder.
     */
    public static SequenceList getSubSelection(SequenceList allContigs, List<String> selectedSpecies)
    {
        if(selectedSpecies == null || selectedSpecies.isEmpty())
            return MirBaseTools.SLFACTORY.createEmptyNucleotideSequenceList();
        Set<String> hashSet = new HashSet<String>(selectedSpecies);
        SequenceListBuilder builder = MirBaseTools.SLFACTORY.createBuilder();
        for(SequenceIterator it = allContigs.getSequenceIterator(); it.hasNext(); )
        {
            Sequence seq = it.next();
            if(hashSet.contains(getLatinName(seq)))
                builder.addSequence(MirBaseTools.SFACTORY.createBasicSequence(seq));
        }
        if(builder.getSequenceCount() > 0)
        {
            SequenceList list = builder.finish();
            list.startNoUndoBlock();
            // The copy is named after its source, so a list named "miRBase" yields "miRBase
            // (selection)".
            list.setName(allContigs.getName() + " (selection)");
            list.endNoUndoBlock();
            return list;
        }
        else
        {
            builder.cleanup();
            return MirBaseTools.SLFACTORY.createEmptyNucleotideSequenceList();
        }
    }

    public static String getLatinName(BasicSequence seq)
    {
        // Only a Sequence carries a Latin name; any other BasicSequence, or a null or empty name,
        // maps to SPECIES_UNKNOWN.
        if(seq instanceof Sequence)
        {
            String latinName = ((Sequence)seq).getLatinName();
            if(latinName == null || latinName.isEmpty())
                return SPECIES_UNKNOWN;
            else
                return latinName;
        }
        else
            return SPECIES_UNKNOWN;
    }

    /**
     * Entry point without progress reporting; it does the same per-sequence Latin name and name
     * rewrite as the import.
     */
    public static void fixLatinName(SequenceList list)
    {
        fixLatinName(list,  NullActivity.INSTANCE);
    }

    static void fixLatinName(SequenceList list, Activity process)
    {
        // step is a double so step / list.size() is a fraction; after 30 of 120 sequences progress
        // is 0.25.
        double step = 0;
        // update progress once every 10 sequences
        for(SequenceIterator it = list.getSequenceIterator();it.hasNext();)
        {
            Sequence sequence = it.next();
            sequence.startNoUndoBlock();
            // The Latin name is taken from the description first, then the name loses its prefix;
            // the two edits read different fields.
            fixLatinName(sequence);
            fixName(sequence);
            sequence.endNoUndoBlock();
            step++;
            if(step % 10 == 0)
            {
                process.setProgress(step / list.size());
            }
        }
    }

    private static void fixLatinName(Sequence sequence)
    {
        String d = sequence.getDescription();
        if(d == null)
            return;
        // the latin name is the part of the description before the miRNA name;
        // a description longer than 10 characters without a known marker is used whole
        int pos = d.indexOf(" miR");
        if(pos == -1)
            pos = d.indexOf(" mir");
        if(pos == -1)
            pos = d.indexOf(" let");
        if(pos == -1)
            pos = d.indexOf(" bantam");
        if(pos == -1)
            pos = d.indexOf(" lin");
        if(pos == -1)
            pos = d.indexOf(" lsy");
        if(pos == -1 && d.length() > 10)
            sequence.setLatinName(d);
        else
            sequence.setLatinName(d.substring(0, pos));
    }

    private static void fixName(Sequence sequence)
    {
        String name = sequence.getName();
        if(name == null)
          return;
        // Only the text up to and including the first dash is dropped: "hsa-miR-21" becomes
        // "miR-21", and a name with no dash stays unchanged.
        int dashidx = name.indexOf("-");
        if(dashidx >= 0)
            sequence.setName(name.substring(dashidx + 1));
    }

    /**
     * The plugin registered for the EMBL format is looked up from the context and cast to a
     * sequence importer.
     */
    private static SequenceImportPlugin getEmblImporter(ApplicationContext context)
    {
        return (SequenceImportPlugin) context.getImportPluginManager().
              getPluginFromFormat(context, ImportExportFileFormat.embl);
    }
}
