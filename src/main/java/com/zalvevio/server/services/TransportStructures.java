/*
 * Converts the server's persistence structures into transport beans for clients, and a transport
 * element back into an object holder. toTransport picks the bean by the structure's kind and fills
 * in its values. It then sets read and write flags from permission checks on the owning container,
 * and finally copies the id and name. Attribute maps travel as Java-serialized byte arrays:
 * toTransportElement writes them with serialize, and toHolder reads them back with deserialize.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceFile;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the server's persistence structures into the transport beans its clients receive, and
 * a transport element back into an object holder, the way the client's remote persistence
 * model reads and writes them.
 */
final class TransportStructures {

	/**
	 * Only static helpers; no instances.
	 */
	private TransportStructures() {
	}

	/**
	 * A model, a recycle bin and a folder become containers of their kind with their count; an
	 * object becomes an element with its holder's values, or a file when it is a plain file.
	 */
	static TransportPersistenceStructure toTransport(PersistenceStructure structure) throws PersistenceException {
		TransportPersistenceStructure result;
		// Inside the container branch, models and recycle bins are tested before the plain case,
		// so they keep their own bean type.
		if (structure instanceof PersistenceContainer) {
			PersistenceContainer container = (PersistenceContainer) structure;
			TransportPersistenceContainer transportContainer;
			if (structure instanceof PersistenceModel) {
				transportContainer = new TransportPersistenceModel();
			} else if (structure instanceof RecycleBin) {
				TransportRecycleBin bin = new TransportRecycleBin();
				bin.setRecycleBinUserId(((RecycleBin) structure).getRecycleBinUserId());
				transportContainer = bin;
			} else {
				transportContainer = new TransportPersistenceContainer();
			}
			transportContainer.setCount(container.count());
			result = transportContainer;
			// A container's flags come from its own permissions, while every other kind uses its
			// parent's.
			setAccess(result, container);
		} else if (structure instanceof ClcObjectHolder) {
			result = toTransportElement(structure, (ClcObjectHolder) structure);
			setAccess(result, structure.getParent());
		} else if (structure instanceof PersistenceElement) {
			// A plain file sends only its type name, and getObject() is never called for it.
			if (FileObject.class.isAssignableFrom(structure.getType())) {
				TransportPersistenceFile file = new TransportPersistenceFile();
				file.setType(structure.getType().getName());
				result = file;
			} else {
				result = toTransportElement(structure, structure.getObject().getObjectHolder());
			}
			setAccess(result, structure.getParent());
		} else {
			throw new PersistenceException("Unknown kind of persistence structure: " + structure);
		}
		// Every branch that returns reaches these two lines, so id and name are always set.
		result.setId(structure.getId());
		result.setName(structure.getName());
		return result;
	}

	private static TransportPersistenceElement toTransportElement(PersistenceStructure structure, ClcObjectHolder holder) throws PersistenceException {
		TransportPersistenceElement element = new TransportPersistenceElement();
		element.setDescription(holder.getDescription());
		element.setType(holder.getTypeString());
		element.setSubType(holder.getSubType());
		// The first lazy child is taken as the root, so the holder needs at least one; an empty
		// list throws IndexOutOfBoundsException.
		LazyReference<?> root = holder.getLazyChildren().get(0);
		element.setRootObjId(root.getId());
		element.setRootUniqueId(root.getUniqueId());
		element.setSaveCount(holder.getSaveCount());
		element.setTypeVersion(holder.getTypeVersion());
		element.setFileSize(holder.getFileSize());
		element.setCompressed(holder.isCompressed());
		element.setObjectVersion(holder.getObjectVersion());
		HashMap<String, Map<String, Object>> attributeMap = holder.getAttributeMap();
		// A null or empty map leaves the attributes unset, and toHolder then leaves the holder's
		// map as the constructor made it.
		if (attributeMap != null && attributeMap.size() > 0) {
			element.setAttributes(serialize(attributeMap));
		}
		return element;
	}

	/**
	 * A structure is readable and writeable where the container that holds it lets the current
	 * user read and write.
	 */
	private static void setAccess(TransportPersistenceStructure result, PersistenceContainer container) {
		// With no parent, such as a structure at the top, both flags are true.
		if (container == null) {
			result.setReadable(true);
			result.setWriteable(true);
			return;
		}
		// Each permission is checked on its own, so a structure can be readable but not writeable;
		// a refusal arrives as a PersistenceException and becomes false.
		try {
			container.checkReadPermission();
			result.setReadable(true);
		} catch (PersistenceException e) {
			result.setReadable(false);
		}
		try {
			container.checkWritePermission();
			result.setWriteable(true);
		} catch (PersistenceException e) {
			result.setWriteable(false);
		}
	}

	/**
	 * The holder that the client's element describes, as the client builds it from the same bean.
	 */
	@SuppressWarnings("unchecked")
	static ClcObjectHolder toHolder(TransportPersistenceElement element) throws PersistenceException {
		// The constructor takes the root unique id before the root object id.
		ClcObjectHolder holder = new ClcObjectHolder(element.getId(), element.getName(), element.getDescription(),
				element.getType(), element.getSubType(), element.getRootUniqueId(), element.getRootObjId(),
				element.getSaveCount(), element.getTypeVersion(), element.getFileSize(), element.getCompressed());
		// The object version is not a constructor argument, so it is set afterwards.
		holder.setObjectVersion(element.getObjectVersion());
		if (element.getAttributes() != null) {
			// The bytes are expected to be the HashMap that toTransportElement serialized; any
			// other type fails this cast with ClassCastException.
			holder.setAttributeMap((HashMap<String, Map<String, Object>>) deserialize(element.getAttributes()));
		}
		return holder;
	}

	static byte[] serialize(Object object) throws PersistenceException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream at the end of the try flushes its buffer, so toByteArray sees the
		// complete stream.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			// An IOException, such as a NotSerializableException for a value that is not
			// Serializable, is rethrown as a PersistenceException.
			throw new PersistenceException(e);
		}
		return bytes.toByteArray();
	}

	static Object deserialize(byte[] data) throws PersistenceException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new PersistenceException(e);
		}
	}
}
