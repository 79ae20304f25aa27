package org.dmfs.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.log.Log2;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.exceptions.InvalidStateException;

/**
 * This implements the synchronization procedure.
 */
public class Synchronator implements ConflictResolver
{
	/**
	 * Nested synchronizations settle every conflict with action 1, which keeps the source side.
	 */
	private final static ConflictVisitor defaultVisitor = new ActionDispatcher(1);
	private SyncEndpoint mSource;
	private SyncEndpoint mDestination;
	/**
	 * Holds only pairs whose entities have a non-empty key. A later entity from the same endpoint
	 * with the same key replaces the earlier one.
	 */
	private Map<String, SyncPair> mPairsByKey = new HashMap<String, SyncPair>();
	/**
	 * Holds pairs with status 2 on either side. run handles them after the updates, through
	 * applyDeletes.
	 */
	private List<SyncPair> mNew = new ArrayList<SyncPair>();
	private List<SyncPair> mUpdates = new ArrayList<SyncPair>();
	/**
	 * Holds pairs that only need a removal or reinsertion. run walks it once and then sets it to
	 * null.
	 */
	private List<SyncPair> mReady = new ArrayList<SyncPair>();
	/**
	 * Each conflict id is mConflicts.size() at insertion, so ids run 0, 1, 2, ... in queue order.
	 * These are the ids the visitor passes back.
	 */
	private Map<Integer, SyncPair> mConflicts = new HashMap<Integer, SyncPair>();
	private boolean mAborted = false;
	/**
	 * While true, entities that are endpoints themselves are synchronized by a nested Synchronator
	 * instead of copyFrom.
	 */
	private boolean mRecursive = true;
	/**
	 * oneWay without bothWays ignores new entities and changes from the destination. Nested
	 * synchronizations set both flags.
	 */
	private boolean mOneWay = false;
	private boolean mBothWays = false;
	private final Cancellation mCancellation;
	/**
	 * Number of pairs per applyChanges call and the unit counted against the run limit.
	 * setBatchSize keeps it at least 1.
	 */
	private int mBatchSize = 25;


	public Synchronator(SyncEndpoint source, SyncEndpoint destination, boolean oneWay, boolean bothWays, Cancellation cancellation)
	{
		mSource = source;
		mDestination = destination;
		mOneWay = oneWay;
		mBothWays = bothWays;
		mCancellation = cancellation;
	}


	/**
	 * Take a batch from the list of SyncPairs. The number of returned entities can be configured with
	 * {@link Synchronator#setBatchSize(int)}, the default is 25 entities. However if there are less than this many
	 * entities in the list, the number of entities in the list is returned and the list is emptied.
	 * 
	 * @param list
	 *            the list of SyncPair
	 * @return A list of SyncPairs containing the first <code>n</code> entities from the list.
	 */
	private List<SyncPair> takeBatch(List<SyncPair> list)
	{
		if (list.size() > 0)
		{
			// Copy first, because subList is only a view of list. With 60 pairs and size 25 the
			// calls return 25, 25, then 10. removeAll matches by identity, since SyncPair has no
			// equals.
			ArrayList<SyncPair> result = new ArrayList<SyncPair>(list.subList(0, list.size() > mBatchSize ? mBatchSize : list.size()));
			list.removeAll(result);
			return result;
		}
		else
		{
			return new ArrayList<SyncPair>();
		}
	}


	/**
	 * Send a batch of changes to the specified endpoint.
	 * 
	 * @param b
	 * @param toSource
	 * @throws Exception
	 */
	private void sendBatch(List<SyncEntity> b, boolean toSource) throws Exception
	{
		if (toSource)
		{
			mSource.applyChanges(b);
		}
		else
		{
			mDestination.applyChanges(b);
		}
	}


