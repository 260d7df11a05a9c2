/**
 * Places every element of this package in one namespace, with qualified local elements.
 */
@XmlSchema(namespace = "http://uniprot.org/uniprot", elementFormDefault = XmlNsForm.QUALIFIED)
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
