package org.dmfs.sync.entities;

/**
 * An entity that {@link org.dmfs.sync.Synchronator} pairs, compares and copies between two {@link org.dmfs.sync.SyncEndpoint}s.
 * <p>
 * Decided names (one interface per role; entities and value kinds of every sync use these):
 * <table>
 * <tr><th>role</th><th>name</th></tr>
 * <tr><td>version (etag, stored sync version)</td><td>{@link #getIdentifier()} (same method as SyncEndpoint.getIdentifier in entities that are endpoints)</td></tr>
 * <tr><td>version of the counterpart stored for a key</td><td>{@link #getHashFor(String)}</td></tr>
 * <tr><td>entity features (1 has a version, 2 stores the counterpart's version)</td><td>{@link #supportsMode(int)} (not SyncEndpoint.hasFeature)</td></tr>
 * <tr><td>copy from the counterpart</td><td>{@link #copyFrom(SyncEntity)}</td></tr>
 * <tr><td>same content</td><td>{@link #matches(SyncEntity)}</td></tr>
 * <tr><td>pairing key</td><td>{@link #getKey()}</td></tr>
 * <tr><td>same identity (key and type)</td><td>{@link #matchesIdentifier(SyncEntity)}</td></tr>
 * <tr><td>status (1 unchanged, 2 new, 3 modified, 4 deleted, 5 unknown, 6 copied)</td><td>{@link #getSyncState()} (SyncAttendee keeps Integer getStatus())</td></tr>
 * <tr><td>hook after a successful insert</td><td>{@link #markSynced()}</td></tr>
 * <tr><td>calendar value kinds, in org.dmfs.sync.entities.calendar</td><td>SyncBoolValue, SyncTimeValue, SyncTimeListValue, SyncTextValue, SyncIntValue,
 * AlarmEntity, AttendeeEntity, ChildEntity (event instance), SyncTask (task instance), TaskEntity (container of instances)</td></tr>
 * <tr><td>contact value kinds, in org.dmfs.sync.entities.contacts</td><td>SyncEmail, SyncPhone, SyncIM, SyncOrganization, SyncRole, SyncTitle, SyncNote,
 * SyncNickname, DisplayNameSource, SyncStructuredName, SyncPhoneticFirstName/MiddleName/LastName, SyncPhoto, SyncUrl, SyncRelatedName, SyncPostal,
 * SyncBirthday, SyncAnniversary, SyncGroup (a contact's group), SyncMember (a group's member), SyncDisplayName (a group's title), ContactSource
 * (container: contact or group)</td></tr>
 * <tr><td>engine types, in org.dmfs.sync</td><td>ActionDispatcher (not SyncMode), Cancellation (not SyncCondition), Synchronator.run/sync (not
 * synchronize/commit), SyncException (also for icalendar and sync.exceptions)</td></tr>
 * </table>
 */
public interface SyncEntity
{
	/**
	 * @return The version of this entity, only meaningful if {@link #supportsMode(int)} answers mode 1.
	 */
	public String getIdentifier();


	/**
	 * @param key
	 *            The key of a counterpart.
	 * @return The version of the counterpart with the given key stored with this entity, only meaningful if {@link #supportsMode(int)} answers mode 2.
	 */
	public String getHashFor(String key);


	/**
	 * @param mode
	 *            The entity feature to check.
	 * @return <code>true</code> if this entity has the given feature.
	 */
	public boolean supportsMode(int mode);


	/**
	 * Copy the state of the given counterpart into this entity.
	 */
	public void copyFrom(SyncEntity entity) throws Exception;


	/**
	 * @return <code>true</code> if the given entity has the same content as this one.
	 */
	public boolean matches(SyncEntity entity) throws Exception;


	/**
	 * @return The key that pairs this entity with its counterpart.
	 */
	public String getKey() throws Exception;


	/**
	 * @return <code>true</code> if the given entity has the same key and a compatible type.
	 */
	public boolean matchesIdentifier(SyncEntity entity) throws Exception;


	/**
	 * @return The sync state of this entity.
	 */
	public int getSyncState();


	/**
	 * Called after this entity has been inserted into the other endpoint.
	 */
	public boolean markSynced();
}
