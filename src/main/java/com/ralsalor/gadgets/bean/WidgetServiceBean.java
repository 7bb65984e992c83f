package com.ralsalor.gadgets.bean;

import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GadgetApplicationStrings;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.core.exceptions.InconsistentStateException;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.GadgetDeployException;
import com.ralsalor.gadgets.GadgetEnvironmentMgr;
import com.ralsalor.gadgets.GadgetInstumentedException;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;
import com.ralsalor.gadgets.deployers.optimization.EnvironmentDeployerFactory;
import com.ralsalor.gadgets.resource.GadgetDeploymentDataResource;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.gadgets.utils.GadgetsMessages;
import com.ralsalor.integration.notification.NotificationDAO;
import com.ralsalor.integration.notification.RegisteredApplication;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.InitializingBean;

public class WidgetServiceBean implements WidgetService, InitializingBean {
	

	private GadgetDAO gadgetDAO  = null;

	private GadgetEnvironmentMgr envMgr  = null;
	
	/**
	 * Keyed by gadget unique name. Single reads go straight to the map, and check-then-load
	 * sequences synchronize on the map so a missing gadget is loaded from the DB once.
	 */
	private final Map<String,Gadget> deployedGadgetsCache = new ConcurrentHashMap<String, Gadget>();
	/**
	 * Holds deployable hashes that failed to deploy on this node. This class only ever adds
	 * entries, so a listed hash is skipped by every later sync until the hash changes or the bean
	 * is recreated.
	 */
	private final Collection<String> deployableHashesFailedToDeploy = new HashSet<String>();

	/**
	 * One lock is shared by every instance. Deploy, undeploy and delete hold the write lock, while
	 * the sync reads DB and filesystem state under the read lock. Fair ordering keeps a waiting
	 * writer from being starved by repeated readers.
	 */
	private final static ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock(/*fair*/true);
	
	private final static Set<Environment> PUSH_ENVS = new HashSet<Environment>(Arrays.asList(new Environment[] {Environment.ANDROID, Environment.IPAD, Environment.IPHONE, Environment.BLACKBERRY, Environment.WINDOWSPHONE8, Environment.ANDROIDNATIVE, Environment.IOSNATIVE}));

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(WidgetServiceBean.class,  RalsalorLogger.MessagesBundles.CORE);
	
	private ClusterSyncApplicationTransaction clusterSyncApplicationTransaction;

	/**
	 * Sets the gadget environment manager.
	 * 
	 * @param gadgetEnvironmentManager
	 *            gadgetEnvironmentManager to set
	 */
	public void setGadgetEnvironmentManager(GadgetEnvironmentMgr gadgetEnvironmentManager) {
		this.envMgr = gadgetEnvironmentManager;
	}

