/*
 * Drives WidgetServiceBean end to end on a Spring context that Apps.start opens on a per-instance
 * database and a temporary resources folder. Each test deploys generated .wlapp or zip archives,
 * then checks three stores that must agree: the cluster synchronization table of keys and hashes,
 * the JPA rows read through GadgetDAOs, and the folders on disk, named uniqueName-hash beside a
 * gadgetsData folder. Several tests close the context and start it again on the same database with
 * a fresh folder, which acts as a new cluster node syncing from the database.
 */
package com.ralsalor.gadgets.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.common.status.Status;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.gadgets.GadgetDeployException;
import com.ralsalor.gadgets.GadgetInstumentedException;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.RegisteredApplication;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class WidgetServiceBeanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Unique per test instance, so each test starts on an empty database; tests that restart the
	 * context reuse it, so stored applications survive the restart.
	 */
	private String database = "deploy" + System.nanoTime();
	private ClassPathXmlApplicationContext context;
	private WidgetServiceBean service;
	private File root;

	@Before
	public void start() throws Exception {
		// The resources root is a subfolder of the temporary folder, while archives are written to
		// its top level, so folders() lists only what the service created.
		root = tmp.newFolder();
		context = Apps.start(database, root);
		service = context.getBean("widgetService", WidgetServiceBean.class);
	}

	@After
	public void stop() {
		context.close();
	}

	private List<GadgetApplication> deploy(Properties descriptor, Status status) throws Exception {
		return service.deployApplication(Apps.wlapp(tmp.getRoot(), "app.wlapp", descriptor), status);
	}

	/**
	 * Sorted so assertions can compare with a fixed list; Collections.sort works here because the
	 * list from Arrays.asList allows set even though its size is fixed.
	 */
	private List<String> folders() {
		List<String> names = Arrays.asList(root.list());
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void deploysAnApplicationAndLooksItUp() throws Exception {
		Status status = new Status();
		assertEquals(1, deploy(Apps.descriptor("shop", "android", "1.0"), status).size());
		// The deployed folder is named by the unique name, a dash and the hash that the
		// synchronization table records for that key.
		String hash = ClusterSynchronizationDAO.get().findApplicationHashByKey("shop.android.1.0");
		assertEquals(Arrays.asList("gadgetsData", "shop.android.1.0-" + hash), folders());
		assertTrue(new File(root, "shop.android.1.0-" + hash + "/www/index.html").isFile());
		assertEquals("deployed", status.getStatuses().get(0).getCode());
		assertEquals(Status.Severity.SUCCESS, status.getSeverity());
		assertEquals("shop.android.1.0", service.getGadgetApplication("shop", "android", "1.0").getUniqueName());
		assertEquals("shop app", service.getGadget("shop").getDisplayName());
		assertEquals(1, service.getAllGadgets().size());
	}

	@Test
	public void deploysAZipOfApplicationsAndRedeploysANewHashInOneFolder() throws Exception {
		File a = Apps.wlapp(tmp.getRoot(), "a.wlapp", Apps.descriptor("shop", "android", "1.0"));
		File b = Apps.wlapp(tmp.getRoot(), "b.wlapp", Apps.descriptor("news", "igoogle", "2"));
		// One zip holding two archives deploys both, and each lands in the synchronization table
		// and in the database.
		assertEquals(2, service.deployApplication(Apps.zip(tmp.getRoot(), "all.zip", a, b), new Status()).size());
		assertEquals(2, ClusterSynchronizationDAO.get().getAllAppsKeysAndHash().size());
		assertEquals(2, GadgetDAOs.all(context).size());

		Status status = new Status();
		// Redeploying the same name, environment and version with a changed display name reports
		// updated and leaves a single shop folder under the new hash.
		deploy(Apps.descriptor("shop", "android", "1.0", "displayName", "Shop 2"), status);
		assertEquals("updated", status.getStatuses().get(0).getCode());
		String hash = ClusterSynchronizationDAO.get().findApplicationHashByKey("shop.android.1.0");
		// The igoogle application's key and folder carry no version, unlike the android ones.
		assertEquals(Arrays.asList("gadgetsData", "news.igoogle-" + ClusterSynchronizationDAO.get().findApplicationHashByKey("news.igoogle"),
				"shop.android.1.0-" + hash), folders());
		assertEquals("Shop 2", service.getGadget("shop").getDisplayName());
	}

	@Test
	public void refusesAnIncompleteOrLockedDeployableAndStoresNothing() throws Exception {
		Properties good = Apps.descriptor("shop", "android", "1.0");
		// Each refused archive lines up by index with the text its failure status must contain:
		// the first lacks meta, the second has no descriptor, the third lacks www, the fourth
		// lacks preview and the fifth sets securityTest to none.
		File[] refused = { Apps.wlapp(tmp.getRoot(), "1.wlapp", good, "www", "preview"),
				Apps.wlapp(tmp.getRoot(), "2.wlapp", null, "meta", "www", "preview"),
				Apps.wlapp(tmp.getRoot(), "3.wlapp", good, "meta", "preview"),
				Apps.wlapp(tmp.getRoot(), "4.wlapp", good, "meta", "www"),
				Apps.wlapp(tmp.getRoot(), "5.wlapp", Apps.descriptor("shop", "android", "1.0", "securityTest", "none")) };
		String[] causes = { "MISSING_META_FOLDER", "MISSING_DEPLOYMENT_DATA_FILE", "MISSING_WWW_FOLDER", "MISSING_PREVIEW_FOLDER", "none" };
		for (int i = 0; i < refused.length; i++) {
			try {
				service.deployApplication(refused[i], new Status());
				fail(refused[i].getName());
			} catch (GadgetDeployException e) {
				assertTrue(e.getStatus().toString(), e.getStatus().toString().contains(causes[i]));
			}
		}
		assertTrue(ClusterSynchronizationDAO.get().getAllAppsKeysAndHash().isEmpty());
		assertTrue(GadgetDAOs.all(context).isEmpty());
		// A refused deploy leaves no trace in any store, not even the gadgetsData folder.
		assertEquals(Arrays.asList(), folders());

		deploy(good, new Status());
		// With the version locked, a redeploy of the same key must fail and the stored hash must
		// stay the same.
		service.setApplicationVersionLock(service.getGadgetApplication("shop", "android", "1.0"), true);
		String hash = ClusterSynchronizationDAO.get().findApplicationHashByKey("shop.android.1.0");
		try {
			deploy(Apps.descriptor("shop", "android", "1.0", "displayName", "Other"), new Status());
			fail();
		} catch (GadgetDeployException e) {
			assertTrue(e.getStatus().toString().contains("is locked"));
		}
		assertEquals(hash, ClusterSynchronizationDAO.get().findApplicationHashByKey("shop.android.1.0"));
	}

	@Test
	public void undeploysAndDeletes() throws Exception {
		deploy(Apps.descriptor("shop", "android", "1.0"), new Status());
		deploy(Apps.descriptor("shop", "iphone", "1.0"), new Status());
		deploy(Apps.descriptor("news", "android", "3"), new Status());

		// Undeploying one version removes its synchronization key but keeps the gadget with its
		// remaining iphone application; the three folders left are gadgetsData, shop iphone and
		// news android.
		service.undeployApplication(service.getGadgetApplication("shop", "android", "1.0"));
		assertNull(ClusterSynchronizationDAO.get().findApplicationHashByKey("shop.android.1.0"));
		assertEquals(1, service.getGadget("shop").getGadgetApplicationMap().values().size());
		assertEquals(3, folders().size());

		service.deleteGadget("shop");
		// Deleting the gadget also removes its data folder under gadgetsData, and a later lookup
		// raises an exception naming it.
		assertEquals(Arrays.asList("news"), Arrays.asList(new File(root, "gadgetsData").list()));
		try {
			service.getGadget("shop");
			fail();
		} catch (GadgetInstumentedException e) {
			assertTrue(e.getMessage().contains("shop"));
		}

		service.deleteGadgets();
		assertTrue(service.getAllGadgets().isEmpty());
		assertTrue(GadgetDAOs.all(context).isEmpty());
		assertEquals(Arrays.asList("gadgetsData"), folders());
	}

	@Test
	public void aNewNodeSyncsTheApplicationsOfTheDatabaseToDisk() throws Exception {
		deploy(Apps.descriptor("shop", "android", "1.0"), new Status());
		String folder = "shop.android.1.0-" + ClusterSynchronizationDAO.get().findApplicationHashByKey("shop.android.1.0");
		context.close();

		root = tmp.newFolder();
		// A folder with no matching database entry; the start must remove it, since the listing
		// below holds only gadgetsData and the stored application.
		assertTrue(new File(root, "gone.android.1.0-12").mkdir());
		context = Apps.start(database, root);
		service = context.getBean("widgetService", WidgetServiceBean.class);
		assertEquals(Arrays.asList("gadgetsData", folder), folders());
		assertEquals("shop app", service.getGadget("shop").getDisplayName());
	}

	@Test
	public void deletesAGadgetThatWasInvalidAtStart() throws Exception {
		deploy(Apps.descriptor("shop", "android", "1.0"), new Status());
		context.close();
		// Removing the gadget's data folder while stopped makes the gadget fail to load at the
		// next start, yet deleteGadget must still clear its rows and folders.
		FileUtils.deleteDirectory(new File(root, "gadgetsData/shop"));
		context = Apps.start(database, root);
		service = context.getBean("widgetService", WidgetServiceBean.class);
		assertTrue(service.getAllGadgets().isEmpty());

		service.deleteGadget("shop");
		assertTrue(GadgetDAOs.all(context).isEmpty());
		assertEquals(Arrays.asList("gadgetsData"), folders());
	}

	@Test
	public void aSyncThatCannotListTheResourcesFolderReleasesItsLock() throws Exception {
		// Without the resources root the sync cannot list it and throws; the read lock count must
		// then be back to zero, so the failure path releases the lock.
		FileUtils.deleteDirectory(root);
		try {
			service.syncApplicationsFromDBTransaction();
			fail();
		} catch (RuntimeException e) {
			assertEquals(0, WidgetServiceBean.getReadwritelock().getReadLockCount());
		}
	}

	@Test
	public void aDeployableThatFailedToSyncIsNotRetried() throws Exception {
		deploy(Apps.descriptor("shop", "android", "1.0"), new Status());
		// Three bytes that are not an archive replace the stored one under the same hash, so the
		// next node fails to write it.
		final byte[] archive = setDeployable(new byte[] { 1, 2, 3 });
		context.close();

		root = tmp.newFolder();
		context = Apps.start(database, root);
		service = context.getBean("widgetService", WidgetServiceBean.class);
		assertEquals(Arrays.asList(), folders());
		// Restoring the valid archive does not bring it back: the test expects a key and hash that
		// failed once not to be tried again, so the sync returns nothing and writes nothing.
		setDeployable(archive);
		assertTrue(service.syncApplicationsFromDBTransaction().isEmpty());
		assertEquals(Arrays.asList(), folders());
	}

	// Replaces the stored archive of shop.android.1.0, keeping its hash; gives the old one.
	private byte[] setDeployable(final byte[] deployable) {
		// The test relies on the change to the loaded synchronization data being stored when the
		// transaction ends; the old bytes let a caller restore the archive later.
		return Apps.inTx(new PrivilegedAction<byte[]>() {
			@Override
			public byte[] run() {
				ApplicationSynchronizationData data = ClusterSynchronizationDAO.get().findApplicationSynchronizationData("shop.android.1.0");
				byte[] old = data.getDeployable();
				data.setDeployable(deployable);
				return old;
			}
		});
	}

	@Test
	public void listsTheApplicationsUsingPush() throws Exception {
		deploy(Apps.descriptor("shop", "android", "1.0"), new Status());
		deploy(Apps.descriptor("news", "igoogle", "1"), new Status());
		Apps.inTx(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// Both applications are registered for Microsoft push, but only the shop gadget
				// appears in the result below, keyed by its Gadget object.
				GadgetDAOs.template(context).persist(new RegisteredApplication("shop.android.1.0", MediatorType.Microsoft));
				GadgetDAOs.template(context).persist(new RegisteredApplication("news.igoogle", MediatorType.Microsoft));
				return null;
			}
		});
		Map<Gadget, List<RegisteredApplication>> push = service.getGadgetApplicationsUsingPush();
		assertEquals(1, push.size());
		assertEquals("shop.android.1.0", push.get(service.getGadget("shop")).get(0).getApplicationId());
	}

	@Test
	public void setsTheAuthenticityModeAndTheVersionLock() throws Exception {
		deploy(Apps.descriptor("shop", "android", "1.0"), new Status());
		GadgetApplication app = service.getGadgetApplication("shop", "android", "1.0");
		ClusterSynchronizationDAO sync = ClusterSynchronizationDAO.get();
		// Sets a baseline timestamp, then sleeps so a later update must give a strictly greater
		// value.
		sync.updateAppSyncTimestamp("shop.android.1.0");
		long before = sync.findApplicationLastChangeTimestampByKey("shop.android.1.0");
		Thread.sleep(5);

		service.setApplicationAuthenticityCheckRule(app, "enforced");
		service.setApplicationVersionLock(app, true);
		// Read back through GadgetDAO to check the stored row, then through the service to check
		// what it serves.
		GadgetApplication stored = context.getBean(GadgetDAO.class).getGadgetApplicationById(app.getId());
		assertEquals(GadgetApplication.AuthenticityMode.ENFORCED, stored.getAuthenticityMode());
		assertTrue(stored.isVersionLocked());
		assertTrue(sync.findApplicationLastChangeTimestampByKey("shop.android.1.0") > before);
		assertEquals(GadgetApplication.AuthenticityMode.ENFORCED,
				service.getGadgetApplication("shop", "android", "1.0").getAuthenticityMode());
		try {
			// A rule name that is not a known mode throws with a message.
			service.setApplicationAuthenticityCheckRule(app, "sometimes");
			fail();
		} catch (RuntimeException e) {
			assertFalse(e.getMessage().isEmpty());
		}
	}
}