	/**
	 * Resolve conflicts using a {@link ConflictVisitor}.
	 * 
	 * @param visitor
	 * @throws Exception
	 */
	private void resolveConflicts(ConflictVisitor visitor) throws Exception
	{
		// Copy the ids, because resolveConflict removes entries while the loop runs and iterating
		// keySet directly would fail.
		Set<Integer> conflicts = new HashSet<Integer>(mConflicts.keySet());

		Log2.e("org.dmfs.sync.Synchronator", "conflicts: " + conflicts.size());

		for (Integer key : conflicts)
		{
			SyncPair pair = mConflicts.get(key);
			Log2.e("org.dmfs.sync.Synchronator", "conflicting entities " + key.toString() + ": " + ((pair.source != null ? pair.source : pair.destination).getKey())
				+ "  " + pair.sourceStatus + " " + pair.destinationStatus);
			visitor.visit(key, pair.source, pair.destination, this);
		}
	}


	/**
	 * Determine the source-status of a pair on that the source endpoint doesn't have an entity
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void determineSource(SyncPair pair) throws Exception
	{
		// Called only when the pair has no source entity. The outcome depends on which of features
		// 1 and 2 the source endpoint has; having neither throws.
		SyncEndpoint source = mSource;

		if (source.hasFeature(1) && source.hasFeature(2))
		{
			if (pair.destinationStatus != 5 && pair.destinationStatus != 3)
			{
				if (pair.destinationStatus == 4)
				{
					pair.sourceStatus = 4;
				}
				else
				{
					throw new InvalidStateException("no source reported for " + pair.destination.getKey());
				}
			}
			else
			{
				// A destination status of 5 or 3 becomes status 2, so the pair is queued in mNew.
				pair.destinationStatus = 2;
			}
		}
		else if (source.hasFeature(1) && !source.hasFeature(2))
		{
			if (pair.destinationStatus == 5)
			{
				pair.sourceStatus = 4;
				pair.destinationStatus = 3;
			}
			else
			{
				pair.sourceStatus = 4;
			}
		}
		else if (source.hasFeature(2) && !source.hasFeature(1))
		{
			if (pair.destinationStatus == 5)
			{
				pair.destinationStatus = 3;
				// A failing lookup is swallowed here, leaving destination status 3 and no source
				// entity.
				try
				{
					pair.source = source.findCounterpart(pair.destination);
					if (pair.source != null)
					{
						pair.sourceStatus = pair.source.getSyncState();
					}
					else
					{
						pair.destinationStatus = 2;
						pair.sourceStatus = 4;
					}
				}
				catch (Exception e)
				{
					// we can't find the counterpart on the source
					pair.sourceStatus = 4;
				}
			}
			else
			{
				pair.sourceStatus = 1;
				// Destination feature 64 skips the counterpart lookup, and the source status stays
				// 1.
				if (!mDestination.hasFeature(64))
				{
					pair.source = source.findCounterpart(pair.destination);
					if (pair.source != null)
					{
						return;
					}
					else if (pair.destinationStatus != 4)
					{
						// make it a new entity
						pair.destinationStatus = 2;
					}
				}
			}
		}
		else if (!source.hasFeature(2) && !source.hasFeature(1))
		{
			throw new InvalidStateException("invalid source features: " + source.getDescription());
		}
	}


	/**
	 * Load the entities from the SyncEndpoints and pair them by key. Any entities that are new on either side are sorted out and put into a separate List.
	 * They must be processed first. Note that new entities may end up in the mPairsByKey list. These are entities that have a key but couldn't be paired yet.
	 * 
	 * @throws Exception
	 */
	private void pairEntities() throws Exception
	{
		// map updates by key
		SyncEntity[] sourceEntities = mSource.loadEntities();
		for (SyncEntity e : sourceEntities)
		{
			int status = e.getSyncState();
			SyncPair pair = new SyncPair(e, status, null, 0);
			String key = e.getKey();
			// Keyless entities cannot be paired. Keyless status 4 entities go straight to mReady;
			// other keyless entities, and every status 2 entity, go to mNew.
			if (status == 2 || (TextUtils.isEmpty(key) && status != 4))
			{
				// new will come first
				mNew.add(pair);
			}
			else if (status == 4 && TextUtils.isEmpty(key))
			{
				// deleted entity without a key
				mReady.add(pair);
			}
			else
			{
				mPairsByKey.put(key, pair);
			}
		}

		SyncEntity[] destinationUpdates = mDestination.loadEntities();
		for (SyncEntity e : destinationUpdates)
		{
			String key = e.getKey();
			int status = e.getSyncState();
			if (status == 2 || (TextUtils.isEmpty(key) && status != 4))
			{
				// Without a two-way sync, new or keyless destination entities are dropped.
				if (mOneWay && !mBothWays)
				{
					continue;
				}
				mNew.add(new SyncPair(null, 0, e, 2));
			}
			else if (status == 4 && TextUtils.isEmpty(key))
			{
				if (mOneWay && !mBothWays)
				{
					continue;
				}
				mReady.add(new SyncPair(null, 0, e, 4));
			}
			else
			{
				SyncPair pair = mPairsByKey.get(key);
				if (pair != null)
				{
					// if source hasn't changed and either destination hasn't
					// changed at all or we
					// should not do a two way sync -> ignore this
					if (pair.sourceStatus == 1
						&& (pair.destinationStatus == 1 || (mOneWay && !mBothWays)))
					{
						// An unchanged source with an unchanged destination, or any one-way sync,
						// leaves nothing to do, so the pair is dropped.
						mPairsByKey.remove(key);
						continue;
					}
					pair.destination = e;
					// no two-way sync -> it isn't a conflict
					if (mOneWay && !mBothWays && status != 4)
					{
						status = 1;
					}
					pair.destinationStatus = status;
				}
				else
				{
					// no source entity with this key yet
					mPairsByKey.put(key, new SyncPair(null, 0, e, status));
				}
			}
		}
	}


