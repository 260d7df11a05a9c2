/*
 * Declares the server command for converting serialized beans between XML and JSON and for
 * checking a Java regular expression pattern, each pairing one request type with one result type.
 */
package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.client.thin.model.direct.extapp.regex.RegExValidationRequest;
import com.zalvevio.client.thin.model.direct.extapp.regex.RegExValidationResponse;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface SerializationToolsApi extends DirectServerCommand {
    // serialization tools api:
    public SerializationDestination serializationToolsApiConvertToJSON(SerializationSource ss) throws BeanSerializationException;
    /**
     * Inverse of the method above: JSON beans in, XML beans out.
     */
    public SerializationDestinationXml serializationToolsApiConvertToXML(SerializationSourceJson ss) throws BeanSerializationException;

    /**
     * Unlike the two conversions, failures here surface as ServiceException rather than
     * BeanSerializationException.
     */
    public RegExValidationResponse validateJavaRegExPattern(RegExValidationRequest regExValidationRequest ) throws ServiceException; 
}
