/*
 * Reads, writes, removes and lists plugin settings through a Settings facade created on first use,
 * merging in transient validators and defaults from PluginSettingsTransientAnonymous. A write runs
 * any registered validator, encrypts PluginSettingHidden values in place and hands the facade a
 * SettingBean keyed by plugin id. Each bean coming back is unwrapped, given the bean's cache id
 * and has its encrypted hidden values decrypted. When the backend has nothing for an id, a
 * registered transient default stands in, and listing appends the defaults the backend did not
 * return.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.clientserver.settings.bean.Settings;
import com.zalvevio.api.clientserver.settings.bean.model.SettingBean;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBeanAsync;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSetting;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingHidden;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingValidationException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;
import com.zalvevio.client.thin.model.plugin.settings.SettingKeyPlugin;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class PluginSettingsAbstract implements SettingsApiPlugin {

    /**
     * Created by getSettingsApi on first use and then reused by every public method of this
     * instance.
     */
    Settings<PluginSettings> ps;

    @Override
    public PluginSettings settingWrite( final PluginSettings settings )
            throws ConcurrentUpdateException,
            NotAuthorizedException,
            PluginSettingValidationException,
            ServiceException {
        // Validate if necessary
        final PluginSettingsValidator tmpValidator = PluginSettingsTransientAnonymous.getTransientValidator( settings.getPluginId() );
        try {
            // Plugins without a registered validator are written unchecked, and a validation
            // failure is rethrown unchanged.
            if( tmpValidator != null ) {
                tmpValidator.validate( settings );
            }
        } catch( PluginSettingValidationException e ) {
            throw passThroughServiceException( e );
        }
        // Get the facade
        final SettingBean toWrite = createFrom( settings );
        // createFrom encrypts hidden values on the caller's own settings object before wrapping
        // it, so that object holds ciphertext after this call; only the result built from the
        // response is decrypted.
        final SettingBean response = this.getSettingsApi().getFacade().settingWrite( toWrite );
        // Transform to PluginSettings and return
        return createFrom( response );
    }

    /**
     * Prepare the settings for writing to persistence storage
     * Use for instance to encrypt sensitive information
     */
    private SettingBean<PluginSettings> createFrom( final PluginSettings settings ) {
        preWriteTransform( settings );
        final SettingBean< PluginSettings > thinSettings = new SettingBean< PluginSettings >();
        thinSettings.setSettingKey( new SettingKeyPlugin( settings.getPluginId() ) );
        thinSettings.setCacheId( settings.getCacheId() );
        thinSettings.setSettingScope( settings.getSettingScope() );
        thinSettings.setSettingValue( settings );
        return thinSettings;
    }

    /**
     * Encrypts each PluginSettingHidden value in place, skipping values EncryptionUtils already
     * reports as encrypted; a hidden value typed as plain text becomes ciphertext, while one read
     * back encrypted and written again is left alone, so repeated writes never encrypt twice.
     */
    private void preWriteTransform( final PluginSettings settings ) {
        for( PluginSetting s : settings.getPluginSettings() ) {
            if( s instanceof PluginSettingHidden ) {
                final String value = s.getValue();
                if( EncryptionUtils.isEncrypted( value ) ) {
                    continue;
                }
                s.setValue( EncryptionUtils.encrypt( value ) );
            }
        }
    }

    /**
     * Reverses preWriteTransform in place; plain hidden values and non-hidden settings are left
     * untouched.
     */
    private void postReadTransform( final PluginSettings settings ) {
        for( PluginSetting s : settings.getPluginSettings() ) {
            if( s instanceof PluginSettingHidden ) {
                final String value = s.getValue();
                if( EncryptionUtils.isEncrypted( value ) ) {
                    s.setValue( EncryptionUtils.decrypt( value ) );
                }
            }
        }
    }

    /**
     * Copies the bean's cache id onto the settings value so a later write sends it back, then
     * decrypts hidden values for the caller.
     */
    private PluginSettings createFrom( final SettingBean< PluginSettings > bean ) {
        final PluginSettings result = bean.getSettingValue();
        result.setCacheId( bean.getCacheId() );
        postReadTransform( result );
        return result;
    }

    /**
     * If createPluginSettings throws, the field stays null and the next call tries again.
     */
    private Settings<PluginSettings> getSettingsApi() throws ServiceException {
        try {
            // Do lazy initialization
            if( this.ps == null ) {
                this.ps = this.createPluginSettings();
            }
        } catch( ServiceException e ) {
            throw passThroughServiceException( e );
        }
        return this.ps;
    }

    @Override
    public PluginSettings settingRead( final PluginSettingsId settingsId )
            throws ObjectNotFoundException,
            ServiceException {
        // Get the facade
        final SettingsApiBeanAsync lazyWebService = this.getSettingsApi().getFacade();
        try {
            // A transient default returned below is handed out as registered, without passing
            // through createFrom.
            final SettingBean< PluginSettings > response = lazyWebService.settingRead( new SettingKeyPlugin( settingsId ) );
            return createFrom( response );
        } catch( ObjectNotFoundException e ) {
            // Fall back to the transient defaults when nothing is stored in the backend
            final PluginSettings defaultSettings = PluginSettingsTransientAnonymous.getTransientDefault( settingsId );
            if( defaultSettings != null ) {
                return defaultSettings;
            }
            // Didn't have any defaults transient registered, so just rethrow
            throw e;
        }

    }

    @Override
    public PluginSettings settingRemove( final PluginSettingsId settingsId )
            throws ObjectNotFoundException,
            NotAuthorizedException,
            ServiceException {
        // Get the facade
        final SettingsApiBeanAsync lazyWebService = this.getSettingsApi().getFacade();
        // Make sure to de-register defaults, regardless of what is stored, or not stored, in the backend
        final PluginSettings defaultSettings = PluginSettingsTransientAnonymous.deRegisterTransientDefault( settingsId );
        try {
            // The default was de-registered above, before this call, so it is gone even when the
            // backend removal fails with another exception.
            final SettingBean< PluginSettings > response = lazyWebService.settingRemove( new SettingKeyPlugin( settingsId ) );
            return createFrom( response );
        } catch( ObjectNotFoundException e ) {
            // Removing an id that exists only as a transient default still succeeds and returns
            // that default.
            if( defaultSettings != null ) {
                return defaultSettings;
            }
            // Didn't have any defaults transient registered, so just rethrow
            throw e;
        }
    }

    @Override
    public List<PluginSettings> settingsList()
            throws NotAuthorizedException,
            ServiceException {
        // Keys matched by stored entries are removed from this set in the loop, so only defaults
        // without a stored counterpart get appended.
        final Set<PluginSettingsId> defaultkeyset = PluginSettingsTransientAnonymous.getTransientDefaultKeys();

        final List< PluginSettings > result = new ArrayList< PluginSettings >();
        final Settings< PluginSettings > tmp = this.getSettingsApi();
        final SettingsApiBeanAsync lazyWebService = tmp.getFacade();
        final SettingKeyPlugin probe = new SettingKeyPlugin();
        final List< SettingBean< PluginSettings >> settingsList = lazyWebService.settingsList( probe.getNamespace() );

        for( final SettingBean< PluginSettings > setting : settingsList ) {
            // This local ps shadows the facade field of the same name.
            final PluginSettings ps = createFrom( setting );
            final PluginSettingsId psid = ps.getPluginId();
            if( defaultkeyset.contains( psid ) ) {
                defaultkeyset.remove( psid );
            }
            result.add( ps );
        }
        // Stored entries come first, then the leftover defaults; stored ids A and B with defaults
        // B and C give A, B, C, where B is the stored version.
        for( final PluginSettingsId key : defaultkeyset ) {
            final PluginSettings ps = PluginSettingsTransientAnonymous.getTransientDefault( key );
            result.add( ps );
        }
        return result;
    }

    /**
     * getSettingsApi calls this while the field is still null, so after a non-null result it is
     * not called again.
     */
    protected abstract Settings< PluginSettings > createPluginSettings() throws ServiceException;

    private static ServiceException passThroughServiceException( ServiceException ex ) {
        return ex;
    }
}