	/**
	 * Apply some updates. Send the batch to the endpoints and sync each pair.
	 * 
	 * @param batch
	 * @throws Exception
	 */
	private void applyUpdates(List<SyncPair> batch) throws Exception
	{
		// The whole batch goes to applyChanges on both endpoints before any pair is copied.
		sendChanges(batch);

		for (SyncPair spair : batch)
		{
			syncPair(spair);
		}
	}


	/**
	 * Determine the destination status for a pair with no destination counterpart.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void discardPair(SyncPair pair) throws Exception
	{
		// Mirror of determineSource for pairs with no destination entity, keyed on the destination
		// endpoint's features 1 and 2. Having neither throws.
		SyncEndpoint destination = mDestination;

		if (destination.hasFeature(1) && destination.hasFeature(2))
		{
			if (pair.sourceStatus != 5 && pair.sourceStatus != 3)
			{
				if (pair.sourceStatus == 4)
				{
					pair.destinationStatus = 4;
				}
				else
				{
					throw new InvalidStateException("no destination reported for " + pair.source.getKey());
				}
			}
			else
			{
				// try to find the counterpart on the destination
				if (mSource.hasFeature(32))
				{
					// This lookup is gated on the source endpoint's feature 32. Without it, or
					// without a match, source status 2 queues the pair as new.
					pair.destination = destination.findCounterpart(pair.source);
					if (pair.destination != null)
					{
						pair.destinationStatus = pair.destination.getSyncState();
						return;
					}
				}
				pair.sourceStatus = 2;
			}
		}
		else if (destination.hasFeature(1) && !destination.hasFeature(2))
		{
			// Feature 1 alone always records destination status 4; a source status of 5 becomes 3.
			if (pair.sourceStatus == 5)
			{
				pair.sourceStatus = 3;
			}
			pair.destinationStatus = 4;
		}
		else if (destination.hasFeature(2) && !destination.hasFeature(1))
		{
			if (pair.sourceStatus == 5)
			{
				pair.destinationStatus = 4;
				// A failing lookup is swallowed, leaving destination status 4 and no destination
				// entity.
				try
				{
					pair.destination = destination.findCounterpart(pair.source);
					if (pair.destination != null)
					{
						pair.destinationStatus = pair.destination.getSyncState();
					}
					else
					{
						pair.sourceStatus = 2;
						pair.destinationStatus = 4;
					}
				}
				catch (Exception e)
				{
					// we can't find the counterpart on the destination
					pair.sourceStatus = 3;
				}
			}
			else
			{
				// Without a counterpart, source status 2 queues the pair as new, unless the source
				// status is 4.
				pair.destinationStatus = 1;
				pair.destination = destination.findCounterpart(pair.source);
				if (pair.destination != null)
				{
					return;
				}
				else if (pair.sourceStatus == 4)
				{
					// don't create entities that where deleted afterwards
					return;
				}
				pair.sourceStatus = 2;
			}
		}
		else
		{
			throw new InvalidStateException("invalid destination features: " + destination.getDescription());
		}
	}


	/**
	 * Determine the destination status for any pair in mPairsByKey.
	 * 
	 * @throws Exception
	 */
	private void classifyPairs() throws Exception
	{
		// The missing side is filled first so the status checks see both entities.
		// checkSourceStatus takes precedence when both sides report 5.
		for (String key : mPairsByKey.keySet())
		{
			SyncPair pair = mPairsByKey.get(key);
			if (pair.source == null)
			{
				determineSource(pair);
			}
			if (pair.destination == null)
			{
				discardPair(pair);
			}
			if (pair.sourceStatus == 5)
			{
				checkSourceStatus(pair);
			}
			else if (pair.destinationStatus == 5)
			{
				checkDestinationStatus(pair);
			}
			reconcileConflict(pair);
			queuePair(pair);
		}
	}


