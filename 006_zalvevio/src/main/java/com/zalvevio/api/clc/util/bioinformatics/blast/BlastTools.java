/*
 * Helpers around BLAST runs: mapping a result's program name to the kind of database searched,
 * building server settings from the stored BLAST preferences, moving accession numbers out of
 * pipe-separated sequence names, and taking the best identity or positive percentage over a hit's
 * HSPs. The label helpers change the given sequences in place and return nothing, and none of the
 * methods keep state between calls.
 */
package com.zalvevio.api.clc.util.bioinformatics.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastServerSettings;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Map;

public class BlastTools {



    /**
     * Gets the database used for the analysis from the program
     * @param output the blast output
     * @return the database used in the analysis
     */
    public static String getDatabase(BlastOutput output)
    {
        // Only the three listed program names map to the nucleotide database; any other value,
        // including null, falls through to the protein one because the literal is the receiver of
        // equals.
        String program = output.getProgram();
        String decoded = "";
        if ("blastn".equals(program) ||
                "tblastx".equals(program) ||
                "tblastn".equals(program))
        {
            decoded = DatabaseChoice.NUCLEOTIDE.getDbName();
        }
        else
            decoded = DatabaseChoice.PROTEIN.getDbName();

        return decoded;

    }


    public static BlastServerSettings createServerSettings(WorkbenchManager manager) {
        // get the preference plugin
        PreferencePlugin ncbiBlastPreferences =
                manager.getPreferenceManager().getPluginById("blast_plugin_preferences");
        // The preference values are stored as strings, so both numeric settings are parsed here; a
        // missing or non-numeric entry makes parseInt or parseLong throw NumberFormatException.
        Map<?, ?> preferences = (Map<?, ?>)ncbiBlastPreferences.getPreferences();
        int numberOfConcurrentRequests = Integer.parseInt((String) preferences.get("maxSimultanousRequests"));
        long maxDelayBetweenRequest = Long.parseLong((String) preferences.get("delayBetweenRequests"));
        String serverUrl = (String) preferences.get("url");
        return new BlastServerSettings(serverUrl, numberOfConcurrentRequests, maxDelayBetweenRequest);
    }

    /**
     * This code works to fix wrong formated labels
     * @param objList the objects to fix
     */
    public static void correctWrongLabels(ClcObject[] objList)
    {
        // Null entries and objects that are neither a SequenceList nor a Sequence are skipped.
        for (int k = 0 ; k< objList.length; k++)
        {
            if(objList[k] instanceof SequenceList)
            {
                SequenceList sl = (SequenceList)objList[k];
                // Lists above 10000 sequences are left untouched; smaller ones get the same
                // relabeling rule as correctWrongLabel, applied to each member in turn.
                if(sl.size()<=10000)
                    for (int i = 0; i< sl.size(); i++)
                    {
                        boolean exists = false;
                        exists = sl.getSequence(i).getName().indexOf("|") != -1;

                        if (exists)
                        {
                            String accID = sl.getSequence(i).getName().split("\\|")[0];
                            String name = sl.getSequence(i).getName().split("\\|")[1];
                            if(accID.trim().matches("[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}"))
                            {
                                sl.getSequence(i).setAccession(accID);
                                sl.getSequence(i).setName(name);
                            }
                            else
                            if(name.trim().matches("[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}"))
                            {
                                sl.getSequence(i).setAccession(name);
                                sl.getSequence(i).setName(accID);
                            }
                        }
                    }
            }
            else
                if(objList[k] instanceof Sequence)
                {
                    Sequence seq=(Sequence)objList[k];
                    correctWrongLabel(seq);
                }
        }
    }
    /**
     * Splits the name on pipes and looks only at the first two fields. If the trimmed first field
     * looks like an accession, it becomes the accession and the second field becomes the name;
     * otherwise the test is tried the other way round, and if neither field matches, the sequence
     * is unchanged.
     */
    public static void correctWrongLabel(Sequence seq)
    {
        boolean exists = false;
        exists = seq.getName().indexOf("|") != -1;

        if (exists)
        {
            String accID = seq.getName().split("\\|")[0];
            String name = seq.getName().split("\\|")[1];
            // matches() needs the whole trimmed field to fit one of four shapes: one letter and
            // five digits, two letters and four digits, letters and digits alternating as 1
            // letter, 1-3 digits, 1-3 letters, 1-3 digits, or letter-digit repeated three times.
            // Example: "P12345|Some protein" and "Some protein|P12345" both give accession P12345
            // and name Some protein.
            if(accID.trim().matches("[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}"))
            {
                seq.setAccession(accID);
                seq.setName(name);
            }
            else
            if(name.trim().matches("[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}"))
            {
                seq.setAccession(name);
                seq.setName(accID);
            }
        }
    }

    public static double getMaxIdentityPercent(BlastHit hit)
    {
        // Starting at 0 means a hit with no HSPs returns 0 and negative percentages never win;
        // getMaxPosivityPercent applies the same rule to positive percentages.
        double max=(double)0.0;
        BlastHsp [] hsps=hit.getHsps();

        for(int i=0; i<hsps.length; i++)
        {
          BlastHsp blastHsp=hsps[i];
          max=Math.max(max,blastHsp.getIdentityPercent());
        }
        return max;
    }
    public static double getMaxPosivityPercent(BlastHit hit)
    {
        double max=(double)0.0;
        BlastHsp [] hsps=hit.getHsps();

        for(int i=0; i<hsps.length; i++)
        {
          BlastHsp blastHsp=hsps[i];
          max=Math.max(max,blastHsp.getPositivePercent());
        }
        return max;
    }
}
