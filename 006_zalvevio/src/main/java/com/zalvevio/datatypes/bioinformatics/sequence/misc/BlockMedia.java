package com.zalvevio.datatypes.bioinformatics.sequence.misc;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;

/**
 Interface for accessing block data.
 */
public interface BlockMedia {

    /**
     Gets the block object from media.

     @param object       the object that contains the block.
     @param propertyId   an Id of the block, that is unique within the object.
     @param firstResiduePos a position that is contained in the block.
     @param clazz        the class that will be used for reading the block.
     @return the block object
     @throws  com.zalvevio.api.base.persistence.PersistenceException if the block could not be read.
     @see #saveToMedia
     */
    Object getFromMedia(ClcObject object, String propertyId, int firstResiduePos, Class<?> clazz) throws PersistenceException;

    /**
     Saves the block object to a media.

     @param object       the object that will contain the block - should be used for storing the block
     @param propertyId   an Id of the block, that is unique within the object.
     @param firstResiduePos a position that is contained in the block.
     @param clazz        the class that should be used for storing the block.
     @param blockObject  the Object that should be store.
     @throws     PersistenceException an I/O error occured while saving to media.
     */
    void saveToMedia(ClcObject object, String propertyId, int firstResiduePos, Class<?> clazz, Object blockObject) throws PersistenceException;


    /**
     Gets the tempdir where the block media is stored.

     @return the temp dir
     */
    File getTempDir();
}
