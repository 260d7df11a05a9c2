package com.zalvevio.baseimplementation.importplugins.rna;

/**
 * <p>Title: RnaStructureFilter</p>
 *
 * <p>Description: Filter for all the secondary structure formats.</p>
 */
public class RnaStructureFilter
    extends com.zalvevio.api.base.io.ClcFileFilter
{


  public RnaStructureFilter()
  {
    // The "rna" extension is offered only in debug mode, matching the importer's debug-only
    // branch.
    super(com.zalvevio.api.base.session.ApplicationContext.DEBUGMODE ?
          new String[] {"ct", "col", "rnaml", "xml", "rna"} :
          new String[] {"ct", "col", "rnaml", "xml"},
          "RNA Structure (.ct, .col, .rnaml/.xml)");
  }

}
