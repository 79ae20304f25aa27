package org.dmfs.mimedir.vcard;

/**
 * Describes a vCard property: the class that wraps it, its name, its TYPE values and how often it may occur.
 */
class EntityInfo
{
	final Class<? extends VCardEntity> entityClass;
	final String name;
	final EntityType type;


	EntityInfo(Class<? extends VCardEntity> entityClass, String name)
	{
		this(entityClass, name, (EntityType) null);
	}


	EntityInfo(Class<? extends VCardEntity> entityClass, String name, EntityType type)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.type = type;
	}


	/**
	 * Describes a property that occurs at least min and at most max times. The limits are not checked while reading, {@link VCard#addMissingProperties()}
	 * adds the required ones before writing.
	 */
	EntityInfo(Class<? extends VCardEntity> entityClass, String name, int min, int max)
	{
		this(entityClass, name, (EntityType) null);
	}

}
