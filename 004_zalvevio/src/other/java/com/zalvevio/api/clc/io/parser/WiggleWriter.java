/*
 * Exports a GraphTrack as wiggle text: one track header line, then fixedStep blocks for each
 * chromosome in genome order. Values are run-length encoded, so each run of equal consecutive
 * values becomes one value line whose step and span are the run length. A new fixedStep
 * declaration is written only when the run length changes. Progress goes to a child Activity for
 * each chromosome, and stopping is reported as a warning. The writer is flushed but not closed, so
 * the caller's stream stays open.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class WiggleWriter {
    private static final String LINE_SEPERATOR = Platform.getLineSeparator();
    /**
     * US symbols keep '.' as the decimal point; up to 21 fraction digits are kept without trailing
     * zeros, so 2.50 prints as "2.5" and 3.0 as "3".
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("#.#####################", DecimalFormatSymbols.getInstance(Locale.US));
    
    
    public static final void writeWig(GraphTrack track, OutputStream out, Activity process, Collection<String> warnings) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        try {
            writeHeader(writer,track.getName(),warnings);
            
            Genome g = track.getGenome();
            for (Iterator iter = g.iterator(); iter.hasNext();) {
                Chromosome c = (Chromosome)iter.next();
                
                DoubleSource events = track.getTracklet(c).asDoubleSource();
                // The child's share is the chromosome's fraction of the genome length; for
                // example, 50 of 200 gives 0.25.
                Activity sub = process.getChildActivity((double)c.getLength()/(double)g.getLength());
                
                writePack(writer, c, events, sub, warnings);
                
                sub.setProgress(1.0);
            }
        } catch (InterruptedException e) {
            warnings.add("Error occurred while exporting wiggle file: " + e.getMessage());
        }
        
        writer.flush();
    }
    
    private static final void writeHeader(BufferedWriter writer, String name, Collection<String> warnings) throws IOException {
        String track = "track type=wiggle_0 name=\"" + StringTools.removeQuotes(name) + "\"";
        writer.write(track);
        writer.write(LINE_SEPERATOR);
    }
    
    /**
     * Writes runs of equal values as fixedStep entries, using the run length as
     * step and span. Runs of infinite or undefined values are skipped.
     */
    private static final void writePack(BufferedWriter writer, Chromosome chr, DoubleSource value, Activity process, Collection<String> warnings) throws IOException, InterruptedException {
        // An empty source writes nothing for this chromosome, not even a declaration.
        if (value.length() < 1) return;
        double last = value.get(0);
        int step = 1;
        boolean finite = !(Double.isInfinite(last) || Double.isNaN(last));
        
        if (!finite) {
            // Added when the chromosome's first value is infinite or NaN.
            warnings.add("The input track contained infinite and/or undefined values, which could not be exported.");
        }
        
        // Holds the step of the last declaration written; -1 forces a new one, and resetting to -1
        // after a skipped run makes the next run declare its own start.
        int lastStep = -1;
        
        for (int i = 1; i < value.length(); i++) {
            double current = value.get(i);
            
            // The run continues only while it is finite and the next value equals it within
            // Double.MIN_VALUE, which means equal in practice; a non-finite run ends after one
            // value.
            if (!(finite && Math.abs(current-last) <= Double.MIN_VALUE)) 
            {
                if (!finite) 
                {
                    lastStep = -1;
                    
                } 
                else 
                {
                    // Runs of equal length share one declaration: with runs of lengths 3 and 3,
                    // one step=3 span=3 line is written, and the second value implicitly starts 3
                    // bases after the first.
                    if (lastStep != step) 
                    {
                        // The run covered indices i-step to i-1, so its 1-based start is i-step+1;
                        // for example, i=7 and step=3 give start=5.
                        String def = "fixedStep  chrom=" + chr.getName() + " start=" + (1+(i-step)) + " step=" + step + " span=" + step;
                        writer.write(def);
                        writer.write(LINE_SEPERATOR);
                        
                        lastStep = step;
                    }
                    
                    writer.write(FORMATTER.format(last));
                    writer.write(LINE_SEPERATOR);
                }
                
                last = current;
                
                finite = !(Double.isInfinite(last) || Double.isNaN(last));
                
                step = 1;
            } else 
            {
                step++;
            }
            
            // Every 2048th position checks for a stop request and reports progress against the
            // chromosome length.
            if ((i & 0x7FF) == 0 ) 
            {
                process.checkStop();
                process.setProgress((double)i/(double)chr.getLength());
            }
            
        }
        
        // A final non-finite run is dropped.
        if (!finite) return;
        
        if (lastStep != step) 
        {
            // The last run ends at the final index; for example, length 10 with step 4 gives
            // start=7.
            String def = "fixedStep  chrom=" + chr.getName() + " start="  + (1+(value.length()-step)) + " step=" + step + " span=" + step;
            writer.write(def);
            writer.write(LINE_SEPERATOR);
            
            lastStep = step;
        }
        
        writer.write(FORMATTER.format(last));
        writer.write(LINE_SEPERATOR);
    }
    
}
