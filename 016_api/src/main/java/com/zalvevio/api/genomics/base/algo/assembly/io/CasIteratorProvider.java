package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.io.IOException;
import java.util.Iterator;

/**
 * A service to obtain all records of a certain kind from a cas file as an
 * iterator.
 *
 * @param <T> the type of records
 */
public interface CasIteratorProvider<T>
{
  /**
   * Returns an iterator over the records of type T in the file described by fileInfo. Failures to
   * read surface as IOException or PersistenceException.
   */
  public Iterator<T> getIteratorFor(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException;
}
