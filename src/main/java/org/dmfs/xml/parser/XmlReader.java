package org.dmfs.xml.parser;

import java.io.IOException;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Reads the elements of a document one by one, e.g. each response of a long multistatus response.
 */
public class XmlReader extends XmlObjectPull
{
	private final ParserContext mContext;


	/**
	 * @param context
	 *            The {@link ParserContext} of all elements read.
	 */
	public XmlReader(XmlPullParser parser, ParserContext context)
	{
		super(parser);
		mContext = context;
	}


	/**
	 * Moves to the next element of the given {@link Encoding} inside the parent of the {@link ElementParser}, skipping other elements.
	 * 
	 * @return <code>false</code> if the parent element or the document ends first.
	 */
	public boolean hasNextElement(Encoding<?> encoding, ElementParser elementParser) throws XmlPullParserException, ParserException
	{
		try
		{
			int event = mParser.getEventType();
			while (true)
			{
				if (event == XmlPullParser.START_TAG)
				{
					QualifiedName name = currentName();
					if (name == encoding.name)
					{
						return true;
					}
					if (elementParser.mParent == null || name != elementParser.mParent.name)
					{
						skip();
					}
				}
				else if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && elementParser.mParent != null
					&& currentName() == elementParser.mParent.name)
				{
					return false;
				}
				event = mParser.next();
			}
		}
		catch (IOException e)
		{
			throw new ParserException("can't read document", e);
		}
	}


	/**
	 * Reads the next element of the given {@link Encoding} inside the parent of the {@link ElementParser}.
	 * 
	 * @return The value or <code>null</code> if there is no such element.
	 */
	public <T> T readElement(Encoding<T> encoding, T reuse, ElementParser elementParser) throws XmlPullParserException, ParserException
	{
		if (!hasNextElement(encoding, elementParser))
		{
			return null;
		}
		try
		{
			T result = read(encoding, reuse, mContext);
			mParser.next();
			return result;
		}
		catch (IOException e)
		{
			throw new ParserException("can't read document", e);
		}
	}
}
