/*
 * Holds a parsed BLAST result for one query and presents it as a read-only sequence cluster, where
 * each HSP of the first iteration's hits becomes a local alignment of the hit sequence against the
 * query. The alignments are built lazily by initReferencesIfNecessary on the first call to
 * getMatch, getMatches, getBasicSequenceAccessor, getMatchHit, getHsp or getHit. They are then
 * cached in a transient array that all index-based methods share, ordered by hit and then by HSP
 * within each hit. Persistence copies the fields into a BlastOutputValue in writeReplace and reads
 * them back in restoreState, while text export renders the report through BlastTextFormatter. The
 * methods that would edit matches or the main sequence throw UnsupportedOperationException.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastOutputIF;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.blast3.BlastOutputBaseTableModel;
import com.zalvevio.api.free.datatypes.ClcImportExportTabular;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.ClcStringable;
import com.zalvevio.api.free.datatypes.ClcStringableIteratable;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.StreamableObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AbstractSequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BlastSequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchScoringScheme;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensus;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.DefaultSequenceClusterGlobalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastOutputValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the representation of a Blast output.
 * <br/>
 * Provides a global alignment of the query and its hits for visualization.
 */
public class BlastOutput extends AbstractSequenceCluster
        implements ClcImportExportTabular<Sequence>, StreamableObject, ClcStringable, ClcStringableIteratable,
        Replaceable, BlastSequenceCluster, PermissionController, SizeEstimateable, BlastOutputIF, Tabular
{
    /** Tested by BlastTextFormatter's report branches; it stays false unless they flip it. */
    public static boolean flowFlag;


    @SuppressWarnings( value = {"UnusedDeclaration"} )
    private static final int BASE_SIZE = 10000;

    private static final long serialVersionUID = 1L;
    /**
     * getCharsetName and getMimeType report these two constants, and openInputStream encodes the
     * text report with the same UTF-8 charset so the stream matches what it declares.
     */
    private static final String UTF_8 = "UTF-8";
    private static final String TEXT_PLAIN = "text/plain";

    /**
     * Descriptive report fields copied one by one in writeReplace and restoreState; adding a field
     * here means adding it to both methods and to BlastOutputValue.
     */
    protected String rid;
    protected String program;
    protected String version;
    protected String reference;
    protected String provider;
    protected Date queryResultTime;
    protected String db;
    protected String queryID;
    protected String queryDef;
    /**
     * Set directly by setQueryLen, and overwritten with the sequence length whenever
     * setQuerySequence runs.
     */
    protected int queryLen;
    /**
     * Query residues kept as a plain string, separate from querySequence, which is the Sequence
     * object used for the alignments.
     */
    protected String querySeq;

    protected BlastParameters param;
    /**
     * All iterations are kept, but the match list, match count and hit lookups read only index 0;
     * getTopHits is the method that scans every iteration.
     */
    protected List<BlastIteration> iterations;
    protected BlastStatistics mbstat;

    //  The sequence for which the Blast hit list is displayed.
    protected Sequence querySequence;
    // is this blast the result of a snp set
    protected boolean isSnp;
    // not serialized
    // holds the references
    private transient LocalAlignment[] references = null;
    // the global alignment
    private transient GlobalAlignment globalAlignment;
    // message about hsps failed in Blast post processing
    private String failedHsps = "";

    /**
     * Construct and empty BlastOutput.
     */
    public BlastOutput()
    {
        // The list must be an ArrayList because writeReplace casts it to ArrayList when it fills
        // the value object.
        iterations = new ArrayList<BlastIteration>();
    }

    /**
     * Construct a BlastOutput with a request identifier.
     *
     * @param rid the request identifier.
     */
    public BlastOutput( String rid )
    {
        this();
        this.rid = rid;
    }

    /**
     * Construct a BlastOutput for a query sequence with a request identifier.
     *
     * @param rid the request identifier.
     * @param seq the request sequence.
     */
    public BlastOutput( String rid, Sequence seq )
    {
        // The chained constructor runs first so iterations exists before setQuerySequence renames
        // the object and records the query length.
        this( rid );
        setQuerySequence( seq );
    }

    /**
     * Builds the reference array before the anonymous accessor is created, so its methods can read
     * references.length without a null check.
     */
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        initReferencesIfNecessary();
        return new AbstractBasicSequenceAccessor() {

            // Captured once when the accessor is created, so a query sequence set later is not
            // seen by this accessor.
            private final List<Sequence> querySeq = querySequence == null ? Collections.<Sequence>emptyList() : Collections.singletonList(querySequence);
            
            @Override
            public BasicSequenceAccessible getBasicSequenceAccessible() {
                return BlastOutput.this;
            }

            @Override
            public long getBasicSequenceCount(SequenceType type) {
                switch(type) {
                    // ALL counts the query, if present, plus every reference; with a query and 5
                    // HSPs this gives 6.
                    case ALL:     return querySeq.size() + references.length;
                    case REGULAR: return references.length;
                    case SPECIAL: return querySeq.size();
                    default:      throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            @Override
            public Iterator<Sequence> getSequenceIterator(SequenceType type) {
                switch(type) {
                    // The query comes first and the hit sequences follow in reference order, which
                    // matches the count reported for ALL.
                    case ALL:     return Comprehension.flattenIterators(querySeq.iterator(), getIteratorOfReferences());
                    case REGULAR: return getIteratorOfReferences();
                    case SPECIAL: return querySeq.iterator();
                    default:      throw new IllegalArgumentException("Unknown SequenceType: " + type);
                }
            }

            // Walks the cached reference array by position and yields each alignment's hit
            // sequence; removal is not supported because the array is fixed.
            private Iterator<Sequence> getIteratorOfReferences()
            {
                return new Iterator<Sequence>() {

                    private int index = 0;
                    
                    public boolean hasNext() {
                        return index < references.length;
                    }

                    public Sequence next() {
                        return references[index++].getSequence();
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            
        };
    }

    public final String getSizeDescription()
    {
        // The hit count is formatted with the "%,d" pattern, which groups thousands, so 1234
        // matches are written as 1,234.
        String matchCountString = StringTools.getCountString( getMatchCount(), "hit", "%,d" );
        // With no query sequence the description is only the hit count; otherwise the query's own
        // size description comes first.
        return (querySequence == null ? "" : querySequence.getSizeDescription() + " query sequence, ") + matchCountString;
    }

    public GlobalAlignment installGlobalAlignment( Activity progressMeasurer ) throws InterruptedException
    {
        // The progress argument is ignored because building the alignment is just a cached lazy
        // construction.
        return getGlobalAlignment();
    }

    public GlobalAlignment getGlobalAlignment()
    {
        // Created on first use and kept in a transient field, so after a restore it is rebuilt
        // from this cluster on the next call.
        if ( globalAlignment == null ) {
            globalAlignment = new DefaultSequenceClusterGlobalAlignment( this );
        }
        return globalAlignment;
    }

    /**
     * for GlobalAlignment
     *
     * @return 0
     */
    public long getGlobalAlignmentVersion()
    {
        // A constant version means the global alignment is never asked to refresh, which holds
        // because the matches cannot be modified.
        return 0;
    }

    /**
     * Get Query Sequence.
     *
     * @return the Query Sequence.
     */
    public Sequence getQuerySequence()
    {
        return querySequence;
    }

    /**
     * Sets the query sequence.
     *
     * @param sequence the sequence to set as query sequence.
     */
    public void setQuerySequence( Sequence sequence )
    {
        // The sequence must not be null, since it is used right away; the object is also renamed
        // after it, for example "seq1" becomes "seq1 BLAST".
        querySequence = sequence;
        querySequence.setContainerObject( this );
        setName( sequence.getName() + " BLAST" );
        // Keeps queryLen in step with the sequence, replacing any value set earlier by
        // setQueryLen.
        queryLen = querySequence.getLength();
    }

    /**
     * is the blast performed on a snp set
     *
     * @return true if snp set blast
     */
    public boolean isSnp()
    {
        // The snp flag lives in the annotations, not in the isSnp field; a missing annotation
        // reads as false.
        Boolean b = (Boolean) getAnnotation( "snp" );
        return b != null && b;
    }

    public void setSnp( boolean isSnp )
    {
        addAnnotation( "snp", isSnp );
    }
    
    /**
     * return RID value.
     *
     * @return the RID value.
     */
    public String getRid()
    {
        return rid;
    }

    /**
     * Set RID value.
     *
     * @param rid the RID value to set.
     */
    public void setRid( String rid )
    {
        this.rid = rid;
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider( String provider )
    {
        this.provider = provider;
    }

    /**
     * Return the query result time.
     *
     * @return the query result time.
     */
    public Date getQueryResultTime()
    {
        return queryResultTime;
    }

    /**
     * Set query result time.
     *
     * @param queryResultTime queyr result time.
     */
    public void setQueryResultTime( Date queryResultTime )
    {
        this.queryResultTime = queryResultTime;
    }


    public String getDb()
    {
        return db;
    }


    public void setDb( String db )
    {
        this.db = db;
    }

    public BlastIteration getIteration( int index )
    {
        return iterations.get( index );
    }

    public BlastIteration[] getIterations()
    {
        // Returns a new array each call, so changing it does not change the stored iterations.
        return iterations.toArray( new BlastIteration[0] );
    }

    public BlastIteration getLastIteration()
    {
        // Requires at least one iteration; on an empty list the ArrayList lookup throws
        // IndexOutOfBoundsException.
        return iterations.get( iterations.size() - 1 );
    }


    public void addIteration( BlastIteration iteration )
    {
        iterations.add( iteration );
    }

    public BlastStatistics getMbstat()
    {
        return mbstat;
    }

    public void setMbstat( BlastStatistics mbstat )
    {
        this.mbstat = mbstat;
    }


    public BlastParameters getParam()
    {
        return param;
    }

    public void setParam( BlastParameters param )
    {
        this.param = param;
    }

    public String getProgram()
    {
        return program;
    }


    public void setProgram( String program )
    {
        this.program = program;
    }

    public String getQueryDef()
    {
        return queryDef;
    }


    public void setQueryDef( String queryDef )
    {
        this.queryDef = queryDef;
    }

    public String getQueryID()
    {
        return queryID;
    }


    public void setQueryID( String queryID )
    {
        this.queryID = queryID;
    }


    public int getQueryLen()
    {
        return queryLen;
    }


    public void setQueryLen( int queryLen )
    {
        this.queryLen = queryLen;
    }


    public String getQuerySeq()
    {
        return querySeq;
    }


    public void setQuerySeq( String querySeq )
    {
        this.querySeq = querySeq;
    }

    public String getReference()
    {
        return reference;
    }


    public void setReference( String reference )
    {
        this.reference = reference;
    }


    public String getVersion()
    {
        return version;
    }


    public void setVersion( String version )
    {
        this.version = version;
    }

    @Override
    public String toString() {
        // Uses the identity form instead of the report text, so printing or logging the object
        // does not build the full BLAST report.
        return getClass().getName() + '@' + Integer.toHexString( hashCode() );
    }

    public String asString() {
      // Builds the report from scratch on every call; openInputStream, openReader and length each
      // trigger a fresh rendering.
      return BlastTextFormatter.createBlastTextReport(this);
    }

    /**
     * tells the BlastOutput how to store a serial representation of itself.
     *
     * @return a <code>ClcValue</code> object.
     *
     * @throws java.io.ObjectStreamException
     *          of object not found
     * @see Replaceable
     */
    public Object writeReplace() throws ObjectStreamException
    {
        // The transient references and global alignment are not copied; both are rebuilt lazily
        // after restore from the iterations and query sequence.
        BlastOutputValue bov = new BlastOutputValue();
        // The base ClcObject state is written into the same value object before the BLAST-specific
        // fields.
        super.writeReplaceClcObject( bov );
        bov.rid = rid;
        bov.program = program;
        bov.version = version;
        bov.reference = reference;
        bov.provider = provider;
        bov.queryResultTime = queryResultTime;
        bov.db = db;
        bov.queryID = queryID;
        bov.queryDef = queryDef;
        bov.queryLen = queryLen;
        bov.querySeq = querySeq;

        bov.param = param;
        // The cast relies on iterations being an ArrayList, which the constructor and restoreState
        // both supply.
        bov.iterations = (ArrayList) iterations;
        bov.mbstat = mbstat;
        bov.querySequence = querySequence;
        return bov;
    }

    /**
     * The method is called by <code>Restore</code> on the initially restored
     * object. In this object it should restore the necessary items from the
     * passed valued object.
     *
     * @param value a ClcValue object
     * @throws java.io.ObjectStreamException
     *                for errors in deserialization
     */
    @SuppressWarnings({"RefusedBequest", "unchecked"})
    public void restoreState( Object value ) throws ObjectStreamException
    {
        BlastOutputValue bov = (BlastOutputValue) value;
        // The base ClcObject state is restored first, mirroring the order used in writeReplace.
        super.restoreStateClcObject( bov );
        rid = bov.rid;
        program = bov.program;
        version = bov.version;
        reference = bov.reference;
        provider = bov.provider;
        queryResultTime = bov.queryResultTime;
        db = bov.db;
        queryID = bov.queryID;
        queryDef = bov.queryDef;
        queryLen = bov.queryLen;
        querySeq = bov.querySeq;
        param = (BlastParameters) bov.param;
        iterations = bov.iterations;
        mbstat = (BlastStatistics) bov.mbstat;
        querySequence = (Sequence) bov.querySequence;
        // Runs after querySequence is assigned, so the contained object it sees through
        // getContainedObjects is the restored query.
        initializeContainedObjects();
    }

    public List<ClcObject> getContainedObjects()
    {
        // Only the query sequence counts as contained; the hit sequences built in convertHsp are
        // not listed here.
        return querySequence == null ? Collections.<ClcObject>emptyList() : Collections.<ClcObject>singletonList( querySequence );
    }

    /**
     * Get class key for Maps of icons and full and abbreviated names.
     *
     * @return the classkey.
     */
    public String getClassKey()
    {
        // A fixed key string, so renaming or moving this class does not change which icons and
        // names it maps to.
        return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastOutput";
    }

    /* Modification of matches is not supported */

    public void sortMatches( Comparator<? super ScatteredLocalAlignment> comparator, Activity pm ) {
        // Matches are derived from the stored BLAST hits, so reordering them is rejected rather
        // than breaking the link between index and HSP.
        throw new UnsupportedOperationException();
    }

    /**
     * Like sortMatches, each editing operation through realign throws, because any change would
     * break the mapping from match index to HSP that getHsp and getHit rely on.
     */
    public void modifyMatches( SequenceCluster.MatchModifier modifier, int start, int end, Activity progressMeasurer )
            throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public boolean filterMatches( IoList.Filter<ScatteredLocalAlignment> filter ) {
        throw new UnsupportedOperationException();
    }

    public void rearrangeMatches( Permutation permutation ) {
        throw new UnsupportedOperationException();
    }

    public void reverse( Activity pm ) {
        throw new UnsupportedOperationException();
    }

    public int setLocalAlignmentMainStartPosition( int sequenceMatchIndex, int startPos ) {
        throw new UnsupportedOperationException();
    }

    public int setLocalAlignmentMatchStartPosition( int sequenceMatchIndex, int startPos ) {
        throw new UnsupportedOperationException();
    }

    public boolean changeLocalAlignment( int sequenceMatchIndex, int startPos, int endPos, boolean[] newMainResidues,
                                         boolean[] newMatchResidues ) {
        throw new UnsupportedOperationException();
    }

    public void realign( int matchIndex, BasicLocalAlignment[] childAlignments, int[] childSeparators ) {
        throw new UnsupportedOperationException();
    }

    public SequenceClusterStatistics getStatistics() {
        // A new fixed statistics object is made on each call: version 1, no paired ends, and no
        // annotation keys or feature types.
        return new SequenceClusterStatistics() {
            public int getVersion() {
                return 1;
            }

            public int getPairedEndCount() {
                return 0;
            }

            public Set<Object> getAnnotationKeys() {
                return Collections.emptySet();
            }

            public Set<String> getFeatureTypes() {
                return Collections.emptySet();
            }
        };
    }

    public MatchScoringScheme getMatchScoringScheme()
    {
        // No scoring scheme is kept; scores live in the individual HSPs instead.
        return null;
    }

    public void setMatchScoringScheme( MatchScoringScheme scheme )
    {
        throw new UnsupportedOperationException();
    }

    public int getMainSequenceLength() {
        // Requires a query sequence; getMainSequence simply returns null when none is set.
        return querySequence.getLength();
    }

    public boolean isCircular() {
        return false;
    }

    public Sequence getMainSequence() {
        return querySequence;
    }

    public void setMainSequence( Sequence mainSequence ) {
        throw new UnsupportedOperationException();
    }

    public void setConsensus( LocalAlignment consensus ) {
        throw new UnsupportedOperationException();
    }

    public SequenceClusterConsensus getConsensus() {
        // A BLAST output has no consensus, so callers must handle null here.
        return null;
    }

    public List<ReadGroup> getReadGroups() {
        return Collections.emptyList();
    }

    /**
     * Scans every HSP of every hit in all iterations and, for each measure, keeps the hit owning
     * the best HSP value seen so far; because the comparisons are strict, ties keep the earlier
     * hit.
     */
    public Map<String, BlastHit> getTopHits()
    {
        BlastIteration iteration;
        BlastHit hit;
        BlastHsp hsp;
        double ident = Double.MIN_VALUE;
        double positive = Double.MIN_VALUE;
        // The lowest E-value wins, so this starts at the largest double and the first HSP always
        // replaces it.
        double evalue = Double.MAX_VALUE;
        double bitscore = Double.MIN_VALUE;
        int hitlen = Integer.MIN_VALUE;

        BlastHit topHitEvalue = null;
        BlastHit topHitIdentity = null;
        BlastHit topHitPositive = null;
        BlastHit topHitLength = null;
        BlastHit topHitBitscore = null;

        // getIterations copies the list, but only its length is used here; each iteration is then
        // fetched by index.
        int length = getIterations().length;
        for ( int k = 0; k < length; k++ ) {
            iteration = getIteration( k );
            int hitsLength = iteration.getHits().length;
            for ( int l = 0; l < hitsLength; l++ ) {
                hit = iteration.getHit( l );
                int hspsLength = hit.getHsps().length;
                for ( int m = 0; m < hspsLength; m++ ) {
                    hsp = hit.getHsp( m );
                    if ( evalue > hsp.getEvalue() ) {
                        evalue = hsp.getEvalue();
                        topHitEvalue = hit;
                    }
                    if ( ident < hsp.getIdentityPercent() ) {
                        ident = hsp.getIdentityPercent();
                        topHitIdentity = hit;
                    }
                    if ( bitscore < hsp.getBitScore() ) {
                        bitscore = hsp.getBitScore();
                        topHitBitscore = hit;
                    }

                    if ( positive < hsp.getPositivePercent() ) {
                        positive = hsp.getPositivePercent();
                        topHitPositive = hit;
                    }

                    int tmpLength = hsp.getHitLength();
                    if ( hitlen < tmpLength ) {
                        hitlen = tmpLength;
                        topHitLength = hit;
                    }
                }
            }
        }
        // Keys are evalue, identity, positive, hitlength and bitscore; with no HSPs at all, each
        // key maps to null.
        Map<String, BlastHit> map = new HashMap<String, BlastHit>();
        map.put( "evalue", topHitEvalue );
        map.put( "identity", topHitIdentity );
        map.put( "positive", topHitPositive );
        map.put( "hitlength", topHitLength );
        map.put( "bitscore", topHitBitscore );
        return map;
    }

    /**
     * Returns the smallest E-value among this hit's HSPs; for a hit with no HSPs the starting
     * Double.MAX_VALUE is returned.
     */
    public double getLowestEvalue( BlastHit topHit )
    {
        double evalue = Double.MAX_VALUE;
        int length = topHit.getHsps().length;
        for ( int m = 0; m < length; m++ ) {
            if ( evalue > topHit.getHsp( m ).getEvalue() ) {
                evalue = topHit.getHsp( m ).getEvalue();
            }
        }

        return evalue;
    }

    /**
     * Returns the largest identity percentage among the hit's HSPs; for HSP values 80.0 and 92.5
     * the result is 92.5.
     */
    public double getGreatestIdentityPercentage( BlastHit topHit )
    {
        double ident = Double.MIN_VALUE;
        int length = topHit.getHsps().length;
        for ( int m = 0; m < length; m++ ) {
            if ( ident < topHit.getHsp( m ).getIdentityPercent() ) {
                ident = topHit.getHsp( m ).getIdentityPercent();
            }
        }

        return ident;
    }

    public double getGreatestPositivePercentage( BlastHit topHit )
    {
        double positive = Double.MIN_VALUE;
        int length = topHit.getHsps().length;
        for ( int m = 0; m < length; m++ ) {
            if ( positive < topHit.getHsp( m ).getPositivePercent() ) {
                positive = topHit.getHsp( m ).getPositivePercent();
            }
        }

        return positive;
    }

    /**
     * Same scan as the percentage methods but over bit scores; the local variable name is reused
     * from getGreatestPositivePercentage.
     */
    public double getGreatestBitScore( BlastHit topHit )
    {
        double positive = Double.MIN_VALUE;
        int length = topHit.getHsps().length;
        for ( int m = 0; m < length; m++ ) {
            if ( positive < topHit.getHsp( m ).getBitScore() ) {
                positive = topHit.getHsp( m ).getBitScore();
            }
        }

        return positive;
    }

    /**
     * Returns the largest HSP hit length of this hit, or Integer.MIN_VALUE when the hit has no
     * HSPs.
     */
    public int getGreatestHitLength( BlastHit topHit )
    {
        int hitlen = Integer.MIN_VALUE;

        int length = topHit.getHsps().length;
        for ( int m = 0; m < length; m++ ) {
            BlastHsp hsp = topHit.getHsp( m );

            int tmpLength = hsp.getHitLength();
            if ( hitlen < tmpLength ) {
                hitlen = tmpLength;
            }
        }
        return hitlen;
    }

    public int getMatchCount()
    {
        // Once the references exist, their length is the count, which avoids walking the hits
        // again.
        if (references != null) {
            return references.length;
        }
        int count = 0;
        // Counts HSPs, not hits, in the first iteration only; two hits with 3 and 1 HSPs give 4,
        // and no iterations give 0.
        if ( iterations.size() > 0 ) {
            BlastHit[] hits = getIteration( 0 ).getHits();
            for ( int i = 0; i < hits.length; i++ ) {
                count += hits[i].getHsps().length;
            }
        }
        return count;
    }

    public int getReadCount() {
        return getMatchCount();
    }

    public LocalAlignment getMatch( int index )
    {
        initReferencesIfNecessary();
        // The index is an HSP position in hit-then-HSP order, from 0 to getMatchCount() - 1.
        return references[index];
    }

    /**
     * Takes a hit index rather than an HSP index and returns that hit's first alignment by adding
     * up the HSP counts of the earlier hits.
     */
    public LocalAlignment getMatchHit( int index )
    {
        initReferencesIfNecessary();
        BlastHit hits[] = getIteration( 0 ).getHits();
        int counter = 0;
        // With hits holding 2, 1 and 3 HSPs, index 2 gives counter 3, which is the first HSP of
        // the third hit.
        for ( int i = 0; i < index; i++ ) {
            counter += hits[i].getHsps().length;
        }
        return references[counter];
    }

    /**
     * The array is filled hit by hit and, within each hit, HSP by HSP; getMatchHit, getHsp and
     * getHit all assume this order to turn positions back into hits.
     */
    private void initReferencesIfNecessary()
    {
        if ( references == null ) {
            // getMatchCount is read while references is still null, so it counts the HSPs of
            // iteration 0 and sizes the array to match the loop below.
            references = new LocalAlignment[getMatchCount()];
            int p = 0;
            // Requires at least one iteration, because getIteration(0) throws on an empty list.
            BlastHit[] hits = getIteration( 0 ).getHits();
            for ( int i = 0; i < hits.length; i++ ) {
                BlastHsp[] hsps = hits[i].getHsps();
                for ( int j = 0; j < hsps.length; j++ ) {
                    references[p] = convertHsp( hits[i], hsps[j] );
                    p++;
                }
            }
        }
    }

    public int getMatchNumber( String sequenceId )
    {
        // Linear scan in match order that compares hit sequence ids and returns the first index
        // found, or -1 if none matches.
        int n = getMatchCount();
        for ( int i = 0; i < n; i++ ) {
            if ( getMatch( i ).getSequence().getId().equals( sequenceId ) ) {
                return i;
            }
        }
        return -1;
    }

    public int getMatchNumber( ScatteredLocalAlignment sla )
    {
        int n = getMatchCount();
        for ( int i = 0; i < n; i++ ) {
            // Compares with equals, so the result depends on how the alignment class defines
            // equality; -1 means no match was equal.
            if ( getMatch( i ).equals( sla ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks hits and HSPs in the same order used to build the references, so counter p always
     * names the alignment that belongs to hsps[j].
     */
    public BlastHsp getHsp( Sequence sequence )
    {
        initReferencesIfNecessary();
        BlastHit[] hits = getIteration( 0 ).getHits();
        int p = 0;
        for ( int i = 0; i < hits.length; i++ ) {
            BlastHsp[] hsps = hits[i].getHsps();
            for ( int j = 0; j < hsps.length; j++ ) {
                // Compares by reference with ==, so only the Sequence objects handed out by this
                // output's matches are found; an equal copy returns null.
                if ( getMatch( p ).getSequence() == sequence ) {
                    return hsps[j];
                }
                p++;
            }
        }
        return null;
    }

    @SuppressWarnings({"ReturnOfNull"})
    public BlastHit getHit( Sequence sequence )
    {
        // Same walk as getHsp, but returns the hit that owns the matching HSP instead of the HSP
        // itself.
        initReferencesIfNecessary();
        BlastHit[] hits = getIteration( 0 ).getHits();
        int p = 0;
        for ( int i = 0; i < hits.length; i++ ) {
            BlastHsp[] hsps = hits[i].getHsps();
            for ( int j = 0; j < hsps.length; j++ ) {
                if ( getMatch( p ).getSequence() == sequence ) {
                    return hits[i];
                }
                p++;
            }
        }
        return null;
    }

    /**
     * Convert a hit to a local alignment.
     *
     * @param hit the blast hit.
     * @param hsp the hsp.
     *
     * @return local alignment.
     */
    private LocalAlignment convertHsp( BlastHit hit, BlastHsp hsp )
    {

        // Turns one HSP into a local alignment: it chooses the strand and the residue step,
        // expands the gapped strings into per-position residue flags, builds the hit sequence, and
        // places it on the query.
        int qFrame = hsp.getQueryFrame();

        String hseq = hsp.getHseq();
        String qseq = hsp.getQseq();


        int qFrom = hsp.getQueryFrom();
        boolean queryReverse = false;
        // A from-coordinate larger than the to-coordinate marks the query on the reverse strand;
        // the smaller end becomes the start and the frame sign is flipped.
        if ( qFrom > hsp.getQueryTo() ) {
            queryReverse = true;
            qFrom = hsp.getQueryTo();
            qFrame = -qFrame;
        }

        int qStep = 1;
        // Requires a query sequence and a program name; the hit alphabet defaults to the query's
        // alphabet.
        String hitAlphabet = querySequence.getAlphabetType();

        boolean reverse = false;
        // For blastx and tblastx each aligned protein residue spans three query nucleotides, so
        // positions advance by 3 and the hit sequence is built as protein.
        if ( program.equals( "blastx" ) ) {
            qStep = 3;
            hitAlphabet = AlphabetTools.PROTEINTYPE;
            if ( qFrame < 0 ) {
                reverse = true;
            }
        }
        if ( program.equals( "tblastx" ) ) {
            qStep = 3;
            hitAlphabet = AlphabetTools.PROTEINTYPE;
            if ( qFrame < 0 ) {
                reverse = true;
            }
        }

        String seqName = hit.getId();
        // Gaps are removed to get the hit's residues; the gap positions are kept separately in the
        // flag arrays below.
        String seqString = hseq.replace( "-", "" );

        int step = qStep;
        boolean[] mainRes = new boolean[step * qseq.length()];

        // Each character of the aligned query is stretched over step positions; with qseq "A-C"
        // and step 3 the flags are true×3, false×3, true×3.
        for ( int i = 0; i < mainRes.length; i++ ) {
            mainRes[i] = qseq.charAt( i / step ) != '-';
        }

        boolean[] matchRes = new boolean[step * hseq.length()];
        for ( int i = 0; i < matchRes.length; i++ ) {
            matchRes[i] = hseq.charAt( i / step ) != '-';
        }

        // The strings and flags are flipped only when exactly one of the frame reversal and the
        // query reversal applies, because two reversals cancel out.
        if ( reverse ^ queryReverse ) {
            seqString = new StringBuffer( seqString ).reverse().toString();
            ArrayTools.reverse( mainRes );
            ArrayTools.reverse( matchRes );
        }

        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence( seqName, seqString, hitAlphabet );

        // Reverse-strand queries get their hit sequence passed through SequenceTools.getComplement
        // after the string was built.
        if ( queryReverse ) {
            sequence = SequenceTools.getComplement( sequence );
        }

        int start = hit.getDef().indexOf( "[" );
        int end = hit.getDef().indexOf( "]" );

        // A definition such as "protein abc [Genus species]" gives the Latin name "Genus species";
        // when only one bracket is present, no name is set.
        if ( start != -1 && end != -1 ) {
            sequence.setLatinName( hit.getDef().substring( start + 1, end ) );
        }
        // With no brackets, the text up to the second space is used, so "Genus species strain 7"
        // gives "Genus species"; if there is no second space, substring throws, the exception is
        // caught, and no name is set.
        if ( ( start == -1 && end == -1 ) ) {
            int indexOf = hit.getDef().trim().indexOf( " " );
            if ( indexOf != -1 ) {
                try {
                    sequence.setLatinName( hit.getDef().trim().substring( 0, hit.getDef().indexOf( " ", indexOf + 1 ) ) );
                } catch ( Exception e ) {
                    // If latin name cannot be found
                }
            }
        }

        // The hit sequence is tied to this output, which lets getDeniedPermissions block edits to
        // its residues.
        sequence.setContainerObject( this );


        // BLAST coordinates are 1-based, so qFrom - 1 gives the 0-based start on the query; the
        // match flags start at offset 0.
        return FactoryManager.getInstance().getSequenceClusterFactory().createLocalAlignment( sequence, qFrom - 1, mainRes, 0, matchRes, step );
    }

    /**
     * Splits at the first '|', or failing that at the first space, and trims both parts, so
     * "gi|123 text" gives ("gi", "123 text"); text with neither gives the whole string and "not
     * available".
     */
    public ClcPair getNameFromDescription( String description, String accession )
    {
        String nameSubString = null;
        String descSubString = null;

        boolean exists = description.indexOf( "|" ) != -1;
        if ( exists ) {
            nameSubString = description.substring( 0, description.indexOf( "|" ) );
            descSubString = description.substring( description.indexOf( "|" ) + 1 );
            return new ClcPair( nameSubString.trim(), descSubString.trim() );
        }
        exists = description.indexOf( " " ) != -1;
        if ( exists ) {
            nameSubString = description.substring( 0, description.indexOf( " " ) );
            descSubString = description.substring( description.indexOf( " " ) + 1 );
            return new ClcPair( nameSubString.trim(), descSubString.trim() );
        }
        return new ClcPair( description, "not available" );
    }

    public List<ScatteredLocalAlignment> getMatches() {
        // Building the references first means getMatchCount returns the array length here, so the
        // list capacity equals the number of items added.
        initReferencesIfNecessary();
        List<ScatteredLocalAlignment> result = new ArrayList<ScatteredLocalAlignment>( getMatchCount() );
        int n = getMatchCount();
        for ( int i = 0; i < n; i++ ) {
            result.add( getMatch( i ) );
        }
        return result;
    }

    public Iterator<ScatteredLocalAlignment> iterator() {
        // Iterates a fresh list copy, so the iterator sees the matches as they were when it was
        // created.
        return getMatches().iterator();
    }

    public void addMatch( ScatteredLocalAlignment reference )
    {
        throw new UnsupportedOperationException(  );
    }

    public void addMatches( List<ScatteredLocalAlignment> references )
    {
        throw new UnsupportedOperationException(  );
    }

    public void removeMainSequenceSymbols( int startPosition, int endPosition ) throws PersistenceException
    {
        throw new UnsupportedOperationException(  );
    }

    public void insertMainSequenceSymbols( byte[] symbols, int position ) throws PersistenceException
    {
        throw new UnsupportedOperationException(  );
    }

    public void replaceMainSequenceSymbols( byte[] symbols, int startPosition, int endPosition ) throws PersistenceException
    {
        throw new UnsupportedOperationException(  );
    }

    protected ClcObject createObjectInner() {
        // The base class makes the copy; the query is duplicated separately so the copy owns its
        // own sequence, and setQuerySequence renames it.
        BlastOutput bo = (BlastOutput) super.createObjectInner();
        if ( querySequence != null ) {
            bo.setQuerySequence( (Sequence) querySequence.createObject() );
        }
        return bo;
    }

    public Permissions getNecessaryPermissionsToRemove() {
        return null;
    }

    public Permissions getNecessaryPermissionsToAdd() {
        return null;
    }

    /**
     * The tabular add and remove methods do nothing, and canImport reports false, so no rows can
     * be imported or deleted.
     */
    public void removeElmAt( int[] rowNum ) {

    }

    public void addClcObjects( Collection<? extends Sequence> c ) {

    }

    public boolean canImport( Object o ) {
        return false;
    }

    public Sequence getElmAt( int rowNum ) {
        return null;
    }

    public void removeMatch( int index ) {
        throw new UnsupportedOperationException(  );
    }

    // **** PermissionController interface ***********

    public Permissions getDeniedPermissions( ClcObject clcObject, Object permissionSeeker )
    {
        // Objects contained here may not have residues changed, inserted or deleted, or their
        // circularity changed; getReason supplies the message shown for this refusal.
        return Permissions.union( Permissions.SEQUENCE_CHANGE_RESIDUES,
                                  Permissions.SEQUENCE_INSERT_DELETE_RESIDUES,
                                  Permissions.SEQUENCE_CHANGE_CIRCULARITY );
    }


    public Permissions getNotifyPermissions( ClcObject clcObject, Object permissionSeeker )
    {
        return Permissions.NO_PERMISSIONS;
    }


    public Permissions getWarnPermissions( ClcObject clcObject, Object permissionSeeker )
    {

        return Permissions.NO_PERMISSIONS;
    }


    public Permissions getReservedPermissions( ClcObject clcObject, Object permissionSeeker )
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return "Sequence is part of a Blast result";
    }

    // ************** End PermissionController

    /**
     * Get message for failed HSPs returned
     *
     * @return fail message
     */
    public String getFailedHspMessage()
    {
        return failedHsps;
    }

    /**
     * set message for failed HSPs returned
     *
     * @param fh Message for failed HSPs
     */
    public void setFailedHspMessage( String fh )
    {
        failedHsps = fh;
    }

    /**
     * The fixed base is added to size estimates of the iterations and of the cached references.
     */
    public int getEstimatedSizeInBytes() {
        return 10010000 + EstimateSize.of( iterations ) + EstimateSize.of( references );
    }

    public int getIterNum() {
        // Reports one less than the first iteration's number, so iteration number 1 gives 0; this
        // needs at least one iteration.
        return getIteration( 0 ).getIterNum() - 1;
    }

    public ClcTableModel getTableModel()
    {
        return new BlastOutputBaseTableModel(this);
    }

    public final Iterator<ClcStringable> clcStringableIterator() {
        return IteratorTools.<ClcStringable>getSingletonIterator( this );
    }

    public InputStream openInputStream() throws IOException
    {
        // The stream holds the UTF-8 bytes of a newly rendered report, matching the charset that
        // getCharsetName reports.
        byte[] bytes = asString().getBytes( Charset.forName( "UTF-8" ) );
        return new ByteArrayInputStream( bytes );
    }

    public Reader openReader() throws IOException
    {
        return new StringReader( asString() );
    }
    
    public String getMimeType()
    {
        return TEXT_PLAIN;
    }

    public String getCharsetName()
    {
        return UTF_8;
    }

    public long length()
    {
        // Counts characters of a newly rendered report, so each call builds the whole report
        // again.
        return asString().length();
    }

    public void addHistory( HistoryEntry entry ) {
        // Replaces any comment already on the entry with the BLAST version; a null version appears
        // as "null" in the text.
        StringBuilder comment = new StringBuilder();
        comment.append( "BLAST Version: " );
        comment.append( version );
        entry.setComment( comment.toString() );
        super.addHistory( entry );
    }
}
