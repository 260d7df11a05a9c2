package com.zalvevio.api.clc.persistence.file;

import java.io.IOException;

/**
 * A file with the ability to store objects.
 * PackedFile is capable of storing and retrieving objects
 * uniquely identified by an integer ID.
 */
public interface PackedFile
{

  /**
   * Reads an object from a persistent storage.
   * 
   * @param id
   *          the persistent ID.
   * @return the entity with the specified persistent ID.
   * @throws IOException
   *           if reading goes wrong.
   * @throws ClassNotFoundException
   *           if deserialization of the entity fails.
   */
  Object readObject(int id) throws IOException, ClassNotFoundException;

  /**
   * Read a byte array from a persistent storage.
   * 
   * @param id
   *          the persistent ID.
   * @return the entity with the specified persistent ID.
   * @throws IOException
   *           if reading goes wrong.
   */
  byte[] readByteArray(int id) throws IOException;

  /**
   * Read the flags.
   * 
   * @param id
   * @return the flags of the entity with the specified persistent ID.
   * @throws IOException
   *           if reading goes wrong.
   */
  int readFlags(int id) throws IOException;

  /**
   * Adds an object to the file.
   * 
   * @param obj
   *          the object.
   * @return an persistent ID.
   * @throws IOException
   *           if adding goes wrong.
   */
  int addObject(Object obj) throws IOException;

  /**
   * Reserves (allocates) an ID for later use.
   * 
   * @return a new persistent ID.
   */
  int allocateNewId();

  /**
   * Stores an object in a persistent storage.
   * If there is an existing object with the specified
   * ID, it is replaced by the new object.
   * 
   * @param id
   *          the persistent ID.
   * @param obj
   *          the object.
   * @throws IOException
   *           if writing fails.
   */
  void overWriteObject(int id, Object obj) throws IOException;

  /**
   * Stores a byte array in a persistent storage. If there is an existing object
   * with the specified ID, it is replaced by the new object.
   * 
   * @param id
   *          the persistent ID.
   * @param byteArray
   *          the bytes.
   * @throws IOException
   *           if writing fails.
   */
  void overWriteByteArray(int id, byte[] byteArray) throws IOException;

  /**
   * Deletes an object from the file.
   * 
   * @param id
   *          the persistent ID of the object to delete.
   * @throws IOException
   *           if deleting goes wrong.
   */
  void deleteObject(int id) throws IOException;

  /**
   * Reads a main object from the file.
   * 
   * @return the main object.
   * @throws IOException
   *           if reading goes wrong.
   * @throws ClassNotFoundException
   *           if deserialization of the main object fails.
   */
  Object readMainObject() throws IOException, ClassNotFoundException;

  /**
   * Stores a main object in the file, possibly replacing the current main
   * object.
   * 
   * @param obj
   *          the object.
   * @throws IOException
   *           if writing fails.
   */
  void writeMainObject(Object obj) throws IOException;

  /**
   * Close this packed file.
   * 
   * @throws IOException
   *           if closing goes wrong.
   */
  void close() throws IOException;

}
