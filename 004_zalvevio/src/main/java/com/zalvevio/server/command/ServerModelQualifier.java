/*
 * Helpers for command qualifiers that check whether the URLs in workflow command parameters refer
 * to things that exist for a given session. destinationExists and sourceExists both go through
 * createListOfNonExisting, which filters a list with exists, and each check passes only when that
 * list comes back empty. sourceAndDestinationExists checks the destination first and looks at the
 * sources only when it exists.
 */
package com.zalvevio.server.command;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.services.UrlHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ServerModelQualifier implements CommandReferenceQualifier
{

  protected boolean sourceAndDestinationExists(WorkflowCommandParameters parameters,
      CLCServerApplicationSession session)
  {
    return destinationExists(parameters, session) && sourceExists(parameters, session);
  }

  protected boolean destinationExists(WorkflowCommandParameters parameters,
      CLCServerApplicationSession session)
  {
    ClcUrlParameter param = parameters.getServerWorkflowDestination();
    // A missing destination counts as not existing.
    if (param == null)
    {
      return false;
    }
    List<ClcUrlParameter> sources = new ArrayList<ClcUrlParameter>();
    sources.add(param);
    List<ClcUrlParameter> notExistsing = createListOfNonExisting(sources, session);
    return notExistsing.isEmpty();
  }

  protected boolean sourceExists(WorkflowCommandParameters parameters,
      CLCServerApplicationSession session)
  {
    List<ClcUrlParameter> param = parameters.getServerWorkflowSource();
    // A null or empty source list fails the check, so at least one source is required.
    if (param == null || param.isEmpty())
    {
      return false;
    }

    List<ClcUrlParameter> sources = new ArrayList<ClcUrlParameter>();
    sources.addAll(param);
    List<ClcUrlParameter> notExistsing = createListOfNonExisting(sources, session);
    return notExistsing.isEmpty();
  }

  protected List<ClcUrlParameter> createListOfNonExisting(List<ClcUrlParameter> sources,
      CLCServerApplicationSession session)
  {
    List<ClcUrlParameter> nonexists = new ArrayList<ClcUrlParameter>();
    for (ClcUrlParameter s : sources)
    {
      if (!exists(s, session))
      {
        nonexists.add(s);
      }
    }
    return nonexists;
  }

  protected boolean exists(ClcUrlParameter p, CLCServerApplicationSession session)
  {
    // A null or empty URL never counts as existing.
    String url = p.getClcUrl();
    if (url == null || url.length() <= 0)
    {
      return false;
    }
    try
    {
      ClcUrl u = ClcUrlFactory.createClcUrl(url);
      if (u instanceof ClcObjectUrl)
      {
        // An object URL counts as existing when resolving it returns without throwing; the
        // resolved value is not used.
        UrlHelper.getFrom((ClcObjectUrl)u, session);
        return true;
      }
      else if (u instanceof ClcCloudFileUrl)
      {
        // Cloud file URLs are accepted without any lookup.
        return true; // for cloud file url
      }
      else if (u instanceof ClcFileUrl)
      {
        return UrlHelper.getFrom((ClcFileUrl)u, session).exists();
      }
    }
    catch (Exception e)
    {
      // something wrong, probably missing object/file
      return false;
    }
    // URL types other than the three checked above count as not existing, as do URLs whose parsing
    // or lookup throws.
    return false;
  }

}
