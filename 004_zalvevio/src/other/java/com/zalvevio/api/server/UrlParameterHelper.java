/*
 * Turns persisted objects and URL beans into ClcUrlParameter values for server commands. Persisted
 * objects become server object URLs built from the current login session's client host and server
 * port. A bean whose URL resolves to a local file instead carries that file as an attachment
 * through a DataHandler. The array and list overloads convert each element in order.
 */
package com.zalvevio.api.server;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class UrlParameterHelper {
    /**
     * <p>
     * Creates a {@link ClcUrlParameter} from a {@link PersistenceStructure}. Uses the {@link ServerFacadeImpl} to fetch the
     * current {@link LoginManager} to create a {@link ClcUrl} using {@link ClcUrlFactory#getServerUrl}
     * </p>
     */
    public static ClcUrlParameter createFrom(final PersistenceStructure obj) {
        // Host and port are read from the current login session on every call, so the URL reflects
        // the session that is active at call time.
        final LoginManager loginManager = ServerFacadeImpl.getFacade().getLoginManager();
        final ClcServerObjectUrl url = ClcUrlFactory.getServerUrl(obj, loginManager.getLoginSession().getClientHost(),
            loginManager.getLoginSession().getServerPort());
        final ClcUrlParameter clcUrl = new ClcUrlParameter();
        clcUrl.setClcUrl(url.asString());
        clcUrl.setResourceName(obj.getName());
        return clcUrl;
    }

    /**
     * <p>
     * Creates a list of {@link ClcUrlParameter} from an array of {@link PersistenceStructure}. See also {@link #createFrom(PersistenceStructure)}
     * </p>
     */
    public static List<ClcUrlParameter> createFrom(final PersistenceStructure[] objs) {
        final List<ClcUrlParameter> retur = new ArrayList<ClcUrlParameter>();
        // A null array yields an empty list rather than an exception.
        if (objs != null) for (int i = 0; i < objs.length; i++)
            retur.add(createFrom(objs[i]));
        return retur;
    }

    public static List<ClcUrlParameter> createFrom(final List<ClcUrlBean> uris) throws InvalidClcUrlException,
            MalformedURLException {
        // The list must not be null; its size presizes the result, which holds one parameter per
        // bean in input order.
        final List<ClcUrlParameter> list = new ArrayList<ClcUrlParameter>(uris.size());

        for (final ClcUrlBean bean : uris) {
            // An unparseable URL throws InvalidClcUrlException, which aborts the conversion of the
            // whole list.
            final ClcUrl resolve = ClcUrlFactory.createClcUrl(bean.getUrl());
            ClcUrlParameter param;
            // A local file URL is sent as content: the file is wrapped in a DataHandler, and this
            // variant gets no ClcUrl string, only the handler and the name.
            if (resolve instanceof ClcLocalFileUrl) {
                final File file = ClcUrlFactory.getFileFrom((ClcLocalFileUrl) resolve);

                final FileDataSource dataSource = new FileDataSource(file);
                final DataHandler dataHandler = new DataHandler(dataSource);

                param = new ClcUrlParameterWithAttachment();
                ((ClcUrlParameterWithAttachment) param).dataHandler = dataHandler;
            } else {
                param = new ClcUrlParameter();
                param.setClcUrl(bean.getUrl());
            }

            // Both branches take the bean's name as the resource name.
            param.setResourceName(bean.getName());
            list.add(param);
        }
        return list;
    }

}
