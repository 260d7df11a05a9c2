/*
 * Indexes the primer features of a track and finds primers near alignment positions. The
 * constructor reads every feature from the track cursor into one map per strand, keyed by its
 * single PrimerId annotation, so findPartner can look up the same id on the opposite strand.
 * Position queries open a track session over a small coordinate window and keep features on the
 * strand matching the direction. They then filter those features either by primer id or by how
 * much of each primer lies beyond the position, compared with minRatio.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.SynchronousExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrimerIndex {
  private final FeatureTracklet track;
  /**
   * Holds exactly the PLUS and MINUS keys, both filled in by indexPrimers before any lookup runs.
   */
  private final Map<Region.Strand, Map<Object, Feature>> primersByStrand = new HashMap<Region.Strand, Map<Object, Feature>>();
  /**
   * Lowest fraction of a primer's size that must lie between the position and the primer's far end
   * for filterCandidates to keep it.
   */
  private double minRatio;

  public PrimerIndex(FeatureTracklet track, double minRatio) {
    this.track = track;
    this.minRatio = minRatio;
    indexPrimers();
  }

  private void indexPrimers() {
    final TrackCursor primers = track.getCursor();
    primersByStrand.put(Region.Strand.PLUS, new HashMap<Object, Feature>());
    primersByStrand.put(Region.Strand.MINUS, new HashMap<Object, Feature>());
    // Any primer with no PrimerId, several ids, or a strand other than PLUS or MINUS aborts
    // construction with IllegalArgumentException.
    while (primers.hasNext()) {

      final Feature primer = (Feature) primers.next().get();
      final Object id = primerIdOf(primer);
      final Region.Strand strand = strandOf(primer);
      final Map<Object, Feature> byId = primersByStrand.get(strand);
      // A repeated id on the same strand is rejected, but the same id on opposite strands is the
      // pair that findPartner relies on.
      require(byId.get(id) == null, "Two primers '%s' and '%s' with the same id '%s' was found on the '%s' strand", byId.get(id), primer, id, strand);
      byId.put(id, primer);
    }
  }

  private void require(boolean b, String s, Object... os) {
    if (!b) {
      throw new IllegalArgumentException(String.format(s, os));
    }
  }

  private Object primerIdOf(final Feature primer) {
    final Object[] ids = primer.getAnnotation("PrimerId");
    // The id must be unique per feature because it is the map key. An empty or multi-valued
    // annotation cannot identify one partner.
    require(ids.length == 1, "All primer dimers in the parameter track are required to have exacly one annotation named: %s, but we detected one with the following annotations: '%s'", "PrimerId", Arrays.toString(ids));
    return ids[0];
  }

  public Feature findPartner(Feature primer) {
    final Region.Strand oppositeStrand = oppositeStrand(primer);
    // Returns null when no primer on the other strand shares the id.
    return primersByStrand.get(oppositeStrand).get(primerIdOf(primer));
  }

  private Region.Strand oppositeStrand(Feature primer) {
    final Region.Strand strand = strandOf(primer);
    return strand == Region.Strand.PLUS ? Region.Strand.MINUS : Region.Strand.PLUS;
  }

  private Region.Strand strandOf(Feature primer) {
    final Region.Strand strand = primer.getRegion().getStrand();
    if (strand == Region.Strand.PLUS) {
      return strand;
    } else if (strand == Region.Strand.MINUS) {
      return strand;
    } else {
      // require(false, ...) always throws, so the return below it is never reached.
      require(false, "All features are expected to be on the plus or minus strand, but we detected one that isn't: '%s'", primer.getRegion());
      return strand;
    }
  }

  protected Feature findPrimerAt(LocalCursor match, Object primerId) {
    // The search starts at the match's start, and matchIsReversed picks which side the window
    // widens to.
    int atPosition = FeatureBounds.start(match);
    return findPrimerNear(atPosition, primerId, match.matchIsReversed());
  }

  protected Feature findPrimerNear(int atPosition, Object primerId, boolean eatTowardsIncreasingCoordinates) {
    // widen the search window on the side the primer extends towards
    final int slackSlack = 10;
    int from = atPosition;
    int to = atPosition;
    if (eatTowardsIncreasingCoordinates) {
      // With atPosition 100, the window is 100..110 when eating towards increasing coordinates,
      // and 90..100 otherwise.
      to += +slackSlack;
    } else {
      from -= slackSlack;
    }
    List<Feature> candidates = collectPrimers(from, to, eatTowardsIncreasingCoordinates);
    for (Feature candidate : candidates) {
      if (primerId.equals(candidate.getAnnotation("PrimerId")[0])) {
        return candidate;
      }
    }
    return null;
  }

  protected List<Feature> primersAt(LocalCursor read) {
    // Unlike findPrimerAt, this uses the read's end and the inverted reversed flag.
    final int matchStart = FeatureBounds.end(read);
    return filterCandidates(matchStart, !read.matchIsReversed());
  }

  protected List<Feature> filterCandidates(int atPosition, boolean eatTowardsIncreasingCoordinates) {
    // Only features touching a window of one position on either side of atPosition are fetched;
    // the loop below narrows them further.
    final List<Feature> candidates = collectPrimers(atPosition - 1, atPosition + 1, eatTowardsIncreasingCoordinates);
    for (Iterator<Feature> it = candidates.iterator(); it.hasNext(); ) {
      final Feature candidate = it.next();
      int s = FeatureBounds.end(candidate);
      int e = FeatureBounds.start(candidate);
      if (!(e <= atPosition && atPosition <= s)) {
        it.remove();
        continue;
      }

      // end is the primer edge in the eating direction. A primer whose edge sits exactly at
      // atPosition has nothing left to trim and is dropped.
      final int end = eatTowardsIncreasingCoordinates ? s : e;
      if (atPosition == end) {
        it.remove();
        continue;
      }

      // drop primers of which too small a fraction would be covered
      long targetSize = candidate.getRegion().getSize();
      // For example, a 20-long primer with end 30 and atPosition 20 gives 10/20 = 0.5, which is
      // removed if minRatio is 0.6.
      double ratio = (double) Math.abs(end - atPosition) / (double) targetSize;
      if (ratio < minRatio) {
        it.remove();
        continue;
      }
    }

    return candidates;
  }

  List<Feature> collectPrimers(int before, int after, boolean eatTowardsIncreasingCoordinates) {
    final List<Feature> candidates = new ArrayList<Feature>(2);
    // A new session is created on every call, with no state shared between queries.
    final TrackSession session = track.createTrackSession(SynchronousExecutor.INSTANCE, Granularity.ONE);
    Iterator<Feature> it;
    try {
      it = (Iterator<Feature>) session.getData(before, after, NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      // NullActivity is passed above, so an interrupt is reported as a broken assumption rather
      // than passed on.
      throw new IllegalStateException("It should not be possible to interrupt a NullActivity");
    }
    while (it.hasNext()) {
      Feature primer = it.next();
      int start = FeatureBounds.start(primer);

      // The loop stops at the first feature starting past the window, so it relies on getData
      // returning features in increasing start order.
      if (after < start) {
        break;
      }

      // Eating towards increasing coordinates keeps only PLUS-strand primers, and the other
      // direction keeps only MINUS.
      Region.Strand requiredStrand = eatTowardsIncreasingCoordinates ? Region.Strand.PLUS : Region.Strand.MINUS;
      if (requiredStrand != primer.getRegion().getStrand()) {
        continue;
      }

      candidates.add(primer);
    }
    return candidates;
  }
}