	private void applyDeletes(List<SyncPair> batch) throws Exception
	{
		sendChanges(batch);
		for (SyncPair pair : batch)
		{
			deleteEntity(pair);
		}
	}


	/**
	 * Determine the status of the source entity of a pair by comparing it with its destination counterpart.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void checkSourceStatus(SyncPair pair) throws Exception
	{
		// Called with source status 5 and resolves it to 1 or 3 from the destination status.
		// Without feature 1, only a feature 16 match gives 1.
		SyncEndpoint source = mSource;
		if (!source.hasFeature(1))
		{
			if (source.hasFeature(16) && pair.source.matches(pair.destination))
			{
				pair.sourceStatus = 1;
			}
			else
			{
				// we have a source update vs destination update/new conflict
				pair.sourceStatus = 3;
			}
			return;
		}

		switch (pair.destinationStatus)
		{
			case 1:
				if (!pair.source.matches(pair.destination))
				{
					pair.sourceStatus = 3;
					return;
				}
				break;
			case 2:
				throw new InvalidStateException("destination reports existing entity as new: " + pair.source.getKey());
			case 3:
			case 4:
				// A destination status of 3 or 4 counts as settled only when the destination's
				// recorded hash for the source key equals the source hash. This also requires
				// source feature 1 and destination feature 2.
				if (!pair.source.supportsMode(1) || !pair.destination.supportsMode(2)
					|| !TextUtils.equals(pair.source.getIdentifier(), pair.destination.getHashFor(pair.source.getKey())))
				{
					pair.sourceStatus = 3;
					return;
				}
				break;
			case 5:
				if (pair.source.matches(pair.destination))
				{
					// both sides have the same state -> no conflict
					pair.sourceStatus = 1;
					pair.destinationStatus = 1;
					return;
				}
				pair.sourceStatus = 3;
				pair.destinationStatus = 3;
				return;
			default:
				throw new Exception("invalid status " + pair.destinationStatus + " for " + pair.destination.getKey());
		}
		// Every case that leaves the switch ends with source status 1.
		pair.sourceStatus = 1;
	}


	private void sendChanges(List<SyncPair> batch) throws Exception
	{
		List<SyncEntity> sendDestination = new ArrayList<SyncEntity>();
		List<SyncEntity> sendSource = new ArrayList<SyncEntity>();

		for (SyncPair spair : batch)
		{
			if (spair.source != null)
			{
				sendSource.add(spair.source);
			}
			if (!mOneWay)
			{
				if (spair.destination != null)
				{
					sendDestination.add(spair.destination);
				}
			}
		}

		sendBatch(sendDestination, false);
		sendBatch(sendSource, true);
	}


	/**
	 * Determine the status of the destination entity of a pair by comparing it with its source counterpart.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void checkDestinationStatus(SyncPair pair) throws Exception
	{
		// Mirror of checkSourceStatus for destination status 5, with the roles of source and
		// destination swapped.
		SyncEndpoint destination = mDestination;
		if (!destination.hasFeature(1))
		{
			if (destination.hasFeature(16) && pair.destination.matches(pair.source))
			{
				pair.destinationStatus = 1;
			}
			else
			{
				// we have a source update vs destination update/new conflict
				pair.destinationStatus = 3;
			}
			return;
		}

		switch (pair.sourceStatus)
		{
			case 1:
				if (!pair.destination.matches(pair.source))
				{
					pair.destinationStatus = 3;
					return;
				}
				break;
			case 2:
				throw new InvalidStateException("source reports existing entity as new: " + pair.destination.getKey());
			case 3:
			case 4:
				if (!pair.destination.supportsMode(1) || !pair.source.supportsMode(2)
					|| !TextUtils.equals(pair.destination.getIdentifier(), pair.source.getHashFor(pair.destination.getKey())))
				{
					pair.destinationStatus = 3;
					return;
				}
				break;
			case 5:
				if (!pair.destination.matches(pair.source))
				{
					pair.sourceStatus = 3;
					pair.destinationStatus = 3;
					return;
				}
				// both sides have the same state -> no conflict
				pair.sourceStatus = 1;
				break;
			default:
				throw new Exception("invalid status " + pair.sourceStatus + " for " + pair.source.getKey());
		}
		pair.destinationStatus = 1;
	}


	/**
	 * Reconcile updates from one side with updates from the other, if the entities can be compared and turn out to have the same state.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void reconcileConflict(SyncPair pair) throws Exception
	{
		// reconcile if a feature can compare entities from source and
		// destination that have conflict states
		if ((mSource.hasFeature(16) && pair.sourceStatus == 3)
			|| (mDestination.hasFeature(16) && pair.destinationStatus == 3))
		{
			// When both sides are 3 and the source has feature 16, only the source side is
			// cleared, and only when the destination lacks 16 and a matching hash exists.
			// Otherwise a matching source hash clears the destination side.
			if (pair.sourceStatus == 3 && pair.destinationStatus == 3)
			{
				if (mSource.hasFeature(16))
				{
					if (!mDestination.hasFeature(16)
						&& pair.destination.supportsMode(2) && pair.source.supportsMode(1)
						&& TextUtils.equals(pair.destination.getHashFor(pair.source.getKey()), pair.source.getIdentifier()))
					{
						pair.sourceStatus = 1;
					}
					return;
				}
				else
				{
					if (pair.source.supportsMode(2) && pair.destination.supportsMode(1)
						&& TextUtils.equals(pair.source.getHashFor(pair.destination.getKey()), pair.destination.getIdentifier()))
					{
						pair.destinationStatus = 1;
					}
					else
					{
						return;
					}
				}
			}
			else
			{
				// With only one side at 3, a feature 16 match clears both sides. A matching hash
				// against a status 4 counterpart clears only the status 3 side.
				if (pair.sourceStatus == 3 && pair.destinationStatus != 3)
				{
					if (!mSource.hasFeature(16))
					{
						return;
					}
					else if (pair.destinationStatus != 4 && pair.source.matches(pair.destination))
					{
						pair.sourceStatus = 1;
					}
					else if (pair.destination != null && pair.destinationStatus == 4
						&& pair.source.supportsMode(1) && pair.destination.supportsMode(2)
						&& TextUtils.equals(pair.destination.getHashFor(pair.source.getKey()), pair.source.getIdentifier()))
					{
						pair.sourceStatus = 1;
						return;
					}
					else
					{
						return;
					}
				}
				else
				{
					if (!mDestination.hasFeature(16))
					{
						return;
					}
					else if (pair.sourceStatus != 4 && pair.destination.matches(pair.source))
					{
						pair.sourceStatus = 1;
					}
					else if (pair.source == null || pair.sourceStatus != 4 || !pair.destination.supportsMode(1)
						|| !pair.source.supportsMode(2) || !TextUtils.equals(pair.source.getHashFor(pair.destination.getKey()), pair.destination.getIdentifier()))
					{
						return;
					}
				}
			}
			// Every path that reaches this point clears the destination side.
			pair.destinationStatus = 1;
		}
	}


	/**
	 * Put a pair in the appropriate list based on its status.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void queuePair(SyncPair pair) throws Exception
	{
		if (pair.sourceStatus == 2 || pair.destinationStatus == 2)
		{
			// deal with new entities first
			mNew.add(pair);
		}
		else
		{
			// Fill the still empty side for the later copy or removal; the lookup may return null.
			if (pair.source == null)
			{
				pair.source = mSource.findCounterpart(pair.destination);
			}
			else if (pair.destination == null)
			{
				pair.destination = mDestination.findCounterpart(pair.source);
			}
			// Conflicts are queued only in two-way mode. A one-way sync settles them in favour of
			// the source side instead.
			if (pair.sourceStatus == 3 && pair.destinationStatus == 3)
			{
				if (!mOneWay)
				{
					mConflicts.put(mConflicts.size(), pair);
				}
				else
				{
					pair.destinationStatus = 1;
					mUpdates.add(pair);
				}
			}
			else if (pair.sourceStatus == 3 && pair.destinationStatus == 4)
			{
				if (!mOneWay)
				{
					mConflicts.put(mConflicts.size(), pair);
				}
				else
				{
					mReady.add(pair);
				}
			}
			else if (pair.sourceStatus == 3 && pair.destinationStatus == 1)
			{
				mUpdates.add(pair);
			}
			else if (pair.sourceStatus == 4 && pair.destinationStatus == 3)
			{
				if (!mOneWay)
				{
					mConflicts.put(mConflicts.size(), pair);
				}
				else
				{
					pair.destinationStatus = 1;
					mReady.add(pair);
				}
			}
			else if ((pair.sourceStatus == 4 && pair.destinationStatus == 4)
				|| (pair.sourceStatus == 4 && pair.destinationStatus == 1))
			{
				mReady.add(pair);
			}
			else if (pair.sourceStatus == 1 && pair.destinationStatus == 3)
			{
				mUpdates.add(pair);
			}
			else if (pair.sourceStatus == 1 && pair.destinationStatus == 4)
			{
				mReady.add(pair);
			}
			else if (pair.sourceStatus == 1 && pair.destinationStatus == 1)
			{
				// still unchanged
				return;
			}
			else
			{
				// Any other combination, including a leftover 5 or 0, is rejected.
				throw new InvalidStateException("invalid status combination " + pair.source + ": " + pair.sourceStatus + "   " + pair.destination
					+ ": " + pair.destinationStatus);
			}

		}
	}


	/**
	 * Sync one pair. Copy the changed entity to its counterpart.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void syncPair(SyncPair pair) throws Exception
	{
		// Source status 3, or oneWay with bothWays, copies the source onto the destination.
		// Otherwise the destination is copied onto the source, which a plain one-way sync skips.
		SyncEntity source = null, destination = null;
		if (pair.sourceStatus == 3 || (mOneWay && mBothWays))
		{
			source = pair.source;
			destination = pair.destination;
		}
		else
		{
			if (mOneWay)
			{
				return;
			}
			source = pair.destination;
			destination = pair.source;
		}

		// entities that are endpoints themselves are synced recursively, others are copied
		if (SyncEndpoint.class.isInstance(source) && SyncEndpoint.class.isInstance(destination) && mRecursive)
		{
			// The nested run takes the winning side as its source, runs one-way with bothWays,
			// shares the cancellation and has no limit. Only SyncException is swallowed.
			Synchronator nested = new Synchronator((SyncEndpoint) source, (SyncEndpoint) destination, true, true, mCancellation);
			try
			{
				nested.run(defaultVisitor, -1);
				nested.sync();
			}
			catch (SyncException e)
			{
				// a failed nested sync is skipped
			}
		}
		else
		{
			destination.copyFrom(source);
		}
	}


	/**
	 * Source status 4 or a two-way sync removes both sides; either entity may be null, as with a
	 * keyless status 4 destination entity. A one-way sync with bothWays or source status 3
	 * replaces the destination entity with the source entity; otherwise nothing happens.
	 */
	private void discardPairEntity(SyncPair spair) throws Exception
	{
		if (spair.sourceStatus == 4 || !mOneWay)
		{
			mSource.removeEntity(spair.source);
			mDestination.removeEntity(spair.destination);
		}
		else
		{
			if (mOneWay && (mBothWays || spair.sourceStatus == 3))
			{
				// reinsert the entity to the destination
				mDestination.removeEntity(spair.destination);
				if (spair.source != null)
				{
					mDestination.insertEntity(spair.source);
				}
			}
		}
	}