	/**
	 * Sets the gadgetDAO.
	 * 
	 * @param gadgetDAO
	 *            gadgetDAO to set
	 */
	public void setGadgetDAO(GadgetDAO gadgetDAO) {
		this.gadgetDAO = gadgetDAO;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() {
		// Must exist before the sync on the next line, which hands it to the transaction. The sync
		// aligns the filesystem with the DB before the cache is filled.
		this.clusterSyncApplicationTransaction = new ClusterSyncApplicationTransaction();
		syncApplicationsFromDBTransaction();
		populateDployedGadgets();
		this.envMgr.validateWidgetResourcesExist();
	}

	public static ReentrantReadWriteLock getReadwritelock() {
		return READ_WRITE_LOCK;
	}
	
	public Collection<Gadget> getAllGadgets() {
		return deployedGadgetsCache.values();
	}
	
	private void populateDployedGadgets() {
		synchronized (deployedGadgetsCache) {
			List<Gadget> allGadgets = gadgetDAO.getAllGadgets();
			for (Gadget gadget : allGadgets) {
				// Only store valid gadgets
				if (gadget.isValid()) {
					deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
					GadgetApplicationMap gadgetApplications = gadget.getGadgetApplicationMap();
					for (GadgetApplication gadgetApp : gadgetApplications.values()) {
						if (!gadgetApp.isValid()) {
							//this log is just for validation on startup
							logger.warn("populateDployedGadgets", "logger.envIsNotValid",gadgetApp.getUniqueName(),gadgetApp.getInvalidReason());
						}
					}
				}
				else {
					logger.warn("populateDployedGadgets", "logger.appIsNotValid",gadget);
				}
			}
		}
	}


	public Gadget getGadget(String name) {
		// First consult the internal cache
		Gadget gadget = deployedGadgetsCache.get(name);
		if (gadget == null) {
			// If it's not there check the DB to make sure its state is stable.
			synchronized (deployedGadgetsCache) {
				gadget = deployedGadgetsCache.get(name);
				if (gadget == null) {
					// Unlike populateDployedGadgets, this caches the gadget whether or not it is
					// valid.
					gadget = gadgetDAO.getGadget(name);
					if (gadget == null) {
						throw new GadgetInstumentedException("There is no application in the DB with the id '" + name + "'.", /* cause */
								null, GadgetsMessages.GADGET_NOT_FOUND, name);
					}
					deployedGadgetsCache.put(name, gadget);
				}
			}
		}
		return gadget;
	}
	
	@Override
	public GadgetApplication getGadgetApplication(String gadgetName, String environmentId, String version) {
		return getGadget(gadgetName).getGadgetApplicationMap().get(Environment.get(environmentId), version);
	}
	
	public Map<Gadget,List<RegisteredApplication>> getGadgetApplicationsUsingPush() {
		NotificationDAO notificationDAO = (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
		Map<String,RegisteredApplication> registeredApplications = new HashMap<String,RegisteredApplication>();
		for (RegisteredApplication registeredApplication : notificationDAO.getRegisteredApplications()) {
			// One entry per application id and mediator type, and a later registration with the
			// same pair replaces the earlier one. For example, application id "a" registered for
			// two mediator types yields two entries.
			String uId = registeredApplication.getApplicationId()+"_"+registeredApplication.getMediatorType().name();
			registeredApplications.put(uId, registeredApplication);
		}
		Map<Gadget,List<RegisteredApplication>> map = new HashMap<Gadget, List<RegisteredApplication>>();
		for (Gadget application : this.getAllGadgets()){
			ArrayList<RegisteredApplication> regapps = new ArrayList<RegisteredApplication>();
			for (GadgetApplication gadgetApp : application.getGadgetApplicationMap().values()){
				String uniqueName = gadgetApp.getUniqueName();
				// Only environments in PUSH_ENVS are matched, and a gadget with no matching
				// registration is left out of the result.
				if (PUSH_ENVS.contains(gadgetApp.getEnvironment())) {
					for (RegisteredApplication registeredApplication : registeredApplications.values()) {
						if (registeredApplication.getApplicationId().equals(uniqueName)) {
							regapps.add(registeredApplication);
						}
					}
				}
			}
			if (!regapps.isEmpty()) {
				map.put(application, regapps);
			}
		}
		return map;
	}

	public void deleteGadget(final String gadgetName) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				try {
					// undeployApplication below takes this write lock again from the same thread.
					// The lock is reentrant, so this nests rather than blocks, and REQUIRED
					// propagation joins this transaction.
					getReadwritelock().writeLock().lock();
					logger.debug("deleteGadget", "Deleting gadget: " + gadgetName);
					Gadget persistentGadget = gadgetDAO.getGadget(gadgetName);
					if (persistentGadget == null) {
						throw new GadgetInstumentedException("There is no application in the DB with the id '" + gadgetName + "'.", /* cause */
								null, GadgetsMessages.GADGET_NOT_FOUND, gadgetName);
					}
					
					// Delete the gadget folder
					String dirPath = new GadgetDeploymentDataResource(gadgetName).getDirPath();
					try {
						// A failure to delete the folder is only logged; the deployments and DB
						// records are still removed.
						FileUtils.forceDelete(new File(dirPath));
					} catch (IOException e) {
						logger.warn("deleteGadget", "logger.deleteGadgetFailed", dirPath);
					}

					// Delete all the deployments
					for (GadgetApplication app : persistentGadget.getGadgetApplicationMap().values()) {
						undeployApplication(app);
					}
					
					
					deployedGadgetsCache.remove(gadgetName);
					gadgetDAO.delete(persistentGadget);

					logger.infoNoExternalization("deleteGadget","Deleted application '" + gadgetName + "' successfully.");
					
					return null;
				} finally {
					getReadwritelock().writeLock().unlock();
				}
			}
		});
	}

	@Override
	public void deleteGadgets() {
		Collection<Gadget> gadgets = this.getAllGadgets();
		// getAllGadgets returns a live view of a ConcurrentHashMap, so entries removed by
		// deleteGadget during this loop do not make the iteration throw.
		for (Gadget temp : gadgets) {
			//delete each gadget in own transaction
			deleteGadget(temp.getUniqueName());	
		}
	}

	@Override
	public List<GadgetApplication> deployApplication(final File wlappFile , final Status status) {
		try {
			getReadwritelock().writeLock().lock();
			// The write lock is taken before the transaction starts and released after it ends, so
			// no sync in this JVM reads DB or filesystem state mid-deployment.
			return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new DeployApplicationTransaction(wlappFile, status));
		} finally {
			getReadwritelock().writeLock().unlock();
		}
	}

	@Override
	public void undeployApplication(final GadgetApplication gadgetApplication) {
		try {
			getReadwritelock().writeLock().lock();
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new UndeployApplicationTransaction(gadgetApplication));
		} finally {
			getReadwritelock().writeLock().unlock();
		}
	}
	
	private abstract class ApplicationTransaction implements PrivilegedAction<List<GadgetApplication>> {
		
		protected GadgetApplication handleSingleEnvironmentDeployable(File deployTempDir, DeploymentData deploymentData, boolean updateDB) throws InvalidDeployableException, IOException {
			Environment environment = Environment.get(deploymentData.getEnvironment());
			// Expects the gadget row for this application id to exist already; a null gadget fails
			// at init.
			Gadget gadget = gadgetDAO.getGadget(deploymentData.getApplicationId());
			
			// This is needed in case an application was deleted from one node,
			// but is still cached in another node. In this case we have to update
			// it's internal state to indicate that.
			gadget.init(deploymentData);
			deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
			
			GadgetApplication gadgetApplication = gadgetDAO.getGadgetApplication(gadget.getUniqueName(), environment, deploymentData.getVersion());
			EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(environment);
			deployer.deploy(gadgetApplication, deployTempDir, updateDB);

			gadget.updateGadgetApplication(gadgetApplication);
			logger.info("handleSingleEnvironmentDeployable", "logger.deployApp", gadgetApplication);
			return gadgetApplication;
		}

		/**
		 * Synchronized on this transaction object. The cluster sync instance is created once, so
		 * syncs through syncApplicationsFromDBTransaction run one at a time, while each deploy
		 * uses its own instance.
		 */
		public synchronized List<GadgetApplication> syncApplicationsStateFromDB(boolean updateDB) throws IOException, InvalidDeployableException {
			// Both read and write locks are needed here, since here we check the state of the DB & FS.
			// Other threads may be changing these states while we are reading them.
			getReadwritelock().readLock().lock();
			Collection<String> appsToRemove;
			Collection<String> appsToDeploy;
			try {
				List<GadgetApplication> allApplications = gadgetDAO.getAllApplications();
				// check deployed applications to find the applications that were deleted (we will need to undeploy them)
				Collection<String> appsOnFilesystem = getApplicationNamesOnFilesystem();
				appsToRemove = getAppsToRemove(appsOnFilesystem, allApplications);
				// get the applications that were added (need to deploy)
				appsToDeploy = getAppsToDeploy(appsOnFilesystem, allApplications);
			} finally {
				// The read lock must be released before the write lock is taken below, also when
				// the reads above throw. A thread holding the read lock of a
				// ReentrantReadWriteLock cannot acquire the write lock and would block forever.
				getReadwritelock().readLock().unlock();
			}
			
			List<GadgetApplication> ans = new LinkedList<GadgetApplication>();
			if (appsToDeploy.size() > 0 || appsToRemove.size() > 0) {
				try {
					getReadwritelock().writeLock().lock();
					for (String appStr : appsToRemove) {
						GadgetApplication app = null;
						try {
							app = getGadgetApplicationFromString(appStr);
						} catch (GadgetInstumentedException e) {
							// getGadget throws when the gadget is no longer in the DB, so the
							// application cannot be undeployed normally and its folder is deleted
							// directly.
							logger.error("syncApplicationsStateFromDB", "logger.deletedShouldBeUndeployed", appStr);
							logger.debug(e, "syncApplicationsStateFromDB", e.getLocalizedMessage());
							File unusedApp = new File(GadgetUtils.getProps().getGadgetResourcesRoot(), appStr);
							FileUtils.deleteQuietly(unusedApp);
						}
						if (app != null) {
							// Run directly inside the current transaction, since this thread
							// already holds the write lock.
							new UndeployApplicationTransaction(app).run();
							// while removing the app we don't need to change it's state,
							// because if another node was doing it, it has already happened.
							logger.info("syncApplicationsStateFromDB", "logger.removedToSync", appStr);
						}
					}
					
					for (String appStr : appsToDeploy) {
						ByteArrayInputStream input = null;
						File deployTempDir = null;
						ApplicationSynchronizationData syncData = null;
						try {
							// get the deployable from DB
							syncData = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(appStr);
							// Deployables that already failed to deploy on this node are skipped.
							// The deployableHashesFailedToDeploy is marked when an exception happens.
							if (deployableHashesFailedToDeploy.contains(syncData.getDeployableHash())) {
								continue;
							} else {
								// Create temp file
								deployTempDir = FileUtilities.createTemporaryDirectory("tmp_", "", GadgetUtils.getProps().getGadgetResourcesRoot());
								// unzip the deployable from byte array
								input = new ByteArrayInputStream(syncData.getDeployable());
								UnZipper.getInstance().unpack(input, deployTempDir);
								// Deploy the application
								DeploymentData deploymentData = DeploymentData.get(new File(deployTempDir, "meta"));
								GadgetApplication deployedApp = handleSingleEnvironmentDeployable(deployTempDir, deploymentData, updateDB);
								// Add it to the apps we have changes and added/removed
								ans.add(deployedApp);
							}
						} catch (Exception e) {
							logger.errorNoExternalization("syncApplicationsStateFromDB", "Exception in syncApplicationsStateFromDB. Reason: "+e.getLocalizedMessage());
							// The application could not be deployed on this system; remember its hash so it is not retried.
							if (syncData != null) {
								// If the lookup itself failed, syncData is null and nothing is
								// recorded, so the key is tried again on the next sync.
								deployableHashesFailedToDeploy.add(syncData.getDeployableHash());
							}
						}
						finally {
							logger.debug("syncApplicationsStateFromDB", "logger.deploy.sync.cleanup.start");
							IOUtils.closeQuietly(input);
							FileUtils.deleteQuietly(deployTempDir);
							logger.debug("syncApplicationsStateFromDB", "logger.deploy.sync.cleanup.end");
						}
					}
				} finally {
					getReadwritelock().writeLock().unlock();
				}
				
			}
			
			for (GadgetApplication app : ans) {
				if (!app.isValid()) {
					logger.warn("syncApplicationsStateFromDB", "logger.envIsNotValid",app.getUniqueName(),  app.getInvalidReason() );
				}
			}
			
			// we return the apps that were changed on this from what was in the DB
			return ans;
		}
		
		private GadgetApplication getGadgetApplicationFromString(String appStr) {
			GadgetApplicationStrings appStrings = GadgetApplicationStrings.parse(appStr);
			if (appStrings == null) {
				throw new GadgetRuntimeException("Application name " + appStr + " is not a valid GadgetApplication unique id");
			}
			Gadget g = getGadget(appStrings.getGadgetUniqueId());
			return g.getGadgetApplicationMap().get(Environment.get(appStrings.getEnvironment()), appStrings.getVersion());
		}
		
		private Collection<String> getAppsToRemove(Collection<String> appsOnFilesystem, List<GadgetApplication> allApplications) {
			Collection<String> ans = new HashSet<String>(appsOnFilesystem);
			//TODO handle multiple apps with the same uniqueName
			HashSet<String> appsOnDB = new HashSet<String>();
			for (GadgetApplication app : allApplications) {
				String deployableKey = getDeployableKey(app);
				appsOnDB.add(deployableKey);
			}
			for (Iterator<String> iterator = ans.iterator(); iterator.hasNext();) {
				String appNameAndHash =  iterator.next();
				// get the unique name from the app name with hash
				GadgetApplicationStrings parse = GadgetApplicationStrings.parse(appNameAndHash);
				Environment environment = Environment.get(parse.getEnvironment());
				String version = parse.getVersion();
				if (appsOnDB.contains(getDeployableKey(parse.getGadgetUniqueId(), environment, version))) {
					iterator.remove();
				}
			}
			
			return ans;
		}
		
		
		private Collection<String> getAppsToDeploy(Collection<String> appsOnFilesystem, List<GadgetApplication> allApplications) {
			Collection<String> ans = new LinkedList<String>();
			Map<String, String> keysAndHash = ClusterSynchronizationDAO.get().getAllAppsKeysAndHash();
			for (GadgetApplication gadgetApplication : allApplications) {
				String deployableKey = getDeployableKey(gadgetApplication);
				if (keysAndHash.containsKey(deployableKey)) {
					// Folders on disk are named by deployable key, "-" and the stored hash, so a
					// new hash makes the folder look missing and the application is synced again.
					// A DB application with no synchronization data is never deployed here.
					if (!appsOnFilesystem.contains(deployableKey + "-" + keysAndHash.get(deployableKey))) {
						// if the application is not on file system, then this => we need to sync it to filesystem:
						ans.add(deployableKey);
					}
				}
			}
			return ans;
		}

		
		/**
		 * Returns all the applications on the file system. Doesn't need a lock since this does only read operations. 
		 */
		private Collection<String> getApplicationNamesOnFilesystem() {
			File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRoot();
			Collection<File> listFiles = new LinkedList<File>();
			
			for (File file : resourceRoot.listFiles()) {
				if (GadgetApplicationStrings.parse(file.getName()) != null) {
					listFiles.add(file);					
				}
			}
			Collection<String> appsOnFS = GeneralUtil.map(listFiles, new MapRunnable<File, String>() {
				@Override
				public String run(File obj) {
					return obj.getName();
				}
			});
			return appsOnFS;
		}
	}
	
	
	protected String getDeployableKey (DeploymentData deploymentData) {
		String appId = deploymentData.getApplicationId();
		Environment environment = Environment.get(deploymentData.getEnvironment());
		String version = deploymentData.getVersion();
		return getDeployableKey(appId, environment, version);
	}
	
	@Override
	public String getDeployableKey(GadgetApplication app) {
		String appId = app.getGadget().getUniqueName();
		Environment environment = app.getEnvironment();
		String version = app.getVersion();
		return getDeployableKey(appId, environment, version);
	}
	
	@Override
	public String getDeployableKey(String appId, Environment environment, String version) {
		// Version is part of the key only when the environment supports multiple versions.
		// Otherwise every version of that application and environment shares one key, and so one
		// synchronization record.
		return GeneralUtil.getDeployableName(appId, environment, environment.isSupportMultipleVersion()?version:null, false);
	}

	@Override
	public List<GadgetApplication> syncApplicationsFromDBTransaction() {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, this.clusterSyncApplicationTransaction);
	}
	
	private class ClusterSyncApplicationTransaction extends ApplicationTransaction {

		@Override
		public List<GadgetApplication> run() {
			try {
				return syncApplicationsStateFromDB(false);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InvalidDeployableException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private class DeployApplicationTransaction extends ApplicationTransaction  {
		private final File wlappFile;
		private final Status status;
		public DeployApplicationTransaction(File wlappFile, Status status) {
			this.wlappFile = wlappFile;
			this.status = status;
		}

		public List<GadgetApplication> run() {
			logger.debug("run()", "logger.deployment.info.start.run");
			
			// Unzip the file into a temporary directory
			File deployTempDir = null;
			try{
				deployTempDir = unzipAndTestNonEmpty(wlappFile);
		        // Commons IO takes extensions without the dot, hence "wlapp". Only top-level
		        // entries are listed.
		        Collection<File> listFiles = FileUtils.listFiles(deployTempDir, new String[]{"wlapp"}, false);
		        
		        //there are 2 situations:

		        if (listFiles.size() == deployTempDir.listFiles().length) {
		        	//1. the uploaded file was a zip file and all the files in the temporary folder are deployable files
			        for (File deployable : listFiles) {
			        	logger.debug("run()", "logger.deployment.info.start.app");
			        	handleDeployable(deployable);
			        	logger.debug("run()", "logger.deployment.info.end.app");
			        }
		        } else {			    
		        	//2. deploying a WL native application or zipped deployable
					logger.debug("run()", "logger.deployment.info.start.app");
					handleDeployable(wlappFile);
					logger.debug("run()", "logger.deployment.info.end.app");
		        }
				// The deployables handled above are now in the DB with their synchronization data.
				// This sync writes them to the filesystem and returns the applications it changed.
				List<GadgetApplication> result = syncApplicationsStateFromDB(/*updateDB*/true);
				
				logger.debug("run()", "logger.deployment.info.start.cleanfolders");
				DeployableFolderCleanupTask.cleanFolders();
				logger.debug("run()", "logger.deployment.info.end.cleanfolders");
				for (GadgetApplication app : result) {
					if (!app.isValid()) {
						String message = logger.getFormatter().format("logger.envIsNotValid", app.getUniqueName(), app.getInvalidReason());
						status.add(Status.createStatus(Status.Severity.WARNING, "failed", message));
					}
				}
				return result;
			}
			catch(Throwable e){
				status.add(Status.createStatus(GeneralUtil.getRealCause(e)));
				throw new GadgetDeployException(status);
			}finally{
				deleteDeployTempDir(deployTempDir);
				// If given the chance don't leave the wlapp file behind.
				// We don't use FileUtils.deleteQuietly because we don't want to leave the file behind silently,
				// since we don't know who has the lock on it
				// TODO: find a way to delete even in case it's locked
				if (wlappFile != null && wlappFile.exists()) {
					try {
						FileUtils.forceDelete(wlappFile);
					} catch (IOException e) {
						logger.warn("run", "logger.deleteTempDeploymentFailed", wlappFile);
					}
				}
				logger.debug("run()", "logger.deployment.info.end.run");
			}
		}
		
		/**
		 * @param deployTempDir
		 */
		private void deleteDeployTempDir(File deployTempDir) {
			if (deployTempDir != null) {
				FileUtilities.removeAsynchronously(deployTempDir);
			}
		}
		
		private void handleDeployable(File deployable ) throws InvalidDeployableException, IOException {
			File deployTempDir = null;
			try {
				// Unzip into a temporary folder
				deployTempDir = unzipAndTestNonEmpty(deployable);

				// Validate the gadget and read it's deployment descriptor
				DeploymentData deploymentData = validateDeployable(deployTempDir);
				// Runs before anything is stored, so a locked application leaves neither
				// synchronization data nor DB changes behind.
				checkVersionlock(deploymentData);
				
				//FIRST save the synchronisation data, which is most crucial to the cluster support.
				//This way if it fails, we won't try and deploy the application to the DB
				
				// Store the synchronisation data in the DB for other nodes in the cluster to sync with
				saveApplicationSynchronizationData(deploymentData,deployable);
				
				// Now that we are validated and we know where to store the gadget persistent data
				deployApplicationToDatabase(deploymentData);
			}
			finally{
				deleteDeployTempDir(deployTempDir);
			}
		}
		
		private void deployApplicationToDatabase(DeploymentData deploymentData) throws IOException {
			// Create or update the gadget in the DB
			Gadget gadget = createOrUpdatePersistedGadget(deploymentData);

			// While the gadget itself is stored forever, there can be different application for different deployments.
			// Create or update the application in the DB
			persistGadgetApplicationIfNeeded(gadget, deploymentData);
		}
		
		private Gadget createOrUpdatePersistedGadget(
				DeploymentData deploymentData) throws IOException {
			
			Gadget gadget = gadgetDAO.getGadget(deploymentData.getApplicationId());
			
			boolean isGadgetUpdate = false;
			if(gadget == null){
				gadget = createGadget(deploymentData);
			}
			else {
				// An existing gadget is updated from a freshly built one. Only a new gadget is
				// stored explicitly.
				gadget.updateGadget(createGadget(deploymentData));
				isGadgetUpdate = true;
			}

			// Validate the gadget
			gadget.validate();

			if(isGadgetUpdate)
			{
				status.add(Status.createStatus(Status.Severity.SUCCESS,"updated","new Gadget updated"));
			}
			else
			{
				status.add(Status.createStatus(Status.Severity.SUCCESS,"deployed","new Gadget deployed"));
				gadgetDAO.store(gadget);
			}			
			return gadget;
		}
		
		private void persistGadgetApplicationIfNeeded(Gadget gadget, DeploymentData deploymentData) {

			String appId = deploymentData.getApplicationId();
			Environment environment = Environment.get(deploymentData.getEnvironment());
			String version = deploymentData.getVersion();
			
			GadgetApplication app = gadgetDAO.getGadgetApplication(appId, environment, version);
			// An existing application row is left as it is; redeploying the same application id,
			// environment and version does not replace it here.
			if(app == null) 
			{
				String serverVersion = RalsalorConfiguration.getInstance().getServerVersion();
				app = new GadgetApplication(gadget, environment, version, serverVersion,deploymentData);
				//For now, we don't allow this. TODO: handle this case..
				if (!app.isValid()) {
					// A new application that is not valid aborts the deployment before it is
					// stored.
					throw new RuntimeException(app.getInvalidReason());
				}
				gadgetDAO.store(app);
			}
		}

		private File unzipAndTestNonEmpty(File deployable) throws IOException, InvalidDeployableException {
			File deployTempDir = FileUtilities.createTemporaryDirectory("deployApplication");
			UnZipper.getInstance().unpack(deployable, deployTempDir);

					  
			// An archive that unpacks to nothing is rejected with code UNKNOWN.
			if(deployTempDir.listFiles().length == 0){
				throw new InvalidDeployableException(InvalidDeployableException.Code.UNKNOWN);
			}
			return deployTempDir;
		}
		
		private DeploymentData validateDeployable( File deployTempDir ) throws InvalidDeployableException {
			// Does the meta directory exists
			File meta = new File(deployTempDir, "meta");
			if(!meta.exists()){
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_META_FOLDER);
			}
			
			// Do we have the deployment data descriptor
			if(!new File(meta, "deployment.data").exists()){
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_DEPLOYMENT_DATA_FILE);
			}
			DeploymentData deploymentData = null;
			// Read the deployment data descriptor
			try{
				deploymentData = DeploymentData.get(new File(deployTempDir, "meta"));
				Environment environment = Environment.get(deploymentData.getEnvironment());
				// Does the www directory exists (needed only for environments that run inside the web (excluding native applications))
				if(!deploymentData.isNativeApp() && environment.isSupportWebResources() && !new File(deployTempDir, "www").exists()){
					throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_WWW_FOLDER);
				}
				validateLocalHostNotUsedInWeb(deploymentData);
				String securityTestRequired = deploymentData.getSecurityTest();
				if (securityTestRequired != null){
					SecurityTestArray securityTest = Services.getLoginService().getSecurityTest(securityTestRequired);
					if (securityTest == null){
						// A missing security test raises a RuntimeException rather than
						// InvalidDeployableException.
						throw new RuntimeException("application descriptor uses a security test:"+securityTestRequired+". However, authentication config xml does not contain a security test element with that name.");
					}
				}
					
			}
			catch(IOException e){
				// Only I/O errors while reading the descriptor map to
				// INVALID_DEPLOYMENT_DATA_FILE.
				throw new InvalidDeployableException(InvalidDeployableException.Code.INVALID_DEPLOYMENT_DATA_FILE, e);
			}
			
			// Does the preview directory exists (not needed for native applications)
			if (!deploymentData.isNativeApp()) { 
				if(!new File(deployTempDir, "preview").exists()){
					throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_PREVIEW_FOLDER);
				}
			}		
			return deploymentData;
		}
		
		private void validateLocalHostNotUsedInWeb( DeploymentData deploymentData ){
			
			String WLserverDefined = GadgetUtils.getProps().getPublicRalsaLorHostname();
			// warn when the public hostname is localhost
			if ("localhost".equals(WLserverDefined))
			{
				//currently only iGoogle and Facebook are checked.
				Environment currentEnv = Environment.get(deploymentData.getEnvironment());
				if (currentEnv == Environment.IGOOGLE || currentEnv == Environment.FACEBOOK)  {
					logger.warn("validateLocalHostNotUsedInWeb", "logger.usingLocalhost", currentEnv.toString());
				}
			}
		}
		
		private void checkVersionlock(DeploymentData data) {
			String applicationId = data.getApplicationId();
			Environment environment = Environment.get(data.getEnvironment());
			String version = data.getVersion();
			GadgetApplication gadgetApplication = GadgetUtils.getGadgetDAO().getGadgetApplication(applicationId, environment, version);
			// Boolean.TRUE.equals treats a null lock flag as unlocked.
			if (gadgetApplication != null && Boolean.TRUE.equals(gadgetApplication.isVersionLocked())) {
				throw new GadgetDeployException(
					Status.createStatus(Status.Severity.ERROR,"",MessageFormat.format("Application ''{0}'' with environment {1} is locked. (Use the Ralsalor Console to unlock the application.)",applicationId,environment)));
			}
		}
		
		private Gadget createGadget(DeploymentData deploymentData) throws IOException {
			Gadget gadget  = new Gadget(deploymentData);
			// Used both for new gadgets and as the source of updates, so every deploy marks the
			// gadget as shown in the gallery and sets its last update time to now.
			gadget.setDisplayedInGalleryIndication(true);
			gadget.setLastUpdateTime(new Date());
			return gadget;
		}
	}
	
	private class UndeployApplicationTransaction implements PrivilegedAction<Void> {
		private final GadgetApplication gadgetApplication;
		public UndeployApplicationTransaction(GadgetApplication gadgetApplication) {
			this.gadgetApplication = gadgetApplication;
		}

		@Override
		public Void run() {
			EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(gadgetApplication.getEnvironment());
			deployer.undeploy(gadgetApplication);
			Gadget gadget = gadgetApplication.getGadget();
			// getGadget loads a gadget that is not cached (one invalid at startup) from the DB.
			getGadget(gadget.getUniqueName()).removeGadgetApplication(gadgetApplication.getEnvironment(), gadgetApplication.getVersion());
			
			// Once this data is gone, getAppsToDeploy no longer lists this key, so the application
			// is not deployed again from the DB.
			ClusterSynchronizationDAO.get().deleteApplicationSynchronizationData(getDeployableKey(gadgetApplication));
			
			// Manually get the application and delete it, to make sure we don't get stale instance
			GadgetApplication attachedGadgetApp = gadgetDAO.getGadgetApplicationById(gadgetApplication.getId());
			if (attachedGadgetApp != null) {
				gadgetDAO.deleteGadgetApplication(attachedGadgetApp);
			}
			// if the gadget is no longer in the DB, remove it from the cache
			if (gadgetDAO.getGadget(gadget.getUniqueName()) == null) {
				deployedGadgetsCache.remove(gadget.getUniqueName());
			}
			else {
				// otherwise make sure the new state is cached
				deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
			}
			return null;
		}
		
	}

	
	@Override
	public void storeGadgetApplication(GadgetApplication ga)
	{
		//store to DB
		gadgetDAO.store(ga);
		
		//store to in-memory deployments map
		Gadget memoryGadget = getGadget(ga.getGadget().getUniqueName());
		memoryGadget.updateGadgetApplication(ga);
		
	}

	@Override
	public void setApplicationAuthenticityCheckRule(final GadgetApplication app, final String action){
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				GadgetApplication attachedApp = gadgetDAO.getGadgetApplicationById(app.getId());
				GadgetApplication.AuthenticityMode currentState = attachedApp.getAuthenticityMode();
				
				try{
					//Verify the incoming state
					GadgetApplication.AuthenticityMode newState = GadgetApplication.AuthenticityMode.valueOf(action.toUpperCase());
					//change only in case the state is different, otherwise skip
					if(!newState.equals(currentState))
					{
						attachedApp.setAuthenticityMode(newState);
						storeGadgetApplication(attachedApp);

						ClusterSynchronizationDAO.get().updateAppSyncTimestamp(attachedApp.getUniqueName());
						
						logger.info("run", "logger.enforceAuthenticity", attachedApp, action);
					}
					return null;
					
				}catch(Exception e){
					String error = "Fail to set authenticity mode to "+ action + ".";
					logger.errorNoExternalization("run", error);
					throw new RuntimeException(error);
				}
			}
		});
	}

	@Override
	public void setApplicationVersionLock(final GadgetApplication app, final boolean locked){
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				GadgetApplication attachedApp = gadgetDAO.getGadgetApplicationById(app.getId());
				// Stored and timestamped even when the lock flag is unchanged.
				attachedApp.setVersionLock(locked);
				storeGadgetApplication(attachedApp);
				ClusterSynchronizationDAO.get().updateAppSyncTimestamp(attachedApp.getUniqueName());
				return null;
			}
		});
	}
	
	public void saveApplicationSynchronizationData(DeploymentData deploymentData, File deployable) throws IOException {
		String deployableKey =  getDeployableKey(deploymentData);
		// The hash comes from the deployment descriptor properties, not the archive bytes. A
		// redeploy with an unchanged properties hash returns early and keeps the previously stored
		// archive.
		String deployableHash = String.valueOf(deploymentData.getPropertiesHash());
		ApplicationSynchronizationData appSynchData = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(deployableKey);
		if (appSynchData != null){
			if (deployableHash.equals(appSynchData.getDeployableHash())){
				// don't do anything, nothing has changed in this version
				return;
			}
			appSynchData.setDeployableHash(deployableHash);
			appSynchData.setDeployable(FileUtils.readFileToByteArray(deployable));
		}
		else {
			appSynchData = new ApplicationSynchronizationData(deployableKey, deployableHash, deployable);
		}
		ClusterSynchronizationDAO.get().store(appSynchData);
	}

	public synchronized void touchLastPersistentPropertyChange(GadgetApplication app) {
		// Only checks that the application exists in the DB and throws InconsistentStateException
		// when it does not.
		GadgetApplication persistentApp = gadgetDAO.getGadgetApplication(app.getGadget().getUniqueName(), app.getEnvironment(), app.getVersion());
		if (persistentApp==null){
			throw new InconsistentStateException(MessageFormat.format("Failed updating lastPersistentPropertyChange: application not found in database: {0}",getDeployableKey(app)),null);
		}
	}

}
