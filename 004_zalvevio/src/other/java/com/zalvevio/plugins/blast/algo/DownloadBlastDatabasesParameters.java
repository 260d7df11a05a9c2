/*
 * Reads and writes the parameters of the BLAST database download: the destination folder as a URL,
 * the archives to fetch, and a size value. The archive list is kept as a single string in which
 * ';' separates groups and '|' separates the archive names within a group. getDLList turns that
 * string back into nested lists, which DownloadBlastDatabasesAlgo processes one group at a time.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public final class DownloadBlastDatabasesParameters extends AlgoParametersInterpreter
{
   /**
    * Names of the stored parameters; the setters and getters use these same strings as lookup
    * keys.
    */
   private static Set<String> keys = Collections.unmodifiableSet(CreateSet.of(
         "Download location",
         "Download list",
         "Download size"));


   public DownloadBlastDatabasesParameters(AlgoParameters algoParameters)
   {
      super(algoParameters);
   }

   // /////////////////////////////////////////////////////////////////////
   public void setDLList(final String list)
   {
      // Stores the raw list string as a required parameter, in the format that getDLList parses.
      putStringParameter("Download list", pf.createStringParameter("dl-list", "Download list", "Download list", pf.createStringParameterValueDefinition(), true, list));
   }

   // /////////////////////////////////////////////////////////////////////
   public void setDLSize(final long size)
   {
      // Stored as a required long, limited to the range 0 through Long.MAX_VALUE.
      putLongParameter("Download size", pf.createLongParameter("dl-size", "Download size", "Download size", pf.createLongParameterValueDefinition(0L, Long.MAX_VALUE), true, size));
   }

   // /////////////////////////////////////////////////////////////////////
   public void setLocation(final ClcFileUrl clcfile)
   {
      // A null location stores an empty value list, which leaves the parameter without a URL.
      final List values = new ArrayList<>();

      if (clcfile != null)
      {
         final Object clcurl = pf.createClcUrl((String) clcfile.getResource(), clcfile.asString());
         values.add(clcurl);
      }

      putClcUrl("Download location", pf.createClcUrlParameter("dbpath", "Blast database url", null, pf.createParameterValueDefinition("A clc file url denoting the absolute path to the database exluding the file extension"), true, values));
   }

   // /////////////////////////////////////////////////////////////////////
   public ClcFileUrl getLocation()
   {
      // Returns null when no URL is stored or the stored text is not a valid URL, so callers must
      // handle null.
      try
      {
         final ClcUrlBean bean = (ClcUrlBean) getClcUrl("Download location").getValue();
         if (bean == null)
            return null;
         return (ClcFileUrl) (Object) ClcUrlFactory.createClcUrl(bean.getUrl());
      }
      catch (final InvalidClcUrlException e)
      {
         return null;
      }
   }

   // /////////////////////////////////////////////////////////////////////
   public long getDLSize()
   {
      return (Long) getLongParameter("Download size").getValue();
   }

   // /////////////////////////////////////////////////////////////////////
   public ArrayList<ArrayList<String>> getDLList()
   {
      final ArrayList<ArrayList<String>> res = new ArrayList<>();

      // For "a|b;c" the result is [[a, b], [c]]. StringTokenizer skips empty tokens, so "a;;b"
      // gives [[a], [b]] and an empty string gives an empty list.
      final StringTokenizer tkz = new StringTokenizer((String) getStringParameter(
            "Download list").getValue(), ";");

      while (tkz.hasMoreElements())
      {
         final StringTokenizer tkz2 = new StringTokenizer(tkz.nextToken(), "|");
         final ArrayList<String> files = new ArrayList<>();
         while (tkz2.hasMoreTokens())
         {
            files.add(tkz2.nextToken());
         }
         res.add(files);
      }
      return res;
   }

   // /////////////////////////////////////////////////////////////////////
   @Override
   public void setToDefault()
   {
      // Defaults are no archives, a size of 1 and no location.
      setDLList("");
      setDLSize(1);
      setLocation(null);
   }

   // /////////////////////////////////////////////////////////////////////
   public Set<String> getKeys()
   {
      return keys;
   }

   // /////////////////////////////////////////////////////////////////////
   public String getClassKey()
   {
      return "DownloadBlastDatabasesParameters2";
   }

}
