/*
 * Drives a Synchronator between two in-memory Source endpoints and checks two-way sync, conflicts
 * under both dispatcher actions, the one-way mode, batching with a limit, and refusal of a source
 * lacking a version feature. Each Source holds Events by key and records the size of every batch
 * it is asked to apply. Each Event is itself an endpoint of VersionedText values, which the nested
 * syncs reach through findCounterpart and insertEntity. Tests fill both sides with add, run the
 * synchronator and read results back with value.
 */
package org.dmfs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.calendarsync.VersionedText;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.exceptions.InvalidStateException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Synchronator between a remote endpoint (features 1|16: versions, entities in state 5) and a local one (features 1|2|64: states 1-4, stores the remote
 * version). Each event is an endpoint of {@link VersionedText} values, so changed pairs go through a nested sync as in the three syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronatorTest
{
	private final Source remote = new Source(0x11);
	private final Source local = new Source(0x43);
	/**
	 * One instance goes to every synchronator, so tests can check by identity that it reaches the
	 * endpoints and the nested syncs.
	 */
	private final Cancellation cancellation = new Cancellation();


	@Test
	public void testTwoWay() throws Exception
	{
		remote.add("new-remote", 5, "r1", "a");
		remote.add("changed-remote", 5, "r2", "b");
		local.add("changed-remote", 1, "r1", "a");
		remote.add("changed-local", 5, "r1", "a");
		local.add("changed-local", 3, "r1", "c");
		remote.add("deleted-local", 5, "r1", "a");
		local.add("deleted-local", 4, "r1", "a");
		local.add("deleted-remote", 1, "r1", "a");
		local.add("new-local", 2, null, "d");
		remote.add("same", 5, "r1", "a");
		local.add("same", 1, "r1", "a");

		Synchronator synchronator = new Synchronator(remote, local, false, false, cancellation);
		// With limit -1, run is expected to return true here, unlike the limited run in
		// testBatchSizeAndLimit.
		assertTrue(synchronator.run(new ActionDispatcher(1), -1));
		synchronator.sync();

		assertEquals("a", local.value("new-remote"));
		assertEquals("b", local.value("changed-remote"));
		assertEquals("c", remote.value("changed-local"));
		assertNull(remote.events.get("deleted-local"));
		assertNull(local.events.get("deleted-local"));
		assertNull(local.events.get("deleted-remote"));
		assertEquals("d", remote.value("new-local"));
		assertTrue(local.events.get("new-local").synced);
		// the nested syncs and the endpoints share the one cancellation
		assertSame(cancellation, local.events.get("changed-remote").cancellation);
		assertSame(cancellation, remote.cancellation);
		assertSame(cancellation, local.cancellation);
	}


	@Test
	public void testConflictSettledEachWay() throws Exception
	{
		// Action 1 is expected to let the remote side win a conflict and action 2 the local side;
		// fresh sources on each pass keep the first pass's results out of the second.
		for (int action = 1; action <= 2; ++action)
		{
			Source remote = new Source(0x11), local = new Source(0x43);
			remote.add("x", 5, "r2", "server");
			local.add("x", 3, "r1", "phone");
			remote.add("y", 5, "r2", "server");
			local.add("y", 4, "r1", "phone");
			Synchronator synchronator = new Synchronator(remote, local, false, false, cancellation);
			synchronator.run(new ActionDispatcher(action), -1);
			String winner = action == 1 ? "server" : "phone";
			assertEquals(winner, remote.value("x"));
			assertEquals(winner, local.value("x"));
			// a change against a deletion: the change comes back, or the deletion wins
			assertEquals(action == 1 ? "server" : null, local.value("y"));
			assertEquals(action == 1 ? "server" : null, remote.value("y"));
		}
	}


	@Test
	public void testOneWayKeepsTheSourceSide() throws Exception
	{
		remote.add("changed-local", 5, "r1", "a");
		local.add("changed-local", 3, "r1", "c");
		remote.add("changed-remote", 5, "r2", "b");
		local.add("changed-remote", 3, "r1", "c");
		local.add("new-local", 2, null, "d");

		// With the third constructor argument true, the remote side still prevails under action 2:
		// local edits are overwritten and the local-only event is not sent.
		Synchronator synchronator = new Synchronator(remote, local, true, false, cancellation);
		assertTrue(synchronator.run(new ActionDispatcher(2), -1));

		assertEquals("a", local.value("changed-local"));
		assertEquals("b", local.value("changed-remote"));
		assertEquals("a", remote.value("changed-local"));
		assertNull(remote.events.get("new-local"));
	}


	@Test
	public void testBatchSizeAndLimit() throws Exception
	{
		for (int i = 0; i < 5; ++i)
		{
			remote.add("e" + i, 5, "r2", "b");
			local.add("e" + i, 1, "r1", "a");
		}
		Synchronator synchronator = new Synchronator(remote, local, false, false, cancellation);
		synchronator.setBatchSize(2);
		// With batch size 2 and limit 3, the test expects run to return false, two full batches of
		// two, and four of the five events updated.
		assertFalse(synchronator.run(new ActionDispatcher(1), 3));
		assertEquals(Arrays.asList(2, 2), local.batches);
		int updated = 0;
		for (int i = 0; i < 5; ++i)
		{
			updated += "b".equals(local.value("e" + i)) ? 1 : 0;
		}
		assertEquals(4, updated);
	}


	@Test(expected = InvalidStateException.class)
	public void testSourceWithoutVersionFeaturesIsInvalid() throws Exception
	{
		local.add("x", 1, "r1", "a");
		// Features 0x10 lack bit 1, so hasFeature(1) is false for this source and run is expected
		// to throw.
		new Synchronator(new Source(0x10), local, false, false, cancellation).run(new ActionDispatcher(1), -1);
	}


	/**
	 * An endpoint of {@link Event}s.
	 */
	private static class Source implements SyncEndpoint
	{
		final int features;
		/**
		 * LinkedHashMap keeps loadEntities in insertion order; put with an existing key replaces
		 * the event and keeps its position.
		 */
		final Map<String, Event> events = new LinkedHashMap<String, Event>();
		/**
		 * Sizes of the lists passed to applyChanges, in call order; applyChanges records only
		 * these and changes no event.
		 */
		final List<Integer> batches = new ArrayList<Integer>();
		Cancellation cancellation;


		Source(int features)
		{
			this.features = features;
		}


		void add(String key, int state, String version, String value)
		{
			Event e = new Event(key, state, version);
			e.values.add(new VersionedText("title", value));
			events.put(key, e);
		}


		String value(String key)
		{
			Event e = events.get(key);
			// Null when the key is absent; otherwise the text of the first value, which is the
			// title set by add.
			return e == null ? null : ((VersionedText) e.values.get(0)).getValue();
		}


		public String getIdentifier()
		{
			return null;
		}


		public String getDescription()
		{
			return "source " + features;
		}


		public SyncEntity[] loadEntities()
		{
			return events.values().toArray(new SyncEntity[0]);
		}


		public void storeState(String syncIdentifier, String id)
		{
		}


		public boolean prepareSync(Cancellation cancellation)
		{
			this.cancellation = cancellation;
			return false;
		}


		public SyncEntity insertEntity(SyncEntity entity) throws Exception
		{
			// The new event takes the counterpart's key, its identifier as version, and state 6.
			// Its values are then copied from the given entity, which must be an endpoint because
			// copyFrom casts it.
			Event e = new Event(entity.getKey(), 6, entity.getIdentifier());
			e.copyFrom(entity);
			events.put(e.key, e);
			return e;
		}


		public void applyChanges(List<SyncEntity> entities)
		{
			batches.add(entities.size());
		}


		public SyncEntity findCounterpart(SyncEntity entity) throws Exception
		{
			// Counterparts are paired by key alone, never by version.
			return events.get(entity.getKey());
		}


		public boolean hasFeature(int feature)
		{
			// True only when every bit of the requested feature is set: with 0x11, hasFeature(1)
			// and hasFeature(16) hold, but hasFeature(3) does not.
			return (feature & features) == feature;
		}


		public void removeEntity(SyncEntity entity)
		{
			// Removes the first entry holding this object; Event keeps Object.equals, so the match
			// is by identity.
			events.values().remove(entity);
		}
	}


	/**
	 * An event: an entity with a version, and an endpoint of its values (endpoint features 1 and 4, as calendarsync.EventEntity).
	 */
	private static class Event implements SyncEntity, SyncEndpoint
	{
		final String key;
		final int state;
		String version;
		final List<SyncEntity> values = new ArrayList<SyncEntity>();
		boolean synced;
		Cancellation cancellation;


		Event(String key, int state, String version)
		{
			this.key = key;
			this.state = state;
			this.version = version;
		}


		public String getIdentifier()
		{
			return version;
		}


		public String getHashFor(String key)
		{
			// The key is ignored: every hash of an event is its version.
			return version;
		}


		public boolean supportsMode(int mode)
		{
			// Accepts only modes built from bits 1 and 2: 0 through 3 pass, and 4 does not.
			return (mode & 3) == mode;
		}


		public void copyFrom(SyncEntity entity) throws Exception
		{
			// Clearing first makes the copy replace the values instead of appending to them.
			values.clear();
			for (SyncEntity value : ((SyncEndpoint) entity).loadEntities())
			{
				insertEntity(value);
			}
		}


		public boolean matches(SyncEntity entity)
		{
			// Matches only an entity in state 1 whose identifier equals this version;
			// TextUtils.equals treats two nulls as equal.
			return entity.getSyncState() == 1 && TextUtils.equals(version, entity.getIdentifier());
		}


		public String getKey()
		{
			return key;
		}


		public boolean matchesIdentifier(SyncEntity entity) throws Exception
		{
			return TextUtils.equals(key, entity.getKey());
		}


		public int getSyncState()
		{
			return state;
		}


		public boolean markSynced()
		{
			return synced = true;
		}


		public String getDescription()
		{
			return key;
		}


		public SyncEntity[] loadEntities()
		{
			return values.toArray(new SyncEntity[0]);
		}


		public void storeState(String syncIdentifier, String id)
		{
		}


		public boolean prepareSync(Cancellation cancellation)
		{
			this.cancellation = cancellation;
			return false;
		}


		public SyncEntity insertEntity(SyncEntity entity) throws Exception
		{
			// Adds a new VersionedText built from the entity and returns it instead of the
			// argument.
			VersionedText copy = new VersionedText(entity);
			values.add(copy);
			return copy;
		}


		public void applyChanges(List<SyncEntity> entities)
		{
		}


		public SyncEntity findCounterpart(SyncEntity entity) throws Exception
		{
			// Linear search through matchesIdentifier, so by key; the first match wins, and null
			// means none.
			for (SyncEntity value : values)
			{
				if (value.matchesIdentifier(entity))
				{
					return value;
				}
			}
			return null;
		}


		public boolean hasFeature(int feature)
		{
			// Same bit test as Source.hasFeature, against the fixed mask 5, that is bits 1 and 4.
			return (feature & 5) == feature;
		}


		public void removeEntity(SyncEntity entity)
		{
			values.remove(entity);
		}
	}
}
