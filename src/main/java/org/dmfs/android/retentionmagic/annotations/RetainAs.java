package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field for retention as a given type.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RetainAs
{
	/**
	 * The optional key name, empty by default.
	 */
	String name() default "";

	/**
	 * The type as which the values are retained.
	 * 
	 * @return A class object.
	 */
	Class<?> type();
}
