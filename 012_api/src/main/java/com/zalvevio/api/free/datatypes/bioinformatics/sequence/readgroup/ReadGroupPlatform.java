/*
 * Enumerates sequencing platforms, each with a display name, a SAM platform name and optional
 * synonyms. It turns free-text platform names into a constant, ignoring case, through a static
 * lookup table that is filled once when the class loads.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ReadGroupPlatform
{
    CAPILLARY ("Capillary", "CAPILLARY"),
    LS454 ("LS454", "LS454"),
    ILLUMINA ("Illumina", "ILLUMINA"),
    SOLID ("SOLiD", "SOLID", "ABI_SOLID", "ABISOLID"),
    HELICOS ("Helicos", "HELICOS"),
    IONTORRENT ("Ion Torrent", "IONTORRENT", "ION_TORRENT"),
    PACBIO ("PacBio", "PACBIO", "PACBIO_RS", "PACBIO_SMRT", "PACBIOSMRT"),
    PACBIO_HIFI ("PacBio HiFi", "PACBIO_HIFI"),
    PACBIO_ONSO ("PacBio Onso", "PACBIO_ONSO"),
    GENEREADER ("GeneReader", "GENEREADER"),
    NANOPORE ("Oxford Nanopore", "ONT", "OXFORDNANOPORE", "OXFORD_NANOPORE"),
    BGISEQ ("BGI", "DNBSEQ", "BGISEQ"),
    ELEMENT_BIO ("Element Biosciences", "ELEMENT_BIO"),
    SINGULAR ("Singular Genomics", "SINGULAR"),
    ULTIMA ("Ultima Genomics", "ULTIMA");

    /**
     * Keys are always upper-case, matching the normalisation done in getPlatformName(String).
     */
    private static Map<String, ReadGroupPlatform> platformByName = new HashMap<String, ReadGroupPlatform>();

    // Lookup by enum name, SAM platform name and upper-cased synonyms
    static
    {
        for (ReadGroupPlatform current : values())
        {
            // The enum name and the SAM name differ only for NANOPORE (ONT) and BGISEQ (DNBSEQ),
            // so either spelling resolves.
            platformByName.put(current.getPlatformName(), current);
            platformByName.put(current.getSamPlatformName(), current);
            for (String synonym : current.synonyms)
            {
                // Synonyms are upper-cased to match the lookup, which upper-cases its input:
                // "ion_torrent" becomes "ION_TORRENT" and maps to IONTORRENT.
                platformByName.put(synonym.toUpperCase(Locale.US), current);
            }
        }
    }

    private final String samPlatformName;
    private final String userFriendlyName;
    private final String[] synonyms;

    ReadGroupPlatform(String userName, String samPlatformName, String... synonyms)
    {
        userFriendlyName = userName;
        this.samPlatformName = samPlatformName;
        this.synonyms = synonyms;
    }

    public String getUserFriendlyPlatformName()
    {
        return userFriendlyName;
    }

    public String getPlatformName()
    {
        return name();
    }

    public String getSamPlatformName()
    {
        return samPlatformName;
    }

    public static ReadGroupPlatform getPlatformByName(String platformName)
    {
        if (platformName == null)
        {
            return null;
        }
        // Locale.US keeps case conversion independent of the default locale, so a letter such as i
        // always becomes I; names not in the table return null.
        ReadGroupPlatform readGroupPlatform =  platformByName.get(platformName.toUpperCase(Locale.US));
        return readGroupPlatform;
    }
}
