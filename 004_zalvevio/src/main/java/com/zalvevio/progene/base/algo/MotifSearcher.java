package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifType;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchAccuracy;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchParameters;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

/**
 * The actual algorithm that searches for motifs.
 */
public class MotifSearcher
{
    private static final Logger logger = ClcLogger.getLogger( ClcLogger.Core, "MotifSearcher" );

    private final Activity activity;
    private final MotifSearchParameters searchParameters;
    private final ApplicationContext applicationContext;

    public MotifSearcher( Activity activity, ApplicationContext applicationContext,
                          MotifSearchParameters searchParameters )
    {
        this.activity = activity;
        this.searchParameters = searchParameters;
        this.applicationContext = applicationContext;
    }

    /**
     * Search a sequence by a given motif search parameters.
     *
     * @param sequence The sequence to be searched.
     * @param matchListener The object that is to be notified when a match is
     * found
     * @throws PersistenceException
     */
    public void search( Sequence sequence, MotifMatchListener matchListener )
        throws PersistenceException, InterruptedException, AlgoException
    {
        MotifSearchType searchType = (MotifSearchType)searchParameters.motifSearchTypeKey.get();

        if( searchType == MotifSearchType.MOTIF_LIST ) {

            // first load the motif list
            MotifList motifList = (MotifList)searchParameters.motifListKey.getClcObject( applicationContext );
            List< String > motifs = motifList.getMotifs();
            List< String > types = motifList.getTypes();
            List< String > names = motifList.getNames();
            List< String > descriptions = motifList.getDescriptions();

            // search for each motif of the list
            int jobKey = 0;
            // types, names, descriptions and motifs are read as parallel lists by the same index,
            // so they must be at least as long as types. A type matching none of the branches is
            // skipped without error, but jobKey still advances so keys stay aligned with list
            // positions.
            for( String t : types ) {

                String name = names.get( jobKey );
                String description = descriptions.get( jobKey );
                String m = motifs.get( jobKey );

                // try simple search
                if( MotifType.getType( t ).equals( MotifType.SIMPLE ) ) {

                    // Each simple motif gets a 1/types.size() share of the activity, e.g. 0.25
                    // with four motifs; regex motifs take no share.
                    searchApproximate( jobKey, matchListener, sequence, m, name,
                                       description,
                                       activity.getChildActivity( 1.0 / (double) types.size() ) );

                    // do simple validation on regular expressions
                } else if( MotifType.getType( t ).equals( MotifType.JAVA ) && MotifTools.isJava( m ) ) {

                    searchRegex( jobKey, matchListener, sequence, m, name, description );

                } else if( MotifType.getType( t ).equals( MotifType.PROSITE ) && MotifTools.isProsite( m ) ) {

                    searchRegex( jobKey, matchListener, sequence, MotifTools.transform( m ), name, description );

                } else if( MotifType.getType( t ).equals( MotifType.JAVA ) ) {

                    // Reached only when the JAVA check above failed; the valid-type branches must
                    // stay ahead of these throws. Throwing ends the whole list, and matches
                    // already delivered for earlier motifs stay with the listener.
                    throw new AlgoException( "Motif \"" + m + "\" is not a valid JAVA regular expression!" );

                } else if( MotifType.getType( t ).equals( MotifType.PROSITE ) ) {

                    throw new AlgoException( "Motif \"" + m + "\" is not a valid PROSITE regular expression!" );

                }
                jobKey++;
            }

        } else {

            String searchString = (String)searchParameters.searchStringKey.get();

            if( searchType == MotifSearchType.SIMPLE ) {

                // A single search string serves as its own motif name, with no description, and
                // gets the whole activity.
                searchApproximate( 0, matchListener, sequence, searchString, searchString, null, activity );

            } else {

                searchRegex( 0, matchListener, sequence, toSearchPattern( searchString ), searchString, null );

            }

        }
    }
    
    /**
     * Changes the given pattern string to the search pattern that is to be used when searching.
     * This will remove spaces from the search pattern.
     * @param pattern A prosite motif or simple RegEx motif
     */
    private String toSearchPattern( String pattern ) 
    {
    	// remove spaces from the search pattern and return search pattern.
    	String modifiedPattern = pattern.replace(" ", "");
    	// A PROSITE search string that fails the PROSITE check falls through and is compiled as a
    	// plain regular expression.
    	if ( this.searchParameters.motifSearchTypeKey.get() == MotifSearchType.PROSITE && MotifTools.isProsite(modifiedPattern) )
    	{
    		return MotifTools.transform( modifiedPattern );    			
    	} 
    	// if you get this far then either you have a simple RegEx pattern or a non valid PROSITE pattern
    	return modifiedPattern;
    }

