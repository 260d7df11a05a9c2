/*
 * Converts batches of serialised beans between XML and JSON containers and checks whether a Java
 * regular expression compiles. Each conversion creates its own BeanSerializer, decodes every
 * source container into a bean object and re-encodes that bean in the target container form.
 * Results are appended in source order, so an empty source gives an empty destination. A
 * BeanSerializationException on any element propagates and the partly filled destination is
 * discarded. Regex validation only compiles the pattern and reports the outcome in a response
 * object instead of throwing on bad syntax.
 */
package com.zalvevio.server.bundle.command.direct;

import com.zalvevio.api.clc.commands.direct.model.info.SerializationDestination;
import com.zalvevio.api.clc.commands.direct.model.info.SerializationDestinationXml;
import com.zalvevio.api.clc.commands.direct.model.info.SerializationSource;
import com.zalvevio.api.clc.commands.direct.model.info.SerializationSourceJson;
import com.zalvevio.api.clc.commands.direct.model.info.SerializationToolsApi;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.direct.extapp.regex.RegExValidationRequest;
import com.zalvevio.client.thin.model.direct.extapp.regex.RegExValidationResponse;
import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@SuppressWarnings("unused")
public class SerializationToolsApiImpl implements SerializationToolsApi {

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "com.zalvevio.server.bundle.command.direct.SerializationToolsApiImpl";
    }

    @Override
    public String getName() {
        return "Serialization Tools Api";
    }

    @Override
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    public SerializationDestination serializationToolsApiConvertToJSON(SerializationSource classSource)
            throws BeanSerializationException {
        // A new serializer per call means no serializer state is carried from one request to the
        // next.
        BeanSerializer toJSON = new BeanSerializer(BaseImplementationProvider.getInstance());
        SerializationDestination classDestination = new SerializationDestination();
        for (SerializedBeanXML classContainerXML : classSource.getSerializationSourceXml()) {
            // The single-argument createFrom decodes the XML container into the bean it describes,
            // and the two-argument form then encodes that bean into a JSON container.
            Object beanClass = toJSON.createFrom(classContainerXML);
            SerializedBeanJSON classContainerJSON = (SerializedBeanJSON) toJSON.createFrom(SerializedBeanJSON.class, beanClass);
            // Destination entries line up one to one with the source list, so the third XML input
            // becomes the third JSON output.
            classDestination.getSerializedBeanJSON().add(classContainerJSON);
        }
        return classDestination;
    }

    @Override
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    public SerializationDestinationXml serializationToolsApiConvertToXML(SerializationSourceJson classSource)
            throws BeanSerializationException {
        BeanSerializer toXML = new BeanSerializer(BaseImplementationProvider.getInstance());
        SerializationDestinationXml classDestination = new SerializationDestinationXml();
        for (SerializedBeanJSON classContainerJSON : classSource.getSerializedBeanJSON()) {
            // Mirrors the JSON conversion: decode the JSON container into a bean, then encode the
            // bean as an XML container.
            Object beanClass = toXML.createFrom(classContainerJSON);
            SerializedBeanXML classContainerXML = toXML.createFrom(SerializedBeanXML.class, beanClass);
            classDestination.getSerializedBeanXML().add(classContainerXML);
        }
        return classDestination;
    }

    /**
     * Compiles the pattern with java.util.regex; a pattern that does not compile is reported with
     * its syntax error.
     */
    @Override
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    public RegExValidationResponse validateJavaRegExPattern(RegExValidationRequest regExValidationRequest) {
        RegExValidationResponse response = new RegExValidationResponse();
        try {
            // The compiled Pattern is thrown away, because only whether compilation succeeds
            // matters. A null pattern makes Pattern.compile throw NullPointerException, which is
            // not caught here.
            Pattern.compile(regExValidationRequest.getPattern());
            response.setValid(true);
        } catch (PatternSyntaxException e) {
            response.setValid(false);
            // The PatternSyntaxException message holds the error description, the pattern and the
            // index of the error, so a client can point at the failing position.
            response.setErrorMessage(e.getMessage());
        }
        return response;
    }
}
