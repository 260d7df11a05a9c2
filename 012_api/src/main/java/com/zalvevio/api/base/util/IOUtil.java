package com.zalvevio.api.base.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;

public final class IOUtil
{
    private IOUtil()
    {
    }

    public static <T> T readObject(File file)
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            final XMLDecoder decoder = new XMLDecoder(in);
            @SuppressWarnings("unchecked")
            final T object = (T)decoder.readObject();
            decoder.close();
            return object;
        }
        catch (RuntimeException | IOException e)
        {
            throw new RuntimeException("Failed to read " + file.getAbsolutePath(), e);
        }
        finally
        {
            silentClose(in);
        }
    }

    /**
     * Encodes an object so it can be restored later with {@link #readObject}.
     *
     * @param object The object to be encoded.
     * @return <code>true</code> upon success, <code>false</code> otherwise.
     */
    public static boolean saveObject(Object object, File file)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            final XMLEncoder encoder = new XMLEncoder(out);
            encoder.writeObject(object);
            encoder.close();
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
        finally
        {
            silentClose(out);
        }
        return true;
    }

    public static void streamObject(Object object, OutputStream outputStream)
    {
        final XMLEncoder encoder = new XMLEncoder(outputStream);
        encoder.writeObject(object);
        encoder.close();
    }

    /**
     * A close() that does not throw any exceptions.
     *
     * @param stream The stream to close, may be <code>null</code>.
     */
    public static void silentClose(Closeable stream)
    {
        try
        {
            close(stream);
        }
        catch (IOException e)
        {// NOSONAR
            // empty block by purpose...
        }
    }

    /**
     * A close() that also works for <code>null</code> param, but may still throw an {@link IOException}.
     *
     * @param stream The stream to close, may be <code>null</code>.
     */
    public static void close(Closeable stream) throws IOException
    {
        if (stream != null)
        {
            stream.close();
        }
    }

    public static Properties readProperties(InputStream inputStream)
    {
        final Properties properties = new Properties();

        try
        {
            properties.load(inputStream);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return properties;
    }

    public static Properties readProperties(File propertiesFile) throws IOException
    {
        final Properties properties = new Properties();
        FileInputStream inStream = null;

        try
        {
            inStream = new FileInputStream(propertiesFile);
            properties.load(inStream);
        }
        finally
        {
            silentClose(inStream);
        }

        return properties;
    }

    public static ImageIcon getIcon(String resource)
    {
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        final URL url = cl.getResource(resource);

        return url != null ? new ImageIcon(url) : null;
    }

}