    /**
     * Search the given sequence using a regular expression.
     *
     * @param jobKey The key identifying the motif
     * @param matchListener The object that is to be notified when a match is
     * found
     * @param motifName The user provided name of the search motif
     * @param motifDescription An optional user provided description of the
     * search motif.
     * @param sequence The sequence where should be searched
     * @param pattern The regular expression to search for
     * @throws InterruptedException
     * @throws PersistenceException
     */
    public void searchRegex( int jobKey, MotifMatchListener matchListener, Sequence sequence, String pattern,
                             String motifName, String motifDescription )
        throws InterruptedException, PersistenceException
    {
        // check for stop
        checkStopRequested();

        // try to compile regular expression
        Pattern p = null;
        try {
            // Pattern and sequence text are both upper-cased, so matching ignores letter case.
            p = Pattern.compile( pattern.toUpperCase() );
        } catch( PatternSyntaxException ex ) {
            logger.error( "Couldn't handle motif named '" + motifName + "' due to syntax error in regular expression: '" + pattern + "'. Exception thrown by the pattern compile follows below.", ex );
            // A bad pattern is only logged; the listener is not called, so this motif adds nothing
            // for this sequence.
            return;
        }

        // keep track of matches
        List< SequenceWrapper > matches = new ArrayList< SequenceWrapper >();

        // should we search the reverse strand as well?
        List< Sequence > sequences = new ArrayList< Sequence >();
        sequences.add( sequence );
        Sequence reversed = null;
        // The negative strand is searched only for nucleotide sequences; for proteins the flag is
        // ignored.
        if( (Boolean)searchParameters.includeNegativeStrandKey.get() && sequence instanceof NucleotideSequence ) {

            reversed = SequenceTools.getReverseComplement( sequence );
            sequences.add( reversed );

        }

        // walk both strands
        for( int seqKey = 0; seqKey < sequences.size(); seqKey++ ) {

            Sequence seq = sequences.get( seqKey );

            int sequenceLength = seq.getLength();

            // perform the search
            Matcher matcher = p.matcher( seq.getString().toUpperCase() );
            int start = 0;
            // Restarting one position after the previous match start reports overlapping hits:
            // "AA" in "AAA" is found at 0 and at 1. It also moves past empty matches, and the
            // bound ends the loop once start passes the sequence end.
            while( start <= sequenceLength && matcher.find( start ) ) {

                // check whether the user has asked for break or stop
                checkStopRequested();

                // the motif wrapper
                SequenceWrapper wrapper = null;

                // Regex hits are exact, so accuracy is 1. Wrappers always reference the forward
                // sequence, with a reverse flag for the minus strand.
                if( seqKey == 0 ) {

                    // The matches found should be wrapped in a SequenceWrapper
                    wrapper = new SequenceWrapper( 1, matcher.start(), matcher.end(), sequence, false );

                } else if( seqKey == 1 ) {

                    // first we wrap the wrapper in a motif wrapper
                    wrapper = new SequenceWrapper( 1, (int)(seq.getLength() - matcher.end()), (int)(seq.getLength() - matcher.start()), sequence, true );

                }

                // set the name
                wrapper.setName( motifName );
                wrapper.setDescription( motifDescription );

                // collect matches
                matches.add( wrapper );

                start = matcher.start() + 1;
            }
        }

        if( reversed != null ) {

            // increase and decrease the usage count of the temporary reverse complement
            reversed.increaseUsage();
            reversed.decreaseUsage();

        }

        // call back with the newfound matches
        matchListener.onMatchGroup( jobKey, sequence.getId(), matches );
    }

    /**
     * Search a protein or nucleotide sequence using an approximate search for a
     * simple search string.
     *
     * @param jobKey The key identifying the motif
     * @param matchListener The object that is to be notified when a match is
     * found
     * @param motifName The user provided name of the search motif
     * @param motifDescription An optional user provided description of the
     * search motif.
     * @param sequence The sequence to search
     * @param string The simple search string for a simple search
     * @param parent The activity
     * @throws PersistenceException
     * @throws AlgoException
     * @throws InterruptedException
     */
    public void searchApproximate( int jobKey, MotifMatchListener matchListener, Sequence sequence, String string,
                                   String motifName, String motifDescription, Activity parent )
        throws PersistenceException, AlgoException, InterruptedException
    {
        // get an alphabet
        Alphabet alphabet = null;
        // Every non-protein sequence, RNA included, is checked against the DNA alphabet.
        if( sequence instanceof ProteinSequence ) {
            alphabet = AlphabetTools.getProteinAlphabet();
        } else {
            alphabet = AlphabetTools.getDnaAlphabet();
        }

        // give up if the search string contains residues outside the alphabet
        for( char element : string.toCharArray() ) {

            // One unknown residue drops the whole search silently: no exception and no listener
            // call. An empty string passes this check.
            if( alphabet.getResidueIndex( element ) < 0 ) {

                return;

            }
        }

        // perform the approximate search
        ApproximateSequenceSearcher approximater =
            new ApproximateSequenceSearcher(
                                             alphabet,
                                             string,
                                             ( (MotifSearchAccuracy)searchParameters.accuracyKey.get() ).getNormalizedValue(),
                                             (Boolean)searchParameters.includeNegativeStrandKey.get(),
                                             (Boolean)searchParameters.excludeNMatchesKey.get() );
        List< SequenceWrapper > matches = approximater.findMatches( sequence, parent );

        // check for a stop request
        checkStopRequested();

        // set the name ...
        for( SequenceWrapper match : matches ) {

            // check for a stop request
            checkStopRequested();

            match.setName( motifName );
            match.setDescription( motifDescription );
            // Unlike the regex path, approximate matches are delivered one at a time through
            // onMatch.
            matchListener.onMatch( jobKey, match );

        }
    }
    
    /**
     * With no activity, stop requests are never checked.
     */
    private void checkStopRequested() throws InterruptedException
    {
        if( activity != null ) {

            activity.checkStop();

        }
    }

}
