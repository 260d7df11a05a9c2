package com.zalvevio.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ClcMonitorProcess;
import com.zalvevio.server.services.serialization.BeanSerializationHelper;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletContext;

public class DirectCommandProcess extends ClcMonitorProcess {

    private DirectCommandParameters commandParameters;
    private String classKey;
    private double commandVersion;
    private String commandName;
    private CLCServerProcessHolder processHolder;
    private CLCServerApplicationSession session;
    private ServletContext servletContext;
    private DirectMon monitor;

    private static final String[] TEXTS;

    public DirectCommandProcess(CLCServerApplicationSession session, ServletContext servletContext, ApplicationContext applicationContext, DirectCommandParameters directCommandParameters, CLCServerProcessHolder holder, ServerCommand serverCommand) {
        super(applicationContext);
        boolean flag = DirectCommandExecuter.controlFlag;
        this.classKey = serverCommand.getClassKey();
        this.commandVersion = serverCommand.getVersion();
        this.commandName = serverCommand.getName();
        this.commandParameters = directCommandParameters;
        this.processHolder = holder;
        this.session = session;
        this.servletContext = servletContext;
        super.setDescription(this.commandName);
        this.monitor = new DirectMon();
        // Toggles the shared control flag while the resolver counter is non-zero
        if (Resolver.controlCounter != 0) {
            DirectCommandExecuter.controlFlag = !flag;
        }
    }

    @Override
    public void doStop() {
        this.monitor.setShouldStop(true);
        super.doStop();
    }

    @Override
    public void doStop(CLCServerApplicationSession session) {
        this.monitor.setShouldStop(true);
        super.doStop(session);
    }

    @Override
    public int getProgress() {
        return this.monitor.getProgress();
    }

    @Override
    public String getStatusDescription() {
        boolean flag = DirectCommandExecuter.controlFlag;
        String controlDescription = super.getControlDescription();
        String description = controlDescription;
        if (!flag) {
            if (controlDescription == null) {
                return this.monitor.getStatusDescription();
            }
            description = controlDescription;
            if (!flag && controlDescription.isEmpty()) {
                description = this.monitor.getStatusDescription();
            }
        }
        return description;
    }

    @Override
    public void run() {
        super.run();
        DirectCommandOutput directCommandOutput = (DirectCommandOutput)this.processHolder.getProcessOutput();
        Object result = null;
        try {
            super.setStatusDescription(TEXTS[1]);
            DirectCommandExecuter directCommandExecuter = new DirectCommandExecuter(this.session, this.servletContext, this.monitor);
            Object returnValue = directCommandExecuter.execute(this.commandParameters, this.classKey, this.commandVersion, this.commandName);
            result = returnValue;
        }
        catch (InvocationTargetException invocationTargetException) {
            super.setStatusDescription(TEXTS[0]);
            Throwable throwable = invocationTargetException.getTargetException();
            ThinException thinException = new ThinException(throwable);
            thinException.setExceptionClassName(throwable.getClass().getName());
            directCommandOutput.setMethodException(thinException);
            result = null;
        }
        catch (Exception exception) {
            this.processHolder.addException(exception);
            super.setStatusDescription(TEXTS[2] + exception.getMessage());
        }
        finally {
            SerializedBeanXML serializedBeanXML = this.commandParameters.getPreferredReturnSerializationPolizy();
            try {
                directCommandOutput.setMethodReturnValue(BeanSerializationHelper.createFrom(serializedBeanXML.getClass(), result));
            }
            catch (Exception exception) {
                this.processHolder.addException(exception);
            }
            finally {
                super.getProgressMeasurer().setProgress(1.0);
                super.setStatusDescription(TEXTS[0]);
                super.stopMonitorProcess();
            }
        }
    }

    // Texts are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] strings = new String[]{"'zcNwmSl~ooY+jmm\u000b\"6mg", "\u0006\u0019\u0017h\u001d.Y*\u001aE(Q\u0002", "[9L\u0016\b#\u001d\u0019\u0004-I\u0014\u000e1W@UEWf"};
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0: {
                        mask = 127;
                        break;
                    }
                    case 1: {
                        mask = 112;
                        break;
                    }
                    case 2: {
                        mask = 97;
                        break;
                    }
                    case 3: {
                        mask = 60;
                        break;
                    }
                    default: {
                        mask = 7;
                        break;
                    }
                }
                chars[position] = (char)(chars[position] ^ mask);
            }
            strings[index] = new String(chars).intern();
        }
        TEXTS = strings;
    }

    private class DirectMon extends DirectControllable {
        private Integer progress;
        private Boolean shouldStop;
        private String statusDescription;

        public DirectMon() {
            this.progress = -1;
            this.shouldStop = false;
            this.statusDescription = "";
        }

        @Override
        public void onProgress(Integer progress) {
            this.progress = progress;
        }

        @Override
        public void onStatusDescription(String statusDescription) {
            this.statusDescription = statusDescription;
        }

		@Override
		public Boolean getShouldStop() {
			return shouldStop;
		}

        public void setShouldStop(Boolean shouldStop) {
            this.shouldStop = shouldStop;
        }

        public Integer getProgress() {
            return this.progress;
        }

        public String getStatusDescription() {
            return this.statusDescription;
        }
    }

}
