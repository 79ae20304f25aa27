package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field for retention (the form {@link org.dmfs.android.retentionmagic.FragmentActivity} subclasses use).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RetainPersistable
{
	/**
	 * Whether the value is kept permanently (in the shared preferences of the activity class), false by default.
	 */
	boolean b() default false;

	/**
	 * The key to use to store the field value, empty by default (the field name is used then).
	 */
	String d() default "";
}
