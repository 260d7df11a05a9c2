/*
 * Builds a fixed list of search guides for regular-expression syntax, each pairing a sample
 * pattern with a description and an array of selections made from integer pairs. The pair and
 * createGuideSelections helpers turn these terse pairs into SearchGuide.GuideSelection objects in
 * the order they are written.
 */
package com.zalvevio.api.base.util.regex;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides search guides describing regular expression constructs.
 */
public class RegExpSearchGuides
{
    /**
     * Returns the same guides with an empty description prefix.
     */
    static public List<SearchGuide> getSearchGuides( )
    {
        return getSearchGuides("");
    }
    
    /**
     * Gets a set of regular expression search guides, prepending the given string
     * to all search guide descriptions.
     * @param descPrefix  The string to prepend to search guide descriptions
     * @return            A list of regular expression search guides
     */
    static public List<SearchGuide> getSearchGuides( String descPrefix )
    {
        // A new list is built on every call, so a caller may change the returned list without
        // affecting later results.
        List<SearchGuide> guides = new ArrayList<SearchGuide>();
        // Each guide gets the sample pattern, the description with descPrefix in front, and one
        // selection per pair, in the order written.
        guides.add( new SearchGuide( "[A-Z]", descPrefix + "Range",
                                     createGuideSelections( pair( 1, 2 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "[A-D[M-P]]", descPrefix + "Union",
                                     createGuideSelections( pair( 1, 2 ), pair( 1, 2 ), pair( 1, 2 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "[A-P&&[D-H]]", descPrefix + "Intersection",
                                     createGuideSelections( pair( 1, 2 ), pair( 1, 2 ), pair( 3, 4 ), pair( 1, 2 ),
                                                            pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "[^A-M]", descPrefix + "Excluding", createGuideSelections( pair( 2, 3 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "[A-Z&&[^M-P]]", descPrefix + "Subtraction",
                                     createGuideSelections( pair( 1, 2 ), pair( 1, 2 ), pair( 4, 5 ), pair( 1, 2 ) ) ) );
        // For the single-character patterns, the only pair has equal start and end.
        guides.add( new SearchGuide( ".", descPrefix + "Any character", createGuideSelections( pair( 1, 1 ) ) ) );
        guides.add( new SearchGuide( "X{n}", descPrefix + "Exactly n times", createGuideSelections( pair( 0, 1 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "X{n,m}", descPrefix + "At least n but not more than m times",
                                     createGuideSelections( pair( 0, 1 ), pair( 1, 2 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "X{n,}", descPrefix + "At least n times", createGuideSelections( pair( 0, 1 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "(ABC)", descPrefix + "Group expressions", createGuideSelections( pair( 1, 4 ) ) ) );
        guides.add( new SearchGuide( "A|B", descPrefix + "Either one or the other",
                                     createGuideSelections( pair( 0, 1 ), pair( 1, 2 ) ) ) );
        guides.add( new SearchGuide( "^", descPrefix + "In the beginning of the sequence",
                                     createGuideSelections( pair( 1, 1 ) ) ) );
        guides.add( new SearchGuide( "$", descPrefix + "In the end of the sequence", createGuideSelections( pair( 1, 1 ) ) ) );
        return guides;
    }

    /**
     * Boxes the two ints into a Pair so the guide table stays compact.
     */
    private static Pair<Integer, Integer> pair( int start, int end )
    {
        return Pair.of( start, end );
    }

    @SafeVarargs
    private static SearchGuide.GuideSelection[] createGuideSelections( Pair<Integer, Integer>... selections )
    {
        // The result keeps the length and order of the arguments, and no arguments give an empty
        // array.
        SearchGuide.GuideSelection[] result = new SearchGuide.GuideSelection[selections.length];
        for ( int i = 0; i < selections.length; i++ )
        {
            Pair<Integer, Integer> selection = selections[i];
            // left becomes the selection start and right becomes its end.
            result[i] = new SearchGuide.GuideSelection( selection.left(), selection.right() );
        }
        return result;
    }
}
