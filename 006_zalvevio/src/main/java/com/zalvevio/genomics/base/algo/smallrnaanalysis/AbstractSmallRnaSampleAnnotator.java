/*
 * Holds the collaborators shared by small RNA sample annotators: read count distributor, match
 * list, reference manager, annotation status, report builder and application context. They are
 * final package-visible fields, set once in the constructor. Subclasses read them directly; the
 * grouper, for example, registers samples with status and passes applicationContext into history
 * entries.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;

/**
 * Base implementation for SmallRnaSampleAnnotators.
 *
 */
abstract class AbstractSmallRnaSampleAnnotator
        implements SmallRnaSampleAnnotator {

//==============================================================================================
//  Global variables.
//==============================================================================================
  final ReadCountDistributor rcd;

  final IoList<SmallRnaMatch> matches;
  final ReferenceManager referenceManager;

  final SmallRnaAnnotationStatus status;

  final SmallRnaAnnotationReportBuilder reportBuilder;

  final ApplicationContext applicationContext;

//==============================================================================================
//  Constructors.
//==============================================================================================
  AbstractSmallRnaSampleAnnotator(ReadCountDistributor rcd,
      IoList<SmallRnaMatch> matches, ReferenceManager referenceManager, 
      SmallRnaAnnotationStatus status, 
      SmallRnaAnnotationReportBuilder reportBuilder, 
      ApplicationContext applicationContext) {
    // Each reference is stored as given, with no copying and no check.
    this.rcd = rcd;
    this.matches = matches;
    this.referenceManager = referenceManager;
    this.status = status;
    this.reportBuilder = reportBuilder;
    this.applicationContext = applicationContext;
  }
}
