/*
 * Rates a batch command's execution qualification from its child command references. Each child is
 * qualified through the ServerCommandManagerImpl singleton, and its report is attached as a child
 * of a QualificationReportMaster. The batch takes the lowest enum ordinal among its children,
 * starting from LEVEL_06_QUALIFIES_EXECUTION. The static ServerBatchCommand.bypassChecks flag,
 * read once per call, can cut this short.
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

/**
 * Qualifies a batch command as the lowest execution qualification among its child commands.
 * A batch command without child commands only qualifies for commands.
 */
public class BatchCommandQualifier implements CommandReferenceQualifier {

    /**
     * Casts the command's parameters to ServerBatchCommandParameters, which throws if the
     * reference holds another parameter type. The master report is returned even when
     * qualifyBatchCommands exits early without setting a qualification.
     */
    @Override
    public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference commandReference) {

        QualificationReportMaster qualificationReportMaster = new QualificationReportMaster();
        
        ServerBatchCommandParameters parameters = (ServerBatchCommandParameters) commandReference.getCommandParameters();
        this.qualifyBatchCommands(parameters, qualificationReportMaster, session);
        
        return qualificationReportMaster;
    }

    private void qualifyBatchCommands(ServerBatchCommandParameters parameters, QualificationReportMaster qualificationReport, CLCServerApplicationSession session) {
        // A nonzero flag ends the loop after the first child, before that child's report or level
        // is recorded.
        int flag = ServerBatchCommand.bypassChecks;
        int classificationLevel;
        List<ServerCommandReference> commandRefs = parameters.getCommandRefs();
        // A null list gives LEVEL_02_QUALIFIES_COMMANDS. When the flag is zero, an empty list
        // never enters the loop and keeps the starting LEVEL_06 level.
        if (commandRefs != null) {
            classificationLevel = QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION.ordinal();
            for (ServerCommandReference commandRef : commandRefs) {
                QualificationReport childQualificationReport = ServerCommandManagerImpl.getInstance().qualify(session, commandRef);
                int childLevel = childQualificationReport.getExecutionQualification().ordinal();
                if (flag != 0) {
                    return;
                }
                if (flag == 0) {
                    // For example, if the start is ordinal 6 and the children report 4 and 5, the
                    // level becomes 4. Every child report is kept, whatever its level.
                    if (childLevel < classificationLevel) {
                        classificationLevel = childLevel;
                    }
                    qualificationReport.getChildQualificationReports().add(childQualificationReport);
                }
                if (flag != 0) {
                    break;
                }
            }
            if (flag != 0) {
                classificationLevel = QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS.ordinal();
            }
        }
        else {
            classificationLevel = QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS.ordinal();
        }
        // The ordinal is mapped back through values(), so reordering the enum constants changes
        // which qualification is stored.
        qualificationReport.setExecutionQualification(QualificationClassification.values()[classificationLevel]);
    }
}
