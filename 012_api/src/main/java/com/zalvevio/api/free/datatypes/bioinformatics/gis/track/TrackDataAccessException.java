package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * Exception thrown when data is missing or doesn't behave as expected. Typically caused by reference sequence or read
 * deletion, file deletion or raw disk errors.
 * <p>
 * In addition to the {@link #getCause()}, an explanatory {@link #getShortMessage()} and a more detailed
 * {@link #getMessage()} are provided.
 * <p>
 * Instances are created via the factories such as {@link #dataConnectionFailure(Throwable)}.
 *
 */
public class TrackDataAccessException extends RuntimeException {
  /**
   * An explicit serial version, so the id does not depend on the compiled shape of the class.
   */
  private static final long serialVersionUID = 1L;


  // Exception factories:
  /** Factory constructor: interrupted exception */
  public static TrackDataAccessException interrupted(InterruptedException cause) {
    // The cause is kept so isInterrupted can detect it. With only a cause, the detailed message
    // becomes cause.toString(), or null for a null cause.
    return new TrackDataAccessException("Interrupted", cause);//$NON-NLS-1$
  }
  
  /** Factory constructor: data connection or IO failure */
  public static TrackDataAccessException dataConnectionFailure(Throwable cause) {
    // Shares the short message "Missing data" with fileNotFound and one notFoundInPersistence
    // overload, so callers must use getMessage or getCause to tell them apart.
    return new TrackDataAccessException("Missing data", cause);//$NON-NLS-1$
  }

  /** Factory constructor: sequence length changed */
  public static TrackDataAccessException lengthChanged(Sequence s) {
    // There is no cause. s must be non-null, because getName is called on it.
    return new TrackDataAccessException("Invalid data", "Length changed on referred sequence " + s.getName()); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Factory constructor: data source not found in persistence  */
  public static TrackDataAccessException notFoundInPersistence(PersistenceException cause) {
    return new TrackDataAccessException("Missing data", "Data source not found in persistence", cause); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Factory constructor: data could not be loaded from persistence  */
  public static TrackDataAccessException notFoundInPersistence(PersistenceExceptionUnchecked cause) {
    // The overload is chosen by the static type of cause. An unchecked persistence failure reports
    // "Data corrupted", while the checked one reports "Missing data".
    return new TrackDataAccessException("Data corrupted", "Data could not be loaded from persistence", cause); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Factory constructor: attempt to read from non-existing file */
  public static TrackDataAccessException fileNotFound(File file) {
    // file must be non-null. The absolute path is used, so a relative File still names its full
    // location in the message.
    return new TrackDataAccessException("Missing data", "Attempting to read from non-existent data file " + file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Factory constructor: io error from file */
  public static TrackDataAccessException fileIoProblem(File file, IOException cause) {
    return new TrackDataAccessException("Invalid data", "Error reading data from file " + file.getAbsolutePath(), cause); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Factory constructor: parsing error in file */
  public static TrackDataAccessException fileParsingProblem(File file, ParseException cause) {
    return new TrackDataAccessException("Invalid data", "Error parsing file " + file.getAbsolutePath(), cause); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Factory constructor: missing read privilege */
  public static TrackDataAccessException accessForbidden(AuthenticationFailureException cause) {
    return new TrackDataAccessException("Access denied", "Insufficient privileges to access data", cause); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** True if the underlying {@link #getCause()} is an {@link InterruptedException} */
  public boolean isInterrupted() {
    // Checks only the direct cause, not causes nested deeper. A null cause gives false.
    return getCause() instanceof InterruptedException;
  }

  /** A brief explanation of the exception */
  public String getShortMessage() {
    // Never null for instances made here, because every factory passes a literal.
    return shortMessage;
  }
  
  ////////////////////////////////////////////////////////////////////////
  // internal implementation

  private final String shortMessage;

  /**
   * The constructors are private, so instances come only from the factories above.
   */
  private TrackDataAccessException(String shortMessage, String message, Throwable cause) {
    super(message, cause);
    this.shortMessage = shortMessage;
  }

  private TrackDataAccessException(String shortMessage, String message) {
    super(message);
    this.shortMessage = shortMessage;
  }

  private TrackDataAccessException(String shortMessage, Throwable cause) {
    super(cause);
    this.shortMessage = shortMessage;
  }
}
