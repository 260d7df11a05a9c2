/*
 * Lists three NCBI E-utilities tools, each pairing the display name returned by getName with a
 * utility stem that getUtilityString turns into a script name, e.g. ESEARCH gives "esearch.fcgi".
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.util.Named;

public enum NcbiTool implements Named
{
     ESEARCH("E-Search","esearch"),
     EFETCH ("E-Fetch","efetch"),
     ESUMMARY ("E-Summary","esummary");

     private String name;

     private String utility;

     private NcbiTool(String name, String utility)
     {
          this.name=name;
          this.utility=utility;
     }

     @Override
     public String getName()
     {
          return name;
     }

     public String getUtilityString()
     {
          return utility + ".fcgi";
     }
}
