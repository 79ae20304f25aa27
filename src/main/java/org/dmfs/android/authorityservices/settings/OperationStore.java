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

import org.dmfs.v.a_2;
import org.dmfs.v.b.d;
import org.dmfs.v.b.e;
import org.dmfs.v.c_2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A store for pending operations.
 */
public class OperationStore
{

    private static final e serializer = new e();
    private Map<a_2<?>, Object> operations = new HashMap<a_2<?>, Object>(10);


    public int size()
    {
        // read replaces operations, so size also copes with a null map.
        return operations == null ? 0 : operations.size();
    }


    public <V> V get(a_2<V> key)
    {
        return (V) operations.get(key);
    }


    public <V> V put(a_2<V> key, V value)
    {
        return (V) operations.put(key, value);
    }


    public OperationStore read(c_2 reader, byte[] data) throws IOException
    {

        // Null data leaves the current operations unchanged.
        if (data == null)
        {
            return this;
        }

        try
        {
            InputStream inputStream = new ByteArrayInputStream(data);

            // gzip compressed data will start with 0x1f8b
            if (data.length > 2 && data[0] == 0x1f & data[1] == (byte) 0x8b)
            {
                inputStream = new GZIPInputStream(inputStream);
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            org.dmfs.v.b.c_2 valueReader = new org.dmfs.v.b.c_2(parser);
            valueReader.a(reader);
            // Replaces the whole map rather than merging into it.
            operations = valueReader.a(SyncProperties.pendingOperations, null, serializer);
            return this;
        }
        catch (XmlPullParserException | d e)
        {
            // Parser failures surface as IOException with the original exception as cause.
            throw (IOException) new IOException("can't read operations").initCause(e);
        }
    }


    public byte[] write(c_2 context, boolean compressed) throws IOException
    {
        ByteArrayOutputStream resultArray = new ByteArrayOutputStream(10240);
        OutputStream resultStream = compressed ? new GZIPOutputStream(resultArray) : resultArray;
        try
        {
            org.dmfs.v.c.a_2 resultContext = new org.dmfs.v.c.a_2(context);
            org.dmfs.v.c.c_2 xmlWriter = new org.dmfs.v.c.c_2();

            // make sure the namespaces are in the context
            for (a_2<?> key : operations.keySet())
            {
                xmlWriter.a(resultContext, key);
            }

            xmlWriter.a(resultContext, resultStream, "UTF-8");
            xmlWriter.a(resultContext, SyncProperties.pendingOperations, operations);
            resultStream.flush();
            // Closing writes the gzip trailer; it must happen before toByteArray or compressed
            // output is truncated.
            resultStream.close();
        }
        catch (org.dmfs.v.c.b_2 e)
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

        // Two stores are equal when their operation maps are equal.
        return operations.equals(((OperationStore) other).operations);
    }
}
