package org.dmfs.sync;

import java.io.IOException;
import java.util.List;

import org.dmfs.sync.entities.SyncEntity;

/**
 * This is the interface a synchronization endpoint needs to implement.
 */
public interface SyncEndpoint
{

	/**
	 * @return The identifier for this SyncEndpoint.
	 */
	public String getIdentifier();


	/**
	 * @return A description of this SyncEndpoint.
	 */
	public String getDescription();


	/**
	 * Load the entities for this SyncEndpoint.
	 * 
	 * @return The entities.
	 * @throws Exception
	 */
	public SyncEntity[] loadEntities() throws Exception;


	/**
	 * Store the synchronization state of another SyncEndpoint in this SyncEndpoint.
	 * 
	 * @param syncIdentifier
	 *            The description of the other SyncEndpoint.
	 * @param id
	 *            The identifier of the other SyncEndpoint.
	 * @throws IOException
	 */
	public void storeState(String syncIdentifier, String id) throws IOException;


	/**
	 * Prepare the SyncEndpoint for synchronization.
	 * 
	 * @throws Exception
	 */
	public boolean prepareSync(Cancellation cancellation) throws Exception;

	
	/**
	 * Insert an entity into the SyncEndpoint.
	 *      
	 * @param entity
	 * @throws Exception
	 */
	public SyncEntity insertEntity(SyncEntity entity) throws Exception;

	/**
	 * Apply changes to the SyncEndpoint.
	 * 
	 * @param entities
	 * @throws Exception
	 */
	public void applyChanges(List<SyncEntity> entities) throws Exception;


	/**
	 * Find the entity of this SyncEndpoint that corresponds to the given entity.
	 * 
	 * @param entity
	 * @return The counterpart or <code>null</code> if there is none.
	 */
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception;


	/**
	 * Check whether SyncEndpoint supports a certain feature.
	 * 
	 * @param feature The feature to check.
	 * @return <code>true</code> if the SyncEndpoint has the given feature, <code>false</code> otherwise.
	 */
	public boolean hasFeature(int feature);

	/**
	 * Removes an entity from the SyncEndpoint.
	 * @param deselect
	 * @throws Exception
	 */
	public void removeEntity(SyncEntity deselect) throws Exception;

}
