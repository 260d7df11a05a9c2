package com.zalvevio.api.base.framework;

/**
 * Enumeration of known program components used to define available functionality
 * in the program.
 * <p>Every program feature is associated with an identification string (ID).</p>
 * <p>The ID can be retrieved using {@link #getId()} or {@link #toString()}</p>
 * <p>An instance can be retrieved from an ID, using {@link #instanceOf(String)}.</p>
 * @see FeatureSet
 */
public enum ProgramFeature
{
    SERVER_FEATURE_DISTRIBUTION_JOB_NODES("server_distribution_job_nodes"),
    SERVER_FEATURE_DISTRIBUTION_GRID("server_distribution_grid"),
    CLOUD_SERVER_FEATURE_SET("cloud_server"),
    GENOMICS_CLOUD_ENGINE_FEATURE_SET("gce_server"),
    QCI_ANALYZE_SERVER_FEATURE_SET("qcia_server"),
    QCI_ANALYZE_GENEREADER_FEATURE_SET("qcia_genereader"),
    QCI_ANALYZE_UNIVERSAL_FEATURE_SET("qcia_universal"),
    DEVKIT_FEATURE_SET("devkit"),
    WORKBENCH_FEATURE_SET("workbench"),
    DBCLIENT_FEATURE_SET("dbclient"),
    CLIENT_FEATURE_SET("client"),
    MAIN_FEATURE_SET("main"),
    GENOMICSLIMITED_FEATURE_SET("genomicslimited"),
    PROTSTD_FEATURE_SET("protstd"),
    GENESTD_FEATURE_SET("genestd"),
    GENOMICSIMPORT_FEATURE_SET("genomicsimport"),
    GENOMICS_FEATURE_SET("genomics"),
    PROGENESERVER_FEATURE_SET("progeneserver"),
    SCIENCESERVER_GENOMICS_FEATURE_SET("scienceserver_genomics"),
    SCIENCESERVER_FEATURE_SET("scienceserver"),
    GENOMICSSERVER_FEATURE_SET("genomicsserver"),
    SERVER_FEATURE_SET("server"),
    PROTEIN_FEATURE_SET("protein"),
    PROGENE_FEATURE_SET("progene"),
    RNA_FEATURE_SET("rna"),
    DNA_FEATURE_SET("dna"),
    PLUGIN_FEATURE_SET("plugin"),
    FREE_FEATURE_SET("free");
    
    
    private String id;
    
    /**
     * Creates a new program component instance.
     * 
     * @param name  the non localized identifier for this component
     */
    ProgramFeature(String name)
    {
        id = name;
    }
    
    /**
     * Gets an unique ID for this feature. This ID is non localized and useful for 
     * storing in plain text.
     * @return  the ID for this feature.
     */
    public String getId(){
        return id;
    }
    
    /**
     * Returns the lower-case ID rather than the constant name, so Enum.valueOf(toString()) fails;
     * use instanceOf(String) for the reverse lookup.
     */
    public String toString(){
    	return id;
    }
    
    /**
     * Gets a ProgramFeature instance identified by the specified ID or null 
     * if no ProgramFeature is associated with this ID.
     * 
     * @param  name	the ID of the ProgramFeature to query
     * @return the ProgramFeature with the specified ID or null
     */
    public static final ProgramFeature instanceOf(String name) {
        // A linear scan over all constants; the first match wins.
        for (ProgramFeature f : values()) {
            // Matching ignores case, so two IDs that differ only in case would hide the later
            // constant. A null name matches nothing and yields null.
            if(f.id.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }
}
