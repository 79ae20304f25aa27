package org.dmfs.mimedir.vcard;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;


/**
 * An {@link EntityType} given by a table of TYPE values per type index. Types that no TYPE value describes are told apart by a label of the form
 * "_$!&lt;Name&gt;!$_" (as in an X-ABLABEL property). Index 0 is the custom type, whose name is kept in a label of its own.
 */
class TypeTable implements EntityType
{
	private final String[][] mTypes;
	private final String[] mLabels;
	private final int mDefault;
	private final Set<String> mIgnored;


	/**
	 * @param types
	 *            The TYPE values for each type index, <code>null</code> where a type has only a label.
	 * @param labels
	 *            The label name of each type index.
	 * @param defaultType
	 *            The type index of a property without type.
	 * @param ignored
	 *            TYPE values that don't tell the type (like "PREF").
	 */
	TypeTable(String[][] types, String[] labels, int defaultType, String... ignored)
	{
		mTypes = types;
		mLabels = labels;
		mDefault = defaultType;
		mIgnored = new HashSet<String>(Arrays.asList(ignored));
	}


	@Override
	public boolean isTypeValue(String value)
	{
		String v = value.toUpperCase(Locale.ENGLISH);
		if (mIgnored.contains(v))
		{
			return true;
		}
		for (String[] values : mTypes)
		{
			if (values != null && Arrays.asList(values).contains(v))
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public String getTypeName(int index)
	{
		String[] values = index > 0 && index < mTypes.length && mTypes[index] != null ? mTypes[index] : mTypes[mDefault];
		StringBuilder result = new StringBuilder();
		for (String value : values)
		{
			result.append(result.length() > 0 ? "," : "").append(value);
		}
		return result.toString();
	}


	@Override
	public Integer getTypeIndex(Collection<String> values)
	{
		Set<String> types = known(values);
		if (types.isEmpty())
		{
			return unknown(values).isEmpty() ? mDefault : 0;
		}
		// the type with the most values that are all given wins
		int best = 0;
		int bestCount = 0;
		for (int i = 1; i < mTypes.length; ++i)
		{
			if (mTypes[i] != null && mTypes[i].length > bestCount && types.containsAll(Arrays.asList(mTypes[i])))
			{
				best = i;
				bestCount = mTypes[i].length;
			}
		}
		return best;
	}


	/**
	 * Return the upper case TYPE values that tell the type.
	 */
	private Set<String> known(Collection<String> values)
	{
		Set<String> result = new HashSet<String>();
		if (values != null)
		{
			for (String value : values)
			{
				String v = value.toUpperCase(Locale.ENGLISH);
				if (isTypeValue(v) && !mIgnored.contains(v))
				{
					result.add(v);
				}
			}
		}
		return result;
	}


	/**
	 * Return the TYPE values that are not known to this table, in their original case.
	 */
	Set<String> unknown(Collection<String> values)
	{
		Set<String> result = new HashSet<String>();
		if (values != null)
		{
			for (String value : values)
			{
				if (value.length() > 0 && !isTypeValue(value))
				{
					result.add(value);
				}
			}
		}
		return result;
	}


	/**
	 * Return the type index of a label, 0 for a custom label.
	 */
	int typeFromLabel(String label)
	{
		String name = customTypeFromLabel(label);
		for (int i = 1; i < mLabels.length; ++i)
		{
			if (mLabels[i] != null && mLabels[i].equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return 0;
	}


	/**
	 * Return the name in a label, without the "_$!&lt;" and "&gt;!$_" around it.
	 */
	String customTypeFromLabel(String label)
	{
		if (label != null && label.startsWith("_$!<") && label.endsWith(">!$_"))
		{
			return label.substring(4, label.length() - 4);
		}
		return label;
	}


	/**
	 * Return the label a type needs, <code>null</code> if its TYPE values tell it.
	 */
	String toLabel(int type, String custom)
	{
		if (type == 0)
		{
			return custom == null || custom.length() == 0 ? null : custom;
		}
		return type < mTypes.length && mTypes[type] == null ? "_$!<" + mLabels[type] + ">!$_" : null;
	}


	/**
	 * Return the first TYPE value not known to this table (without an "X-" prefix), <code>null</code> if there is none.
	 */
	String customTypeFromTypes(Set<String> values)
	{
		for (String value : unknown(values))
		{
			return value.regionMatches(true, 0, "X-", 0, 2) ? value.substring(2) : value;
		}
		return null;
	}


	/**
	 * Return the type index of a custom type name, the default type if the name is none of the known ones.
	 */
	int typeFromCustomType(String custom)
	{
		int type = typeFromLabel(custom);
		return type == 0 ? mDefault : type;
	}
}
