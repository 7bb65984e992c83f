/*
 * Spring JPA data-access object for gadgets, their per-environment applications, user preferences
 * and version access records. Reads go through named queries run by JpaDaoHelper, and writes go
 * through the inherited JpaTemplate. Single-result lookups turn an empty result into null, and
 * lookups of gadgets and gadget applications throw IllegalStateException on more than one match.
 * Every method except touchAppSyncTimestamp works on the template alone, and the class keeps no
 * state of its own.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.jpa.support.JpaDaoSupport;

public class GadgetDAO extends JpaDaoSupport {

    public static final String BEAN_ID = "gadgetDAO";

    /**
     * The name is the query's only parameter, so for example two rows named "clock" give the
     * message "Found 2 gadgets with name 'clock'".
     */
    public Gadget getGadget(String name) {
        List<Gadget> gadgets = JpaDaoHelper.executeQuery(getJpaTemplate(), "Gadget.getByName", name);
        if (gadgets.isEmpty()) {
            return null;
        } else if (gadgets.size() == 1) {
            return gadgets.get(0);
        } else {
            throw new IllegalStateException("Found " + gadgets.size() + " gadgets with name '" + name + "'");
        }
    }

    public List<Gadget> getAllGadgets() {
        List<Gadget> gadgets = JpaDaoHelper.executeQuery(getJpaTemplate(), "Gadget.getAll");
        return gadgets;
    }

    /**
     * Uses persist rather than the saveOrUpdate helper used by the other store overloads, so the
     * gadget is handed to the persistence context as a new entity.
     */
    public void store(Gadget gadget) {
        getJpaTemplate().persist(gadget);
    }

    public void delete(Gadget gadget) {
        getJpaTemplate().remove(gadget);
    }

    /**
     * Deletes only the {@link GadgetApplication} object from the data store.
     */
    public void deleteGadgetApplication(GadgetApplication gadgetApp) {
        getJpaTemplate().remove(gadgetApp);
    }

    public GadgetApplication getGadgetApplication(String gadgetName, Environment env, String version) {
        List<GadgetApplication> apps;
        // The version narrows the query only when the environment supports multiple versions;
        // otherwise it is ignored here and left out of the error message below.
        if (env.isSupportMultipleVersion()) {
            apps = JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetApplication.getByNameEnvVersion",
                    gadgetName, env, version);
        } else {
            apps = JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetApplication.getByNameAndEnv",
                    gadgetName, env);
        }

        if (apps.isEmpty()) {
            return null;
        } else if (apps.size() == 1) {
            return apps.get(0);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Found ").append(apps.size()).append(" gadget applications with name=").append(gadgetName)
                    .append(", env=").append(env.getId());
            if (env.isSupportMultipleVersion()) {
                sb.append(", version=");
                sb.append(version);
            }

            throw new IllegalStateException(sb.toString());
        }
    }

    public List<GadgetApplication> getGadgetApplications(String gadgetName) {
        return JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetApplication.getByName", gadgetName);
    }

    public List<GadgetApplication> getAllApplications() {
        return JpaDaoHelper.executeQuery(getJpaTemplate(), "GadgetApplication.getAll");
    }

    public void store(GadgetApplication gadgetApp) {
        JpaDaoHelper.saveOrUpdate(getJpaTemplate(), gadgetApp);
    }

    public GadgetApplication getGadgetApplicationById(Long gadgetAppId) {
        return getJpaTemplate().find(GadgetApplication.class, gadgetAppId);
    }

    public void store(UserPref userPref) {
        JpaDaoHelper.saveOrUpdate(getJpaTemplate(), userPref);
    }
    
    /**
     * The map is keyed by preference name and presized to the row count, and an empty result gives
     * an empty map; if two rows share a name, the later one in query order replaces the earlier.
     */
    public Map<String, UserPref> getUserPrefs(String gadgetAppId, String userId) {
    	List<UserPref> query = JpaDaoHelper.executeQuery(getJpaTemplate(), UserPref.QUERY_GET_BY_GADGET_APP_AND_USER_ID,
    			gadgetAppId, userId);
    	Map<String, UserPref> userprefMap = new HashMap<String, UserPref>(query.size());
    	for (UserPref temp : query) {
			userprefMap.put(temp.getName(), temp);
		}
        return userprefMap;
    }

    public void deleteUserPref(UserPref userPref) {
        getJpaTemplate().remove(userPref);
    }
    
    /**
     * Matches on the gadget's unique name, not the entity; a null or empty result gives null, and
     * with several matches the first is returned instead of an exception being thrown as in
     * getGadget.
     */
    public AppVersionAccessData findAppVersionAccessData(Gadget gadget, Environment env, String version) {
    	List<AppVersionAccessData> list = JpaDaoHelper.executeQuery(getJpaTemplate(),
    			"AppVersionAccessData.getByNameEnvVersion", gadget.getUniqueName(), env, version);
        if (list != null && list.size() > 0) {
        	return list.get(0);
        }
        return null;
    }
    
    public void store(AppVersionAccessData appVerAccessData) {
        JpaDaoHelper.saveOrUpdate(getJpaTemplate(), appVerAccessData);
    }
    
    /**
     * Does not use the JPA store: it asks the widget service for the deployable key of this name,
     * environment and version, then has the cluster synchronization DAO update that key's sync
     * timestamp.
     */
    public void touchAppSyncTimestamp(String gadgetName, Environment env, String version) {
    	String deployableName = GadgetUtils.getWidgetService().getDeployableKey(gadgetName, env, version);
        ClusterSynchronizationDAO.get().updateAppSyncTimestamp(deployableName);
    }

    public void delete(AppVersionAccessData appVerAccessData) {
        getJpaTemplate().remove(appVerAccessData);
    }
}
