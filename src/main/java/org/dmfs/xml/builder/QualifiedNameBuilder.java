package org.dmfs.xml.builder;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;


/**
 * The {@link QualifiedName} of an element itself, for elements that stand only for their name. Writes an empty element.
 */
public final class QualifiedNameBuilder extends AbstractObjectBuilder<QualifiedName>
{
	public final static QualifiedNameBuilder INSTANCE = new QualifiedNameBuilder();


	@Override
	public QualifiedName get(Encoding<QualifiedName> encoding, QualifiedName reuse, ParserContext context)
	{
		return encoding.name;
	}
}
