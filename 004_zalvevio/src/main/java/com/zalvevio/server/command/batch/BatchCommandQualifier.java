/*
 * Grades a batch command by qualifying each child command reference through the command manager
 * and giving the batch the lowest level any child reached. Each child's report is also attached to
 * the batch report.
 */
package com.zalvevio.server.command.batch;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.batch.ServerBatchCommandParameters;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportMaster;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import java.util.List;

public class BatchCommandQualifier implements CommandReferenceQualifier{

	@Override
	public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference commandRef) {
		QualificationReportMaster rep=new QualificationReportMaster();
		ServerBatchCommandParameters batchCommandParams = (ServerBatchCommandParameters)commandRef.getCommandParameters();
		qualifyChildren(batchCommandParams,rep,session);
		return rep;
	}

	private void qualifyChildren(ServerBatchCommandParameters batchCommandParams, QualificationReportMaster rep, CLCServerApplicationSession session) {
		
		List<ServerCommandReference> children = batchCommandParams.getCommandRefs();
		// This starting value is kept only when the child list is null, in which case the batch is
		// graded LEVEL_02.
		int minQualificationLvl=QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS.ordinal();
		if(children==null){
			//empty command list, but it is a qualified command nevertheless. 
			//Maybe we should add some explanatory text or a warning
		} else {
			// With a list, the minimum starts at the highest level, so an empty list grades
			// LEVEL_06. Children at LEVEL_06 and LEVEL_04 give LEVEL_04.
			minQualificationLvl=QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION.ordinal();
			for(ServerCommandReference childRef : children){
				ServerCommandManagerImpl mgr=ServerCommandManagerImpl.getInstance();
				// Each child is qualified through the manager rather than by this class, so a
				// child of any command type can be graded.
				QualificationReport childReport = mgr.qualify(session, childRef);
				int qualLevel = childReport.getExecutionQualification().ordinal();
				if(qualLevel<minQualificationLvl){
					minQualificationLvl=qualLevel;
				}
				rep.getChildQualificationReports().add(childReport);
			}
		}
		// Comparing ordinals and mapping back through values() relies on the enum's declaration
		// order running from lower to higher qualification.
		rep.setExecutionQualification(QualificationClassification.values()[minQualificationLvl]);
	}

}