	/**
	 * Insert the entity of a pair into the other endpoint.
	 * 
	 * @param spair
	 * @throws Exception
	 */
	private void deleteEntity(SyncPair spair) throws Exception
	{
		// Copies the existing side to the other endpoint. markSynced runs only after the insert
		// succeeds, and a SyncException skips just this entity.
		if (spair.source != null)
		{
			try
			{
				mDestination.insertEntity(spair.source);
				spair.source.markSynced();
			}
			catch (SyncException e)
			{
				// the entity is skipped
			}
		}
		else
		{
			// A one-way sync never inserts into the source. With bothWays the destination entity
			// is removed; otherwise it is left alone.
			if (mOneWay)
			{
				if (mBothWays)
				{
					mDestination.removeEntity(spair.destination);
				}
			}
			else
			{
				try
				{
					mSource.insertEntity(spair.destination);
					spair.destination.markSynced();
				}
				catch (SyncException e)
				{
					// the entity is skipped
				}
			}
		}
	}


	/**
	 * Synchronize the states of the endpoints. Does nothing if the synchronization has been aborted.
	 * 
	 * @throws Exception
	 */
	public void sync() throws Exception
	{
		// Set by conflict action 4.
		if (mAborted)
		{
			return;
		}

		try
		{
			// prepareSync runs both before and after the state exchange, and its result is
			// ignored.
			mSource.prepareSync(mCancellation);
			mDestination.prepareSync(mCancellation);

			// The exchange needs feature 4 on the endpoint whose state is stored and feature 8 on
			// the endpoint storing it.
			if (mSource.hasFeature(4) && mDestination.hasFeature(8))
			{
				// store the state of the source in the destination
				mDestination.storeState(mSource.getDescription(), mSource.getIdentifier());
			}

			if (mSource.hasFeature(8) && mDestination.hasFeature(4))
			{
				// store the state of the destination in the source
				mSource.storeState(mDestination.getDescription(), mDestination.getIdentifier());
			}

			mSource.prepareSync(mCancellation);
			mDestination.prepareSync(mCancellation);
		}
		catch (IOException e)
		{
			// Only IOException is reported and swallowed; other exceptions reach the caller.
			e.printStackTrace();
		}
	}


