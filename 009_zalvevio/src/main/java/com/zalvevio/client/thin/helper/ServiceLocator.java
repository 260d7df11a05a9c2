package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.api.CLCServerApiAdmin;
import com.zalvevio.client.thin.api.CLCServerApiAdminAsync;
import com.zalvevio.client.thin.api.CLCServerApiData;
import com.zalvevio.client.thin.api.CLCServerApiDataAsync;
import com.zalvevio.client.thin.api.CLCServerApiProcess;
import com.zalvevio.client.thin.api.CLCServerApiProcessAsync;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public class ServiceLocator {

    private static CLCServerApiDataAsync dataService = null;
    private static CLCServerApiAdminAsync adminService = null;
    private static CLCServerApiProcessAsync processService=null;
    private static final String[] SERVICE_PATHS;

    // Decodes the XOR-masked service paths at class load.
    static {
        String[] encoded = {"", "", ""};
        int[] key = {5, 44, 21, 112, 122};
        SERVICE_PATHS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
                i++;
            } while (i < chars.length);
            SERVICE_PATHS[n] = new String(chars).intern();
        }
    }

    private static void createEndpoints() {
        // Create the client proxy. Note that although you are creating the
        // service interface proper, you cast the result to the asynchronous
        // version of
        // the interface. The cast is always safe because the generated proxy
        // implements the asynchronous interface automatically.

        dataService = (CLCServerApiDataAsync) GWT
                .create(CLCServerApiData.class);
        adminService =  (CLCServerApiAdminAsync) GWT
                .create(CLCServerApiAdmin.class);
        processService =  (CLCServerApiProcessAsync) GWT
                .create(CLCServerApiProcess.class);


        String moduleRelativeURL = GWT.getModuleBaseURL() + SERVICE_PATHS[0];
        String adminURL = GWT.getModuleBaseURL() + SERVICE_PATHS[2];
        String processURL = GWT.getModuleBaseURL() + SERVICE_PATHS[1];
        // Specify the URL at which our service implementation is running.
        ServiceDefTarget endpoint = (ServiceDefTarget) dataService;
        ServiceDefTarget aEndpoint = (ServiceDefTarget) adminService;
        ServiceDefTarget aProcess = (ServiceDefTarget) processService;

        endpoint.setServiceEntryPoint(moduleRelativeURL);
        aEndpoint.setServiceEntryPoint(adminURL);
        aProcess.setServiceEntryPoint(processURL);
    }

    public static CLCServerApiDataAsync getClcService() {
        if (dataService == null)
            createEndpoints();
        return dataService;
    }

    public static CLCServerApiAdminAsync getAdminService() {
        if (adminService == null)
            createEndpoints();
        return adminService;
    }
    public static CLCServerApiProcessAsync getProcessService() {
        if (processService == null)
            createEndpoints();
        return processService;
    }
}
