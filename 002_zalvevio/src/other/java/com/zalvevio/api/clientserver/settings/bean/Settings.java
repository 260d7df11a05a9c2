/*
 * Lazily builds one asynchronous bean facade per instance: the first getFacade call asks the
 * subclass for a SettingsApi through createApi and wraps it together with the bean type, and later
 * calls return that same facade.
 */
package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clientserver.settings.bean.impl.SettingBeanFacadeAsync;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBeanAsync;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;

public abstract class Settings<T> {

    protected Class<T> beanType;
    private SettingBeanFacadeAsync<T> facade;

    public Settings(Class<T> type) {
        this.beanType = type;

    }

    /**
     * If createApi throws, facade stays null, so the next call tries to build it again.
     */
    public final SettingsApiBeanAsync<T> getFacade() throws ServiceException {
        try {
            if (facade == null) {
                SettingsApi api = createApi();
                facade = new SettingBeanFacadeAsync<T>(beanType, api);
            }
        } catch (ServiceException ex) {
            throw ex;
        }
        return facade;
    }

    @Override
    public String toString() {
        return "Settings [facade=" + facade + ", beanType=" + beanType + "]";
    }

    protected abstract SettingsApi createApi() throws ServiceException;

}
