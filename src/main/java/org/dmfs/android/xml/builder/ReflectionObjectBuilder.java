/*
 * Builds parsed objects by reflection. get() creates a fresh instance each time and ignores reuse.
 * updateAttribute and updateChild then scan the class's own declared fields on every call;
 * inherited fields are not seen. Every field whose annotation matches is set, and an unmatched
 * attribute or child leaves the object unchanged. Reflection and conversion failures come out as
 * ParserException.
 */
package org.dmfs.android.xml.builder;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;

import org.dmfs.v.a.a.ChildElement;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;


/**
 * Creates objects of a class through its public no-arg constructor and fills the fields annotated with {@link Attribute} from the attributes of the
 * element, those of type {@link String}, {@link URI}, boolean or int, and the fields annotated with {@link ChildElement} from the child elements of that name.
 */
public class ReflectionObjectBuilder<T> extends AbstractObjectBuilder<T>
{
	private final Class<T> mClass;


	public ReflectionObjectBuilder(Class<T> clazz)
	{
		mClass = clazz;
	}


	@Override
	public T get(Encoding<T> encoding, T reuse, ParserContext context) throws ParserException
	{
		try
		{
			// This needs a public no-arg constructor; a missing or inaccessible one ends in the
			// ParserException below.
			return mClass.newInstance();
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			throw new ParserException("can't create " + mClass.getName(), e);
		}
	}


	@Override
	public T updateAttribute(Encoding<T> encoding, T value, QualifiedName attribute, String text, ParserContext context) throws ParserException
	{
		for (Field field : mClass.getDeclaredFields())
		{
			Attribute annotation = field.getAnnotation(Attribute.class);
			// Only attribute.name is compared, and every field with that name is set, not just the
			// first.
			if (annotation != null && annotation.name().equals(attribute.name))
			{
				try
				{
					field.setAccessible(true);
					Class<?> type = field.getType();
					if (type == URI.class)
					{
						field.set(value, new URI(text));
					}
					else if (type == boolean.class)
					{
						// parseBoolean yields false for any text other than "true" in any case, so
						// a bad value doesn't fail.
						field.setBoolean(value, Boolean.parseBoolean(text));
					}
					else if (type == int.class)
					{
						// A NumberFormatException is an IllegalArgumentException, so text like
						// "abc" becomes a ParserException.
						field.setInt(value, Integer.parseInt(text));
					}
					else
					{
						// Text goes in unconverted; a field of any other type makes set throw
						// IllegalArgumentException, which is wrapped below.
						field.set(value, text);
					}
				}
				catch (URISyntaxException | IllegalArgumentException | IllegalAccessException e)
				{
					throw new ParserException("invalid value of attribute " + attribute, e);
				}
			}
		}
		return value;
	}


	@Override
	public <V> T updateChild(Encoding<T> encoding, T value, Encoding<V> child, V childValue, ParserContext context) throws ParserException
	{
		for (Field field : mClass.getDeclaredFields())
		{
			ChildElement annotation = field.getAnnotation(ChildElement.class);
			// The field matches when the annotation's b() equals the child's local name;
			// childValue must be assignable to the field's type.
			if (annotation != null && annotation.b().equals(child.name.name))
			{
				try
				{
					field.setAccessible(true);
					field.set(value, childValue);
				}
				catch (IllegalArgumentException | IllegalAccessException e)
				{
					throw new ParserException("invalid value of child " + child, e);
				}
			}
		}
		return value;
	}
}