	public void setBatchSize(int size)
	{
		// Values below 1 are ignored and the previous size is kept.
		if (size >= 1)
		{
			mBatchSize = size;
		}
	}


	@Override
	public void resolveConflict(int id, int action) throws Exception
	{
		// For actions 1 and 2, id must still be a key in mConflicts.
		SyncPair conflict = mConflicts.get(id);
		// Action 1 keeps the source side and 2 keeps the destination side. Action 3 leaves both
		// entities and only drops the conflict; 4 aborts and keeps it; any other value changes
		// nothing.
		switch (action)
		{
			case 1:
				if (conflict.sourceStatus == 3 && conflict.destinationStatus == 3)
				{
					conflict.destinationStatus = 1;
					syncPair(conflict);
				}
				else if (conflict.sourceStatus == 3 && conflict.destinationStatus == 4)
				{
					mDestination.removeEntity(conflict.destination);
					// Source status 2 makes deleteEntity insert the source entity into the
					// destination and mark it synced.
					deleteEntity(new SyncPair(conflict.source, 2, null, 0));
				}
				else if (conflict.sourceStatus == 4 && conflict.destinationStatus == 3)
				{
					conflict.destinationStatus = 1;
					// Source status 4 makes discardPairEntity remove both entities.
					discardPairEntity(conflict);
				}
				break;
			case 2:
				if (conflict.sourceStatus == 3 && conflict.destinationStatus == 3)
				{
					conflict.sourceStatus = 1;
					syncPair(conflict);
				}
				else if (conflict.sourceStatus == 3 && conflict.destinationStatus == 4)
				{
					conflict.sourceStatus = 1;
					// Conflicts exist only in two-way mode, so discardPairEntity removes both
					// entities.
					discardPairEntity(conflict);
				}
				else if (conflict.sourceStatus == 4 && conflict.destinationStatus == 3)
				{
					mSource.removeEntity(conflict.source);
					deleteEntity(new SyncPair(null, 0, conflict.destination, 2));
				}
				break;
			case 3:
				break;
			case 4:
				// stop here
				mAborted = true;
				return;
			default:
				return;
		}
		Log2.e("org.dmfs.sync.Synchronator", "remove conflict " + id);
		mConflicts.remove(id);
	}

