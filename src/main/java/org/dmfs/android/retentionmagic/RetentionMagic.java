package org.dmfs.android.retentionmagic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.android.retentionmagic.annotations.RetainNested;
import org.dmfs.android.retentionmagic.annotations.RetainPersistable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;


/**
 * Fills the retained fields of an object ({@link Retain}, {@link RetainNested} and {@link RetainPersistable}) from a {@link Bundle} and stores them in one.
 */
public final class RetentionMagic
{
	private RetentionMagic()
	{
	}


	/**
	 * Sets each retained field of the given object whose key the given {@link Bundle} holds.
	 * 
	 * @param target
	 *            The object whose fields to set.
	 * @param source
	 *            The {@link Bundle} to read, may be <code>null</code>.
	 */
	public static void restore(Object target, Bundle source)
	{
		if (source == null)
		{
			return;
		}
		for (Field field : retainedFields(target.getClass()))
		{
			String key = key(field);
			if (source.containsKey(key))
			{
				set(target, field, source.get(key));
			}
		}
	}


	/**
	 * Stores each retained field of the given object in the given {@link Bundle}.
	 * 
	 * @param target
	 *            The object whose fields to store.
	 * @param dest
	 *            The {@link Bundle} to write.
	 */
	@SuppressWarnings("unchecked")
	public static void persist(Object target, Bundle dest)
	{
		for (Field field : retainedFields(target.getClass()))
		{
			String key = key(field);
			Object value = get(target, field);
			if (value == null)
			{
				dest.remove(key);
			}
			else if (value instanceof Integer)
			{
				dest.putInt(key, (Integer) value);
			}
			else if (value instanceof Long)
			{
				dest.putLong(key, (Long) value);
			}
			else if (value instanceof Boolean)
			{
				dest.putBoolean(key, (Boolean) value);
			}
			else if (value instanceof Float)
			{
				dest.putFloat(key, (Float) value);
			}
			else if (value instanceof Double)
			{
				dest.putDouble(key, (Double) value);
			}
			else if (value instanceof String)
			{
				dest.putString(key, (String) value);
			}
			else if (value instanceof CharSequence)
			{
				dest.putCharSequence(key, (CharSequence) value);
			}
			else if (value instanceof Parcelable)
			{
				dest.putParcelable(key, (Parcelable) value);
			}
			else if (value instanceof Parcelable[])
			{
				dest.putParcelableArray(key, (Parcelable[]) value);
			}
			else if (value instanceof ArrayList && !((ArrayList<?>) value).isEmpty() && ((ArrayList<?>) value).get(0) instanceof Parcelable)
			{
				dest.putParcelableArrayList(key, (ArrayList<Parcelable>) value);
			}
			else if (value instanceof Serializable)
			{
				// String[], int[], long[], boolean[] and other arrays are Serializable and come back through Bundle.get as they are
				dest.putSerializable(key, (Serializable) value);
			}
			else
			{
				throw new IllegalArgumentException("Can not retain field " + field.getName() + " of type " + field.getType());
			}
		}
	}


	/**
	 * Sets the permanent fields ({@link RetainPersistable#b()}) of the given object from the given {@link SharedPreferences}.
	 */
	static void restorePermanent(Object target, SharedPreferences prefs)
	{
		for (Field field : retainedFields(target.getClass()))
		{
			RetainPersistable annotation = field.getAnnotation(RetainPersistable.class);
			if (annotation != null && annotation.b() && prefs.contains(key(field)))
			{
				Object value = prefs.getAll().get(key(field));
				if (value instanceof String && !field.getType().isAssignableFrom(String.class))
				{
					// values of other types are stored as text, convert them back where possible
					value = fromString(field.getType(), (String) value);
					if (value == null)
					{
						continue;
					}
				}
				set(target, field, value);
			}
		}
	}


	/**
	 * Stores the permanent fields ({@link RetainPersistable#b()}) of the given object in the given {@link SharedPreferences}.
	 */
	static void persistPermanent(Object target, SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		for (Field field : retainedFields(target.getClass()))
		{
			RetainPersistable annotation = field.getAnnotation(RetainPersistable.class);
			if (annotation == null || !annotation.b())
			{
				continue;
			}
			String key = key(field);
			Object value = get(target, field);
			if (value instanceof Integer)
			{
				editor.putInt(key, (Integer) value);
			}
			else if (value instanceof Long)
			{
				editor.putLong(key, (Long) value);
			}
			else if (value instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean) value);
			}
			else if (value instanceof Float)
			{
				editor.putFloat(key, (Float) value);
			}
			else if (value == null)
			{
				editor.remove(key);
			}
			else
			{
				editor.putString(key, value.toString());
			}
		}
		editor.apply();
	}


	private static ArrayList<Field> retainedFields(Class<?> clazz)
	{
		ArrayList<Field> result = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(field.getModifiers())
					&& (field.isAnnotationPresent(Retain.class) || field.isAnnotationPresent(RetainNested.class) || field.isAnnotationPresent(RetainPersistable.class)))
				{
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}


	private static Object fromString(Class<?> type, String value)
	{
		if (type == double.class || type == Double.class)
		{
			return Double.valueOf(value);
		}
		if (type == short.class || type == Short.class)
		{
			return Short.valueOf(value);
		}
		return null;
	}


	private static String key(Field field)
	{
		String name = "";
		if (field.isAnnotationPresent(Retain.class))
		{
			name = field.getAnnotation(Retain.class).name();
		}
		else if (field.isAnnotationPresent(RetainNested.class))
		{
			RetainNested nested = field.getAnnotation(RetainNested.class);
			name = nested.prefix() + nested.name();
		}
		else if (field.isAnnotationPresent(RetainPersistable.class))
		{
			name = field.getAnnotation(RetainPersistable.class).d();
		}
		return name.length() == 0 ? field.getName() : name;
	}


	private static Object get(Object target, Field field)
	{
		try
		{
			return field.get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("Can not read field " + field.getName(), e);
		}
	}


	private static void set(Object target, Field field, Object value)
	{
		if (value == null && field.getType().isPrimitive())
		{
			return;
		}
		try
		{
			field.set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("Can not set field " + field.getName(), e);
		}
	}
}
