package com.zalvevio.api.clc.commands.direct.model.info;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;

/**
 * Conversions are paired by type. A SerializationSource of XML beans yields a
 * SerializationDestination of JSON beans, and a SerializationSourceJson yields a
 * SerializationDestinationXml.
 */
public interface SerializationToolsApi extends DirectServerCommand {
	/**
	 * 
	 * @param sources
	 *            list of beans to be serialized to json.
	 * @return SerializationDestination
	 * @throws BeanSerializationException
	 *             if unable to serialize.
	 */
	public SerializationDestination serializationToolsApiConvertToJSON(SerializationSource sources) throws BeanSerializationException;

	/**
	 * 
	 * @param sources
	 *            list of json
	 * @return list of objects
	 * @throws BeanSerializationException
	 */
	public SerializationDestinationXml serializationToolsApiConvertToXML(SerializationSourceJson sources) throws BeanSerializationException;

}
