package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.MirBaseTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A class that holds the miRBase annotation features of a small RNA sequence. The 5' and 3' arm annotations are told
 * apart by the position of their region on the sequence.
 * <p/>
 */
public class  MirAnnotationSet {

    public static final String PRODUCT_KEY = "product";
    public static final String ACCESSION_KEY = "accession";

    private final BasicSequence sequence;
    /**
     * Filled on the first call to getAnnotations and then cached, so features added to the
     * sequence later are not seen.
     */
    private List<MirAnnotation> annotations;

    /**
     * Create a new MiRBase annotation set for the provided sequence.
     *
     * @param sequence
     */
    public MirAnnotationSet( BasicSequence sequence )
    {
        this.sequence = sequence;
    }

    /**
     * Get the latin species name of the sequence.
     *
     * @return the latin species name, otherwise returns null.
     */
    public String getLatinName() {
        return getLatinName( sequence );
    }

    public static String getLatinName( BasicSequence sequence )
    {
        String name = MirBaseTools.getLatinName( sequence );
// unfortunately, the method returns "N/A" with no result.
        if ( "N/A".equals( name ) ) {
            return null;
        }
        return name;
    }

    public static boolean hasLatinName( BasicSequence sequence )
    {
        // False for null, empty or whitespace-only names.
        return StringUtils.isNotBlank( getLatinName( sequence )  );
    }

    public MirAnnotation getFivePrimeAnnotation()
    {
        List<MirAnnotation> items = getAnnotations();
        int count = items.size();
        if ( count == 0 ) {
            return null;
        }
        MirAnnotation firstAnnotation = items.get( 0 );
        // With exactly two annotations the first is taken as 5' whatever its position. Otherwise
        // the first counts only if its middle is not past the sequence midpoint.
        if (count == 2 || !firstAnnotation.isInSecondHalf() ) {
            return firstAnnotation;
        }
        return null;
    }

    public MirAnnotation getThreePrimeAnnotation()
    {
        List<MirAnnotation> items = getAnnotations();
        int count = items.size();
        if ( count == 0 ) {
            return null;
        }
        // With exactly two annotations the second is 3'; with one, or more than two, only the
        // first is looked at.
        if ( count == 2 ) {
            return items.get( 1 );
        }
        MirAnnotation firstAnnotation = items.get( 0 );
        if (firstAnnotation.isInSecondHalf() ) {
            return firstAnnotation;
        }
        return null;
    }

    public List<MirAnnotation> getAnnotations()
    {
        if ( annotations == null ) {
            Iterator annotationIterator = sequence.getFeatureIterator( MirBaseTools.ANNOTATION_TYPE );
            List<MirAnnotation> list = new ArrayList<MirAnnotation>();
            while ( annotationIterator.hasNext() ) {
                Feature feature = (Feature) annotationIterator.next();
                list.add( new MirAnnotation( feature ) );
            }
            this.annotations = list;
        }
        return annotations;
    }


    /**
     * Inner rather than static because isInSecondHalf reads the enclosing set's sequence length.
     */
    public class MirAnnotation {
        private final Feature feature;

        public MirAnnotation( Feature feature )
        {
            this.feature = feature;
        }

        public Region getRegion()
        {
            return feature.getRegion();
        }

        public String getProduct()
        {
            return getAnnotation( PRODUCT_KEY );
        }

        public String getAccession()
        {
            return getAnnotation( ACCESSION_KEY );
        }

        /**
         * Get the first annotation value for the key with double quotes removed.
         *
         * @param key
         */
        private String getAnnotation(String key) {
            String annot = (String) feature.getFirstAnnotation( key );
            if ( annot != null ) {
                // All double quotes are removed, not just the surrounding ones.
                annot = annot.replace( "\"", "" );
            }
            return annot;
        }

        private boolean isInSecondHalf()
        {
            Region region = getRegion();
            // A 22-residue region starting at 50 has middle 61; in a 110-residue sequence half is
            // 55, so it is in the second half. A middle equal to half counts as first half.
            int middle = region.getFirstPos().getMin() + region.getSize() / 2,
            halfSequence = sequence.getLength() / 2;
            return middle > halfSequence;
        }
    }

}
