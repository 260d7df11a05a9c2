/*
 * Turns a list of audit objects into gzip-compressed Java serialization bytes and back, degrading
 * instead of throwing. A list that cannot be serialized is stored as its toString text. On
 * reading, bytes that are not a serialized list are tried as java.beans XML, and failing that are
 * returned as a one-element list holding the bytes as a String.
 */
package com.zalvevio.server.log;

import com.zalvevio.api.base.logging.ClcLogger;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

/**
 * Serializes lists of audit log objects into gzip compressed bytes and
 * restores them again.
 */
public class LogSerializer
{
	private static final Logger logger = ClcLogger.getLogger( ClcLogger.Core, LogSerializer.class );

	/**
	 * This methods gzips the serialized form of the list
	 *
	 * @param objects   objects to store
	 * @return          compressed byte array
	 */
	public static byte[] toCompactBinary( List<Object> objects )
	{

		return gzip( serializeToBytes( objects ) );
	}

	/**
	 * This methods unzips the bytes and deserializes the list
	 *
	 * @param bytes compressed byte array
	 * @return the restored list
	 */
	public static List<Object> fromCompactBinary( byte[] bytes )
	{
		return deserializeList( gunzip( bytes ) );
	}

	private static byte[] gzip( byte[] bytes )
	{
		try ( ByteArrayOutputStream baos = new ByteArrayOutputStream() )
		{
			// The inner try closes the gzip stream, which writes its trailer, before
			// baos.toByteArray reads the result.
			try ( GZIPOutputStream gzip = new GZIPOutputStream( baos, true) )
			{
				gzip.write( bytes );
				gzip.flush();
				baos.flush();
			}
			return baos.toByteArray();
		}
		catch ( Exception e )
		{
			logger.error( "Failed to zip", e );
			// Callers of toCompactBinary receive this null unchanged.
			return null;
		}
	}

	private static byte[] gunzip( byte[] bytes )
	{
		try ( ByteArrayInputStream bais = new ByteArrayInputStream( bytes ); GZIPInputStream gz = new GZIPInputStream( bais ))
		{
			return gz.readAllBytes();
		}
		catch ( Exception e )
		{
			logger.error( "Failed to unzip", e );
			// An unreadable input becomes an empty array, which deserializeList then passes
			// through its fallbacks.
			return "".getBytes();
		}
	}

	private static byte[] serializeToBytes( List<Object> objects )
	{
		// If writeObject fails, the list's toString bytes in the platform charset are stored
		// instead, so later reads get text rather than objects.
		try ( ByteArrayOutputStream baos = new ByteArrayOutputStream(); ObjectOutputStream deto = new ObjectOutputStream( baos ))
		{
			deto.writeObject( objects );
			return baos.toByteArray();
		}
		catch ( Exception exc )
		{
			logger.debug( "Writing toString for audit log data instead of objects", exc );
			return objects.toString().getBytes();
		}
	}

	private static List<Object> deserializeList( byte[] bytes )
	{
		try ( ByteArrayInputStream bais = new ByteArrayInputStream( bytes ); ObjectInputStream in = new ObjectInputStream( bais))
		{
			return (List<Object>) in.readObject();
		}
		catch ( Exception exc )
		{
			return decodeXmlOrString( bytes, exc );
		}
	}

	/**
	 * Second reader, for data written as java.beans XML. If that also fails, the raw bytes become
	 * a one-element list holding a String decoded in the platform charset, matching the toString
	 * fallback in serializeToBytes.
	 */
	private static List<Object> decodeXmlOrString( byte[] bytes, Exception exc )
	{
		try ( ByteArrayInputStream bais = new ByteArrayInputStream( bytes ); XMLDecoder decoder = new XMLDecoder( bais ))
		{
			return (List<Object>) decoder.readObject();
		}
		catch ( Exception anotherE )
		{
			logger.debug( "Reading toString based log", anotherE, exc );
			List<Object> someList = new ArrayList<Object>( 1 );
			someList.add( new String( bytes ) );
			return someList;
		}
	}
}
