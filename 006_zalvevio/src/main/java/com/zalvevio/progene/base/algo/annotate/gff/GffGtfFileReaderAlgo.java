/*
 * Annotates the input sequences with features read from the GFF/GTF/GVF file set in the
 * parameters. calculate collects the input objects, records each sequence's name and length in
 * seqNames, and builds three callbacks on that map and the parameters: a sequence-name filter, a
 * feature type/name provider and a length provider. It then hands control to the superclass
 * calculate. getAnnotationFileReader builds its reader lazily from the length and feature
 * providers, so it only gets working providers once calculate has set them. postProcessResult
 * reads the reader's per-sequence added and skipped counts and its errors, and posts them as a
 * summary message and status lines.
 */
package com.zalvevio.progene.base.algo.annotate.gff;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GffGtfFileReaderAlgo extends AbstractAnnotationFileReaderAlgo {

    private static final String ID = "annotate_with_gff";
    private static final double VERSION = 1.0;

    private GffTools.SequenceLengthProvider sl;
    private GffTools.FeatureInfoProvider fip;
    private Filter<String> sequenceFilter;
    private GffGtfFileReader gffGtfFileReader;


    /**
     * Maps each input sequence name, as returned by getName, to its length. The filter, the length
     * provider and postProcessResult all read it, and the first two decode names from the file
     * with GffTools.decodeString before looking them up.
     */
    private HashMap<String, Integer> seqNames;
    public static long algoVersionUID = 0L;

    public GffGtfFileReaderAlgo(ApplicationContext context) {
        super(context);
    }

    @Override
    public File getAnnotationFile() {
        // A missing file parameter yields null, which useUndo treats as "no undo".
        ClcFileUrl url= getParams().getFile();
        if(url ==null)
            return null;
        return ClcUrlFactory.getFileFrom(url);
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor execute) throws AlgoException, InterruptedException {
        DeepObjectList lst = new DeepObjectList(true);
        KnownEndIterator<? extends ClcObject> it=getInputObjectsIterator();
        while (it.hasNext()) {
            lst.addObject(it.next());

        }

        seqNames=new HashMap<String, Integer>();

        for(Object o:lst){
            // Every collected object is cast to BasicSequence, so any other element type throws
            // ClassCastException here.
            BasicSequence s=(BasicSequence)o;
            // If two sequences share a name, the later length overwrites the earlier one and only
            // one entry is reported in postProcessResult.
            seqNames.put(s.getName(),s.getLength());
        }
        // Accepts a sequence name from the file only when its decoded form matches an input
        // sequence name.
        sequenceFilter=new Filter<String>() {
            @Override
            public boolean doesInclude(String object) {
                return seqNames.containsKey(GffTools.decodeString(object));
            }
        };
        fip = new GffTools.FeatureInfoProvider() {
            @Override
            public String getType(Feature f) {
                // A set enforced type replaces every feature's own type; with none set, the
                // feature keeps its type.
                String replacementType=getParams().getEnforcedType();
                if(replacementType==null) {
                    return f.getType();


                }
                return replacementType;
            }

            @Override
            public String getName(Feature f) {
                String replacementNameQualifier=getParams().getKeyForNaming();
                if(replacementNameQualifier==null) {
                    return f.getName();

                }
                // The naming key chooses the feature's first annotation under that key as its
                // name, cast to String. A feature without such an annotation falls back to its own
                // name.
                Object annotation=f.getFirstAnnotation(replacementNameQualifier);
                if(annotation!=null) {
                    return (String) annotation;
                }

                return f.getName();
            }
        };
        sl = new GffTools.SequenceLengthProvider() {
            @Override
            public int getSequenceLength(String sn) {

                Integer i=seqNames.get(GffTools.decodeString(sn));
                if(i==null)  {
                    // -1 marks a sequence name with no matching input sequence.
                    return -1;
                }
                return i;
            }
        };
        // The callbacks and seqNames must exist before this call, because getAnnotationFileReader
        // and getSequenceNameFilter hand them out.
        super.calculate(handler,execute);

    }




    @Override
    protected void postProcessResult(OutputHandler handler, CallableExecutor execute)  {
        // Iterates over every input sequence, so sequences the file never mentions still get a log
        // line.
        Set<String> keySet=seqNames.keySet();
        MapOfCounts<String> skippedFeatures=gffGtfFileReader.getSkippedFeatures();
        List<Triple<String,Integer,Integer>> res=new ArrayList<Triple<String,Integer,Integer>>();
        int totalSkipped=0;
        int totalAdded=0;
        for(String seqName:keySet) {
            int skipped = skippedFeatures.get(seqName);
            List<Feature> features = gffGtfFileReader.getFeatures(seqName);
            // A sequence with no feature list counts as zero added.
            int addedThisSeq = features == null ? 0 : features.size();
            res.add(Triple.of(seqName, addedThisSeq, skipped));
            totalSkipped+=skipped;
            totalAdded+=addedThisSeq;
        }
        List<String> nothingFoundNames = new ArrayList<String>();
        List<String> log = new ArrayList<String>();

        for(Triple<String,Integer,Integer> triple:res) {
            StringBuilder sb=new StringBuilder();
            sb.append("Sequence: ");
            String name = triple.left();
            sb.append(name);
            sb.append(": ");
            Integer added=triple.middle();
            sb.append(added);
            sb.append(" annotations added. ");
            Integer ignored=triple.right();
            sb.append(ignored);
            sb.append(" ignored because they were located outside sequence.");
            log.add(sb.toString());
            // For example, 0 added and 0 ignored lists the sequence as having nothing found, while
            // 0 added and 3 ignored does not.
            if (added+ignored == 0) {
                nothingFoundNames.add(name);
            }
        }
        String s = "";
        if (!nothingFoundNames.isEmpty())
            s = "No annotations found in file for sequence(s): " + StringTools.asString(nothingFoundNames, 5, 10) + ". ";
        // With totalAdded 12 and totalSkipped 0, the message ends "In total 12 annotations
        // added.".
        s += "In total " + totalAdded + " annotations added";
        if (totalSkipped > 0)
            s += " and " + totalSkipped + " ignored because they were located outside sequence(s). See log for details.";
        else s += ".";

        handler.postMessage(s,this);
        for (String s1 : log) {
            handler.postStatus(s1,this);
        }

        log.clear();
        List<GffTools.Error> errors = gffGtfFileReader.getErrors();
        for (GffTools.Error error : errors) {
            int lineNumber = error.lineNumber;
            // Errors with a negative line number are posted without the "Line:" prefix.
            if (lineNumber >= 0)
                handler.postStatus("Line: " + lineNumber + ": " + error.description,this);
            else handler.postStatus(error.description,this);
        }
        if (!errors.isEmpty())
            handler.postMessage("Errors were encountered. See log for details.",this);


    }


    @Override
    public  AnnotationFileReader getAnnotationFileReader() {
        // The reader is created once and cached, so later calls return the same instance even if
        // sl or fip are replaced afterwards.
        if(gffGtfFileReader==null) {
            gffGtfFileReader=new GffGtfFileReader(sl,fip);
        }
        return gffGtfFileReader;
    }

    @Override
    public Filter<String> getSequenceNameFilter() {
        return sequenceFilter;
    }

    @Override
    public boolean useUndo(){
        File file=getAnnotationFile();
        // Undo is allowed only when a file is set and its length is under 10,000,000 bytes.
        // File.length returns 0 for a file that does not exist, so such a file still allows undo.
        return file!=null && file.length()<10000000;
    }


    @Override
    public String getName() {
        return "GFF/GTF/GVF Annotation";
    }

    private AnnotateWithGffParameters getParams() {
        AlgoParameters params=getParameters();
        // A new wrapper is built on each call, so the providers read the parameters current at the
        // time of the call.
        return new AnnotateWithGffParameters(params ,getApplicationContext());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new AnnotateWithGffParameters(parameters , getApplicationContext());
    }

    @Override
    protected HistoryEntry getHistoryEntry(Sequence sequence, List<Feature> features) {
        // Records the number of features passed in as a parameter of the history entry.
        HistoryEntry entry =AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sequence, this);
        entry.addParameterEntry("Number of added annotations", "" + features.size());
        return entry;
    }

    @Override
    public String getClassKey() {
        return ID;
    }


    @Override
    public double getVersion() {
        return VERSION;
    }


}
