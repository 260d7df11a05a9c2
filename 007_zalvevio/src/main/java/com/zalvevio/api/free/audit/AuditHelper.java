/*
 * Records a sequence's history entry in the audit trail, but only when the workbench manager has
 * auditing enabled. The history entry is converted to an AuditEntry by copying its description,
 * date, user name and parameters, the parameters as name/value pairs in list order. The converted
 * entry is then passed to Auditor together with the sequence and region.
 */
package com.zalvevio.api.free.audit;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.audit.AuditEntry;
import com.zalvevio.api.base.util.audit.Auditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuditHelper
{
	public static void addAuditInformation(WorkbenchManager workbenchManager, BasicSequence originalSequence, HistoryEntry historyInformation, Region region)
	{
		// When auditing is disabled no conversion takes place, so the history entry is not read at
		// all.
		if (workbenchManager.isAuditEnabled())
		{
			Auditor.audit(originalSequence, convertToAuditEntry(historyInformation), region);	
		}
	}

	private static AuditEntry convertToAuditEntry(HistoryEntry historyEntry)
	{
		AuditEntry auditEntry = new AuditEntry();
		auditEntry.setDescription(historyEntry.getDescription());
		auditEntry.setDate(historyEntry.getDate());
		auditEntry.setUserName(historyEntry.getUserName());
		auditEntry.setParameterList(convertToAuditParameterList(historyEntry.getParameterList()));
		return auditEntry;
	}

	private static List<Pair<String, String>> convertToAuditParameterList(List<ParameterEntry> historyParameters)
	{
		// A new list in the same order as the history parameters; an empty parameter list gives an
		// empty list.
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		for (Iterator<ParameterEntry> iterator = historyParameters.iterator(); iterator.hasNext();)
		{
			ParameterEntry parameterEntry = iterator.next();	
			result.add(Pair.of(parameterEntry.getParameterName(), parameterEntry.getParameterValue()));
		}
		return result;
	}
}
