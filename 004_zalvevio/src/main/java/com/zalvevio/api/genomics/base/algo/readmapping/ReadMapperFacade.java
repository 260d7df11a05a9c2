/*
 * Declares one operation that maps a set of reads against a set of references and returns the
 * matches as a match track. Callers pass a temporary object manager and must handle algorithm,
 * interruption, I/O and persistence failures.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

import java.io.IOException;

/**
 * Facade interface to allow delayed loading of read mapper.
 */
public interface ReadMapperFacade {

  MatchTrack mapReads(
      Reads reads,
      References references,
      TemporaryObjectManager manager
  ) throws AlgoException, InterruptedException, IOException, PersistenceException;
}
