package org.dmfs.mimedir.vcard;

import java.util.Collection;


/**
 * Maps the values of the TYPE parameter of a vCard property to the type index of a contact data row and back.
 */
public interface EntityType
{
	/**
	 * Tells whether the given value is a TYPE value of this kind of property, so a bare parameter like "HOME" can be read as "TYPE=HOME".
	 */
	public boolean isTypeValue(String value);


	/**
	 * Return the TYPE value for the given type index. Several values are separated by commas.
	 */
	public String getTypeName(int index);


	/**
	 * Return the type index for the given TYPE values, 0 for a custom type.
	 */
	public Integer getTypeIndex(Collection<String> values);
}
