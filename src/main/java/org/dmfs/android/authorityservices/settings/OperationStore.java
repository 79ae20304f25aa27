/*
 * Keeps pending operations as a map from Encoding keys to values and converts it to and from XML
 * bytes, optionally gzip-compressed. read replaces the whole map with what it parses under the
 * pendingOperations element. write serializes the current map under that same element, so its
 * output can be passed back to read.
 */
package org.dmfs.android.authorityservices.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A store for pending operations.
 */
public class OperationStore
{

    /**
     * Shared by all instances and handed to every pull as the parser context.
     */
    private static final ParserContext serializer = new ParserContext();
    private Map<Encoding<?>, Object> operations = new HashMap<Encoding<?>, Object>(10);


    public int size()
    {
        // read assigns whatever the parser returns, so the map is checked for null here.
        return operations == null ? 0 : operations.size();
    }


    public <V> V get(Encoding<V> key)
    {
        // Unchecked cast; it holds as long as each key only stores values of its own type.
        return (V) operations.get(key);
    }


    public <V> V put(Encoding<V> key, V value)
    {
        return (V) operations.put(key, value);
    }


    public OperationStore read(XmlContext reader, byte[] data) throws IOException
    {

        // A null byte array leaves the current operations untouched.
        if (data == null)
        {
            return this;
        }

        InputStream inputStream = new ByteArrayInputStream(data);
        try
        {

            // gzip compressed data will start with 0x1f8b
            if (data.length > 2 && data[0] == 0x1f & data[1] == (byte) 0x8b)
            {
                // This lets read accept both plain and compressed output of write without a flag.
                inputStream = new GZIPInputStream(inputStream);
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            XmlObjectPull valueReader = new XmlObjectPull(parser);
            valueReader.useContext(reader);
            // Replaces the existing map rather than merging into it.
            operations = valueReader.pull(SyncProperties.pendingOperations, null, serializer);
            return this;
        }
        catch (XmlPullParserException | ParserException e)
        {
            // Parser failures are rethrown as IOException with the original as cause.
            throw (IOException) new IOException("can't read operations").initCause(e);
        }
        finally
        {
            // Closing the gzip wrapper also closes the byte stream beneath it.
            inputStream.close();
        }
    }


    public byte[] write(XmlContext context, boolean compressed) throws IOException
    {
        ByteArrayOutputStream resultArray = new ByteArrayOutputStream(10240);
        // The gzip stream wraps the byte buffer, so compressed bytes land in resultArray.
        OutputStream resultStream = compressed ? new GZIPOutputStream(resultArray) : resultArray;
        try
        {
            SerializerContext resultContext = new SerializerContext(context);
            XmlObjectSerializer xmlWriter = new XmlObjectSerializer();

            // make sure the namespaces are in the context
            for (Encoding<?> key : operations.keySet())
            {
                xmlWriter.register(resultContext, key);
            }

            xmlWriter.setOutput(resultContext, resultStream, "UTF-8");
            xmlWriter.serialize(resultContext, SyncProperties.pendingOperations, operations);
            resultStream.flush();
            // Closing is required before toByteArray, because GZIPOutputStream writes its trailer
            // only on close and compressed output would be cut short without it.
            resultStream.close();
        }
        catch (SerializerException e)
        {
            throw (IOException) new IOException("can't persist operations").initCause(e);
        }

        return resultArray.toByteArray();
    }


    @Override
    public boolean equals(Object other)
    {
        if (! (other instanceof OperationStore))
        {
            return false;
        }

        // Two stores are equal when their operation maps hold equal key/value pairs.
        return operations.equals(((OperationStore) other).operations);
    }


    @Override
    public int hashCode()
    {
        return operations == null ? 0 : operations.hashCode();
    }
}
