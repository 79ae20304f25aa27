package org.dmfs.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;


/**
 * Writes a document of {@link XmlElement}s. The element given to {@link #writeElement(XmlElement)} may still take children until {@link #close()} writes the
 * document. Namespaces not declared get a prefix of their own.
 */
public class XmlWriter
{
	private final Writer mOut;
	private final List<String> mNamespaces = new ArrayList<String>(4);
	private XmlElement mRoot;


	public XmlWriter(Writer out)
	{
		mOut = out;
	}


	/**
	 * Declares a namespace on the root element.
	 */
	public void declareNamespace(String namespace)
	{
		mNamespaces.add(namespace);
	}


	/**
	 * Sets the root element of the document.
	 */
	public void writeElement(XmlElement element) throws IOException
	{
		mRoot = element;
	}


	/**
	 * Writes the document and closes the output.
	 */
	public void close() throws IOException
	{
		try
		{
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(mOut);
			serializer.startDocument("UTF-8", null);
			for (int i = 0; i < mNamespaces.size(); ++i)
			{
				serializer.setPrefix("n" + i, mNamespaces.get(i));
			}
			if (mRoot != null)
			{
				mRoot.write(serializer);
			}
			serializer.endDocument();
		}
		catch (XmlPullParserException e)
		{
			throw new IOException("no XmlSerializer", e);
		}
		finally
		{
			mOut.close();
		}
	}
}