	/**
	 * Execute the synchronization procedure. The entities of both endpoints are paired by key and sorted, then updated and new entities are processed in
	 * batches. Remaining conflicts are passed to the given {@link ConflictVisitor}.
	 * 
	 * @param visitor
	 *            The {@link ConflictVisitor} that handles conflicts.
	 * @param simultaneousMaximum
	 *            The maximum number of entities to process, a value &lt;= 0 means no limit.
	 * @return <code>true</code> if all updated and new entities have been processed, <code>false</code> otherwise.
	 * @throws Exception
	 */
	public boolean run(ConflictVisitor visitor, int simultaneousMaximum) throws Exception
	{
		Log2.e("org.dmfs.sync.Synchronator", "pairing entities");
		// Pairing and classification fill the queues. Then ready pairs, updates, new pairs and
		// finally conflicts are handled, in that order.
		pairEntities();
		int processed = 0;

		Log2.e("org.dmfs.sync.Synchronator", "sorting " + mPairsByKey.size() + " pairs");
		classifyPairs();

		Log2.i("org.dmfs.sync.Synchronator", "r/u/n: " + mReady.size() + "/" + mUpdates.size() + "/" + mNew.size());
		for (SyncPair spair : mReady)
		{
			discardPairEntity(spair);
		}
		mReady.clear();
		mReady = null;

		// processed grows by the batch size, not by the pairs handled. A limit of 30 with batch
		// size 25 allows two batches, up to 50 pairs.
		while (mUpdates.size() > 0 && (simultaneousMaximum <= 0 || (simultaneousMaximum > processed)))
		{
			applyUpdates(takeBatch(mUpdates));
			processed += mBatchSize;
		}
		// Returning here leaves the new pairs and the conflicts unhandled in this call.
		if (mUpdates.size() > 0)
		{
			// limit reached before all updates have been processed
			return false;
		}
		while (mNew.size() > 0 && (simultaneousMaximum <= 0 || (simultaneousMaximum > processed)))
		{
			applyDeletes(takeBatch(mNew));
			processed += mBatchSize;
		}
		// The result ignores conflicts; it only tells whether mNew was emptied.
		boolean complete = mNew.size() == 0;

		resolveConflicts(visitor);

		return complete;
	}

	private class SyncPair
	{
		/**
		 * A side created without an entity starts with status 0.
		 */
		SyncEntity source, destination;
		int sourceStatus, destinationStatus;


		public SyncPair(SyncEntity source, int sourceStatus, SyncEntity destination, int destinationStatus)
		{
			this.source = source;
			this.destination = destination;
			this.sourceStatus = sourceStatus;
			this.destinationStatus = destinationStatus;
		}
	}

}
