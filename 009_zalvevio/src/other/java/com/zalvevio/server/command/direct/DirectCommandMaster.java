package com.zalvevio.server.command.direct;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.command.direct.DirectCommandReference;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.model.command.template.TemplateCommand;

import javax.servlet.ServletContext;

public class DirectCommandMaster extends AbstractServerCommand implements MasterCommand, TemplateCommand, CommandReferenceQualifier {

    private static final String[] TEXTS;
    private ServerCommandReference commandTemplate = this.createDefaultTemplete();

    @Override
    public ServerCommand createInstance() {
        DirectCommandMaster directCommandMaster = new DirectCommandMaster();
        directCommandMaster.init(this.getApplicationContext());
        directCommandMaster.setCommandTemplate(this.commandTemplate);
        return directCommandMaster;
    }

    @Override
    public String getName() {
        return this.commandTemplate.getName();
    }

    @Override
    public double getVersion() {
        return this.commandTemplate.getVersion();
    }

    @Override
    public String getClassKey() {
        return this.commandTemplate.getId();
    }

    @Override
    public ServerCommandReference getReference() {
        return this.commandTemplate;
    }

    @Override
    public void setCommandTemplate(ServerCommandReference serverCommandReference) {
        this.commandTemplate = serverCommandReference;
    }

    @Override
    public String getTemplateCommandIdBasedUpon() {
        return TEXTS[1];
    }

    @Override
    public DirectCommandReference createDefaultTemplete() {
        DirectCommandReference directCommandReference = new DirectCommandReference();
        directCommandReference.setId(TEXTS[1]);
        directCommandReference.setName(TEXTS[3]);
        directCommandReference.setVersion(1.0);
        directCommandReference.setCommandOutputType(new DirectCommandOutput());
        directCommandReference.setCommandParameters(new DirectCommandParameters());
        return directCommandReference;
    }

    @Override
    public ClcProcess createExecuteable(CLCServerProcessHolder holder, CLCServerApplicationSession session, ServletContext servletContext, ServerCommandParameters parameters) throws ServerServiceException {
        // When the shared control flag is set, the parameter type check is skipped
        if (!DirectCommandExecuter.controlFlag) {
            if (!(parameters instanceof DirectCommandParameters)) {
                throw new ServerServiceException(TEXTS[2]);
            }
            holder.setProcessOutput(new DirectCommandOutput());
        }
        DirectCommandParameters directCommandParameters = (DirectCommandParameters)parameters;
        DirectCommandProcess directCommandProcess = new DirectCommandProcess(session, servletContext, this.getApplicationContext(), directCommandParameters, holder, this);
        return directCommandProcess;
    }

    @Override
    public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference serverCommandReference) {
        QualificationReport qualificationReport = new QualificationReport();
        qualificationReport.setExecutionQualification(QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS);
        qualificationReport.setNonExecutionQualificationExplanation(TEXTS[0]);
        return qualificationReport;
    }

    // Texts are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] strings = new String[]{"\u0006\u001c\u0018\u0018X\n\u0006\u001c\u0018\u0018\u0019\u0015C1['\u001e7\shO\u001d\fY", "que2\u001058\u0010.\u0005VOD\u0010]\r25\u0007<[\u0014\u0003udu\u0015>\u001a[(C\u0006", ")k\"\b\"g\u001d=m(\u0011ks)\u0006:a\u001f)\u0012ej)\u001d;`/)", "\u000eI~@pD#\nYdCrS"};
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0: {
                        mask = 76;
                        break;
                    }
                    case 1: {
                        mask = 79;
                        break;
                    }
                    case 2: {
                        mask = 83;
                        break;
                    }
                    case 3: {
                        mask = 97;
                        break;
                    }
                    default: {
                        mask = 17;
                        break;
                    }
                }
                chars[position] = (char)(chars[position] ^ mask);
            }
            strings[index] = new String(chars).intern();
        }
        TEXTS = strings;
    }
}
