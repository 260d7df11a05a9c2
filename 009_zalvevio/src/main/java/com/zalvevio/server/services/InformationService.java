/*
 * Builds a ServerInformation snapshot giving clients the product name, license state, job-node
 * allowance and debug flag. License data comes from the LmxCenter singleton. If a license call
 * throws LicenseInvalidException, the values set so far are kept, starting from not enterprise,
 * not limited and zero job nodes. Any other exception while assembling the snapshot is wrapped in
 * a ServiceException. The strings used for the debug lookup are built once in a static initializer
 * by a per-character XOR routine.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class InformationService {

    public static ServerInformation getServerInformation() throws ServiceException {

        try {

            boolean enterprise = false;
            boolean limited = false;
            int jobNodes = 0;

            try {
                LmxCenter licenseManager = LmxCenter.getInstance();
                licenseManager.checkApplicationFeature();
                // enterprise becomes true only after checkApplicationFeature returns normally, and
                // the limited flag and node count are read only on that path.
                enterprise = true;
                limited = licenseManager.isLimited();
                jobNodes = licenseManager.getAllowedNumberOfJobNodes();
            } catch ( LicenseInvalidException e ) {
                //NOP we are not enterprise server if the license is invalid
            }


            ServerInformation information = new ServerInformation();
            information.setProductName( ProgramInfo.getProductName() );
            information.setServerFacadeVersion( 0x7dL );
            // Limited (job-node only) mode runs without a licence.
            information.setValidLicense( enterprise && !limited );
            information.setLimitedMode( limited );
            information.setJobNodes( jobNodes );
            // The debug flag comes from a system property whose name and default are taken from
            // lookupStrings and parsed as a Boolean. Any value other than "true", ignoring case,
            // yields false.
            information.setDebugMode( new Boolean( System.getProperty( lookupStrings[2], lookupStrings[1] ) ) );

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

    /**
     * Each character is XORed with one of five fixed characters chosen by its index modulo 5, and
     * the resulting string is interned.
     */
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
