/*
 * Data access for cluster synchronization records through the Spring JPA template supplied by
 * JpaDaoSupport. It handles three entity kinds: singleton host records, and per-deployable
 * synchronization data for applications and for adapters. Lookups by deployable key run named
 * queries and return the first row or null. Callers reach the shared instance through get(), which
 * fetches it from the broker's bean factory. Only updateAppSyncTimestamp and
 * deleteAdapterSynchronizationData open a transaction themselves; the other writes rely on one the
 * caller provides.
 */
package com.ralsalor.core.clustering;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.AdapterSynchronizationData;
import com.ralsalor.gadgets.bean.ApplicationSynchronizationData;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class ClusterSynchronizationDAO extends  JpaDaoSupport {
	public static final String BEAN_ID = "clusterSynchronizationDAO";
	public static ClusterSynchronizationDAO get(){
		// The cast fails if the bean registered under BEAN_ID is of another type.
		return (ClusterSynchronizationDAO)RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}
	

	
	public List<ClusterSingletonDetails> getPersistentSingletons(){
		return JpaDaoHelper.executeQuery(getJpaTemplate(), ClusterSingletonDetails.QUERY_GET_ALL);
	}
	
	
	public void saveSingleton(ClusterSingletonDetails singleton){
		logger.debug("create singleton record " + singleton.getSingletonId());
		getJpaTemplate().persist(singleton);		
	}
	
	
	public void deleteSingleton(String singletonId){
		logger.debug("delete singleton record " + singletonId);
		JpaTemplate template = getJpaTemplate();
		// Loads the entity by primary key first, because JPA remove works on a managed instance
		// rather than on an id.
		Object singleton = template.find(ClusterSingletonDetails.class, singletonId);
		template.remove(singleton);
	}
	
	public ClusterSingletonDetails getSingleton(String singletonid){
		return getJpaTemplate().find(ClusterSingletonDetails.class,singletonid);
	}
		
	// ApplicationSynchronizationData related methods
	public void store(ApplicationSynchronizationData appSynchData) {
		JpaDaoHelper.saveOrUpdate(getJpaTemplate(), appSynchData);
		// Flushing writes the pending insert or update to the database at once instead of at
		// commit. The adapter variant of store below does not flush.
		getJpaTemplate().flush();
	}
	
	public ApplicationSynchronizationData findApplicationSynchronizationData(String deployableKey) {
		List<ApplicationSynchronizationData> res = JpaDaoHelper.executeQuery(
				getJpaTemplate(), "ApplicationSynchronizationData.getByKey", deployableKey);
		// If several rows share the key, only the first is returned. An empty result gives null.
		return (res != null && res.size() > 0) ? res.get(0) : null;
	}
	
	public String findApplicationHashByKey(String deployableKey) {
		List<String> res = JpaDaoHelper.executeQuery(
				getJpaTemplate(), "ApplicationSynchronizationData.getHashByKey", deployableKey);
		return (res != null && res.size() > 0) ? res.get(0) : null;		
	}
	
	public Map<String,String> getAllAppsKeysAndHash(){
		Map<String, String> result = new HashMap<String,String>();
		List<ApplicationSynchronizationData> tmp = JpaDaoHelper.executeQuery(getJpaTemplate(), "ApplicationSynchronizationData.getAll");
		for (ApplicationSynchronizationData applicationSynchronizationData : tmp) {
			// Keys are deployable keys and values are hashes. A repeated key keeps the hash of the
			// last row read, and no rows gives an empty map.
			result.put(applicationSynchronizationData.getAppDeployableKey(), applicationSynchronizationData.getDeployableHash());
		}
		return result;
	}
	
	public Map<String,String> getAllAdaptersKeysAndHash(){
		Map<String, String> result = new HashMap<String,String>();
		List<AdapterSynchronizationData> tmp = JpaDaoHelper.executeQuery(getJpaTemplate(), "AdapterSynchronizationData.getAll");
		for (AdapterSynchronizationData adapterSynchronizationData : tmp) {
			result.put(adapterSynchronizationData.getDeployableKey(), adapterSynchronizationData.getDeployableHash());
		}
		return result;
	}
	
	
	public void deleteApplicationSynchronizationData(final String deployableName) {
		// Reuses the key lookup, so the entity removed is the first row matching the given name.
		ApplicationSynchronizationData data = findApplicationSynchronizationData(deployableName);
		getJpaTemplate().remove(data);				
	}
	
	// AdapterSynchronizationData related methods
	
	public AdapterSynchronizationData findAdapterSynchronizationData(String adapterName) {		
		List<AdapterSynchronizationData> res = JpaDaoHelper.executeQuery(
				getJpaTemplate(), "AdapterSynchronizationData.getByKey", adapterName);
		return (res != null && res.size() > 0) ? res.get(0) : null;
	}
	
	public Collection<AdapterSynchronizationData> getAllAdapterSynchronizationData(){
		Collection<AdapterSynchronizationData> result =JpaDaoHelper.executeQuery(getJpaTemplate(), "AdapterSynchronizationData.getAll");
		return result;
	}
	
	public void store(AdapterSynchronizationData adapterSynchronizationData){
		JpaDaoHelper.saveOrUpdate(getJpaTemplate(), adapterSynchronizationData);		
	}


	public void updateAppSyncTimestamp(final String deployableName){
		// Runs in a transaction with REQUIRED propagation. The timestamp change below is made on
		// the entity returned by the query, with no explicit store call, so it relies on that
		// entity still being managed when the transaction ends.
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED,
				new PrivilegedAction<Object> () {
					public Object run() {
						ApplicationSynchronizationData appSyncData = findApplicationSynchronizationData(deployableName);
						appSyncData.setLastPersistentPropertyChange(System.currentTimeMillis());
						return null;
					}							
				});
	}
	
	public Long findApplicationLastChangeTimestampByKey(String deployableKey) {
		List<Long> res = JpaDaoHelper.executeQuery(
				getJpaTemplate(), "ApplicationSynchronizationData.getTimestampByKey", deployableKey);
		// Returns the first timestamp for the key, or null when the key has no row.
		return (res != null && res.size() > 0) ? res.get(0) : null;
	}

	public void deleteAdapterSynchronizationData(final String adapterName) {
		// The lookup and the remove share one transaction, so the entity passed to remove is the
		// instance the same persistence context just loaded.
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED,
				new PrivilegedAction<Object> () {
					public Object run() {
						AdapterSynchronizationData data = findAdapterSynchronizationData(adapterName);
						getJpaTemplate().remove(data);				
						return null;
					}							
				});
	}	
}
