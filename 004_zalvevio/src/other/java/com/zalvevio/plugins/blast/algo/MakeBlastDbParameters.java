/*
 * Reads and writes the parameters for building a BLAST database: a database name, an optional
 * description, and a URL naming the database path. Each setter replaces the stored parameter under
 * its key, each getter reads it back under the same key, and setToDefault clears all three.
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
import java.util.List;
import java.util.Set;

public final class MakeBlastDbParameters extends AlgoParametersInterpreter
{

   public static final int UNOBFUSCATED = 0;

   public MakeBlastDbParameters(final AlgoParameters algoParameters)
   {
      super(algoParameters);
   }

   // ----------------------------------------------------------------------
   public Set<String> getKeys()
   {
      // The keys match the names the setters store under; a new set is built on each call.
      return CreateSet.of("dbname", "desc", "blastdburl");
   }

   // ----------------------------------------------------------------------
   @Override
   public void setToDefault()
   {
      setName(null);
      setDesription(null);
      setLocation(null);
   }

   // ----------------------------------------------------------------------
   public void setName(final String name)
   {
      // The name is stored as a required string, and null is accepted here because setToDefault
      // passes it.
      putStringParameter("dbname", pf.createStringParameter("dbname", "dbname", null, pf.createStringParameterValueDefinition(), true, name));
   }

   // ----------------------------------------------------------------------
   public String getName()
   {
      return (String) getStringParameter("dbname").getValue();
   }

   // ----------------------------------------------------------------------
   public String getDescription()
   {
      return (String) getStringParameter("desc").getValue();
   }

   // ----------------------------------------------------------------------
   public void setDesription(final String description)
   {
      // Unlike the name, the description is marked as not required.
      putStringParameter("desc", pf.createStringParameter("desc", "desc", null, pf.createStringParameterValueDefinition(), false, description));
   }

   // ----------------------------------------------------------------------
   public void setLocation(final ClcFileUrl clcfile)
   {
      // A null location stores an empty value list, which leaves the parameter without a URL.
      final List values = new ArrayList<>();
      if (clcfile != null)
      {
         final Object clcurl = pf.createClcUrl((String) clcfile.getResource(), clcfile.asString());
         values.add(clcurl);
      }
      // The parameter id is "dbpath", while getLocation looks it up under the key "blastdburl".
      putClcUrl("blastdburl", pf.createClcUrlParameter("dbpath", "Blast database url", null, pf.createParameterValueDefinition("A clc file url denoting the absolute path to the database exluding the file extension"), true, values));
   }

   // ----------------------------------------------------------------------
   public ClcFileUrl getLocation()
   {
      // Returns null when no URL is stored or its text is not a valid URL.
      try
      {
         final ClcUrlBean bean = (ClcUrlBean) getClcUrl("blastdburl").getValue();
         if (bean == null)
            return null;
         return (ClcFileUrl) (Object) ClcUrlFactory.createClcUrl(bean.getUrl());
      }
      catch (final InvalidClcUrlException e)
      {
         return null;
      }
   }

   // ----------------------------------------------------------------------
   public String getClassKey()
   {
      return "MakeBlastDbParameters";
   }

}
