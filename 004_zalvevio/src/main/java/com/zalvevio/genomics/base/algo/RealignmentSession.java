/*
 * Declares the per-chromosome hooks of a realignment session: a consumer and a match list for a
 * chromosome, start, finish and flush steps, and access to the shared read mapping object. It
 * extends Cleanupable so a session can release what it holds.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

interface RealignmentSession extends Cleanupable {

  MatchConsumer consumerFor(Chromosome chromosome);

  MatchList matchListFor(Chromosome chromosome, Activity activity) throws InterruptedException;

  void startChromosome(Chromosome chromosome, Activity activity) throws InterruptedException;

  void finishChromosome(Chromosome chromosome, Activity activity) throws InterruptedException;

  void flushChromosome(Chromosome chromosome, Activity activity) throws InterruptedException;

  ReadMappingObject getReadMappingObject();

}
