/*
 * Band track session: a FeatureTrackSession whose feature type name is fixed once for the class,
 * so every instance reads features of that one type from the given source. The name comes from
 * decode in the static initializer, and the constructor only forwards executor, source, name and
 * tracklet to the superclass.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BandTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.concurrent.Executor;

class BandTrack2 extends FeatureTrackSession implements BandTrackSession
{
    /**
     * Shared by all instances and assigned once, when the class is initialized.
     */
    private static final String featureTypeName;

    static {
        featureTypeName = decode("");
    }

    // Reverses the XOR masking applied to the string literals of this class
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The mask cycles through five values by position, so characters 0, 5, 10 and so on
            // share one mask; XOR with the same mask undoes itself.
            switch (i % 5) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
    
    public BandTrack2(final Executor executor, final FeatureSource featureSource, final Tracklet<?> tracklet) {
        super(executor, featureSource, BandTrack2.featureTypeName, tracklet);
    }
}
