package org.dmfs.xml.parser;

import java.io.IOException;

import org.dmfs.android.xml.AndroidParseContext;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.ObjectBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Pulls objects from an {@link XmlPullParser}. Elements are looked up in the context given to {@link #useContext(XmlContext)}, then in
 * {@link Encoding#DEFAULT}. Unknown elements are skipped.
 */
public class XmlObjectPull
{
	private final XmlPullParser mParser;
	private final AndroidParseContext mResolver;
	private XmlContext mContext = Encoding.DEFAULT;


	public XmlObjectPull(XmlPullParser parser)
	{
		this(parser, null);
	}


	/**
	 * @param resolver
	 *            An {@link AndroidParseContext} that resolves resource references in attribute values, for parsers of XML resources.
	 */
	public XmlObjectPull(XmlPullParser parser, AndroidParseContext resolver)
	{
		mParser = parser;
		mResolver = resolver;
	}


	/**
	 * Sets the {@link XmlContext} to look up elements in.
	 */
	public void useContext(XmlContext context)
	{
		mContext = context;
	}


	/**
	 * Reads the next element.
	 * 
	 * @param encoding
	 *            The expected {@link Encoding} or <code>null</code> to take any element known in the context.
	 * @param reuse
	 *            An object to fill or <code>null</code>.
	 * @param context
	 *            The {@link ParserContext}.
	 * @return The value of the element.
	 * @throws ParserException
	 *             If the document has no element or another one than expected or the element has invalid content.
	 */
	public <T> T pull(Encoding<T> encoding, T reuse, ParserContext context) throws ParserException, XmlPullParserException, IOException
	{
		int event = mParser.getEventType();
		while (event != XmlPullParser.START_TAG)
		{
			if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new ParserException("no element found");
			}
			event = mParser.next();
		}
		QualifiedName name = currentName();
		if (encoding == null)
		{
			@SuppressWarnings("unchecked")
			Encoding<T> known = (Encoding<T>) find(name);
			if (known == null)
			{
				throw new ParserException("unknown element " + name);
			}
			encoding = known;
		}
		else if (encoding.name != name)
		{
			throw new ParserException("expected " + encoding + " but found " + name);
		}
		return read(encoding, reuse, context);
	}


	private Encoding<?> find(QualifiedName name)
	{
		Encoding<?> result = mContext.get(name);
		return result == null ? Encoding.DEFAULT.get(name) : result;
	}


	private QualifiedName currentName()
	{
		return QualifiedName.get(mParser.getNamespace(), mParser.getName());
	}


	private <T> T read(Encoding<T> encoding, T reuse, ParserContext context) throws ParserException, XmlPullParserException, IOException
	{
		ObjectBuilder<T> builder = encoding.builder;
		if (builder == null)
		{
			throw new ParserException("can't read " + encoding);
		}
		context.enter();
		T value = builder.get(encoding, reuse, context);
		for (int i = 0, count = mParser.getAttributeCount(); i < count; ++i)
		{
			String text = mParser.getAttributeValue(i);
			value = builder.updateAttribute(encoding, value, QualifiedName.get(mParser.getAttributeNamespace(i), mParser.getAttributeName(i)),
				mResolver == null ? text : mResolver.resolve(text), context);
		}

		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		int event;
		while ((event = mParser.next()) != XmlPullParser.END_TAG)
		{
			if (event == XmlPullParser.TEXT)
			{
				text.append(mParser.getText());
			}
			else if (event == XmlPullParser.START_TAG)
			{
				hasChildren = true;
				value = readChild(encoding, value, find(currentName()), context);
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new ParserException("unexpected end of document in " + encoding);
			}
		}
		if (!hasChildren || text.toString().trim().length() > 0)
		{
			value = builder.update(encoding, value, text.toString(), context);
		}
		value = builder.finish(encoding, value, context);
		context.leave();
		return value;
	}


	private <T, V> T readChild(Encoding<T> encoding, T value, Encoding<V> child, ParserContext context) throws ParserException, XmlPullParserException,
		IOException
	{
		if (child == null || child.builder == null)
		{
			skip();
			return value;
		}
		V childValue = read(child, context.takeRecycled(child), context);
		return encoding.builder.updateChild(encoding, value, child, childValue, context);
	}


	private void skip() throws XmlPullParserException, IOException
	{
		int depth = 1;
		while (depth > 0)
		{
			int event = mParser.next();
			if (event == XmlPullParser.START_TAG)
			{
				++depth;
			}
			else if (event == XmlPullParser.END_TAG)
			{
				--depth;
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}
}
