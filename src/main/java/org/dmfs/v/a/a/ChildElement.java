package org.dmfs.v.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


/**
 * Marks a field that takes the value of the child element of the given local name (see {@link org.dmfs.android.xml.builder.ReflectionObjectBuilder}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ChildElement
{
	/**
	 * The local name of the child element.
	 */
	String b();
}
