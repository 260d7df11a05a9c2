package com.zalvevio.server.services;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.baseimplementation.license.LicenseConfiguration;
import com.zalvevio.baseimplementation.license.LicenseManager;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class InformationService {

    public static ServerInformation getServerInformation() throws ServiceException {

        try {

            boolean enterprise = false;
            boolean limited = false;
            boolean requiresAuthentication = false;
            int activeUsers = 0;

            try {
                LicenseManager licenseManager = LicenseManager.getInstance();
                licenseManager.checkLicense();
                enterprise = true;
                limited = licenseManager.isLimited();
                activeUsers = licenseManager.getActiveUserCount();
                LicenseConfiguration configurationManager = licenseManager.getConfiguration();
                if ( configurationManager != null ) {
                    if ( configurationManager.hasProperty( lookupStrings[3] ) ) {
                        String property = configurationManager.getProperty(
                                lookupStrings[3] );
                        requiresAuthentication = property.equals( lookupStrings[0] );
                    }
                }
            } catch ( LicenseInvalidException e ) {
                //NOP we are not enterprise server if the license is invalid
            }


            ServerInformation information = new ServerInformation(
                    ProgramInfo.getProductId(),
                    ProgramInfo.getProductName(),
                    ProgramInfo.getVersion(),
                    0x7dL,
                    enterprise,
                    limited,
                    requiresAuthentication, activeUsers,
                    new Boolean( System.getProperty( lookupStrings[2], lookupStrings[1] ) ),
                    ProgramInfo.isCloud() );

            return information;


        } catch ( Exception ex ) {
            throw new ServiceException( ex );
        }
    }

    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] {
                decode( "" ),
                decode( "" ),
                decode( "" ),
                decode( "" )
        };
    }

    private static String decode( String enc ) {
        final char[] chars = enc.toCharArray();
        final int length = chars.length;
        for( int i = 0; i < length; i++ ){
            switch( i % 5 ){
                case 0:
                    chars[i] ^= ' ';
                    break;
                case 1:
                    chars[i] ^= '{';
                    break;
                case 2:
                    chars[i] ^= 'Z';
                    break;
                case 3:
                    chars[i] ^= '1';
                    break;
                default:
                    chars[i] ^= 'a';
            }
        }
        return new String( chars ).intern();
    }
}
