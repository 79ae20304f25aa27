package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field for retention.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Retain
{
	/**
	 * The key to use to store the field value, empty by default.
	 * 
	 * @return a String that represents the key to use when doing puts/gets
	 */
	String name() default "";
}
