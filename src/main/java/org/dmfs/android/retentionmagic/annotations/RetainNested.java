package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose whole object is retained.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RetainNested
{
	/**
	 * The optional key name, empty by default.
	 */
	String name() default "";

	/**
	 * Whether to retain the objects that are contained in the field itself, false by default.
	 */
	boolean nested() default false;

	/**
	 * The prefix for the field's key, empty by default.
	 */
	String prefix() default "";

	/**
	 * The separator to insert between nested prefixes, "." by default.
	 */
	String separator() default ".";

}
