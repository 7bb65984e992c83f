/*
 * Exercises ClusterSynchronizationDAO on a fresh in-memory database per test. The tests cover
 * singleton records, including saving, listing, deleting and the staleness check by last hosting
 * time. They also cover synchronization data for applications and adapters, each kept by key with
 * a hash, and for applications a deployable and a last change timestamp. Most writes run inside
 * Apps.inTx transactions, and reads are checked after those transactions commit.
 */
package com.ralsalor.core.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsalor.gadgets.bean.AdapterSynchronizationData;
import com.ralsalor.gadgets.bean.ApplicationSynchronizationData;
import com.ralsalor.gadgets.bean.Apps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ClusterSynchronizationDAOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ClassPathXmlApplicationContext context;
	private ClusterSynchronizationDAO dao;

	@Before
	public void start() throws Exception {
		context = Apps.start("cluster" + System.nanoTime(), tmp.newFolder());
		// The DAO is fetched statically, after the context has started.
		dao = ClusterSynchronizationDAO.get();
	}

	@After
	public void stop() {
		context.close();
	}

	/**
	 * A TreeSet makes the comparison independent of row order.
	 */
	private Set<String> singletonIds() {
		Set<String> ids = new TreeSet<String>();
		for (ClusterSingletonDetails singleton : dao.getPersistentSingletons()) {
			ids.add(singleton.getSingletonId());
		}
		return ids;
	}

	/**
	 * scheduler is marked hosted before it is saved; mailer is saved without hosting.
	 */
	private void saveHostedSchedulerAndMailer() {
		Apps.inTx(() -> {
			ClusterSingletonDetails hosted = new ClusterSingletonDetails("scheduler");
			hosted.host();
			dao.saveSingleton(hosted);
			dao.saveSingleton(new ClusterSingletonDetails("mailer"));
			return null;
		});
	}

	@Test
	public void savesListsAndDeletesSingletonRecords() {
		saveHostedSchedulerAndMailer();
		assertEquals("scheduler", dao.getSingleton("scheduler").getSingletonId());
		assertEquals(new TreeSet<String>(Arrays.asList("mailer", "scheduler")), singletonIds());

		Apps.inTx(() -> {
			dao.deleteSingleton("mailer");
			return null;
		});
		assertNull(dao.getSingleton("mailer"));
		assertEquals(Collections.singleton("scheduler"), singletonIds());
	}

	@Test
	public void aRecordIsStaleOnceItsLastHostingIsOlderThanTheTimeout() throws Exception {
		saveHostedSchedulerAndMailer();
		// About 30 ms after hosting, the record is fresh under a 60000 ms timeout but stale under
		// a 10 ms one.
		Thread.sleep(30);
		ClusterSingletonDetails hosted = dao.getSingleton("scheduler");
		assertFalse(hosted.isStale(60000));
		assertTrue(hosted.isStale(10));
		// A record never hosted keeps timestamp 0.
		assertTrue(dao.getSingleton("mailer").isStale(60000));
	}

	@Test
	public void storesFindsAndDeletesSynchronizationData() throws Exception {
		// Both application records get this file's three bytes as their deployable.
		final File archive = tmp.newFile("shop.wlapp");
		FileUtils.writeByteArrayToFile(archive, new byte[] { 1, 2, 3 });
		Apps.inTx(() -> {
			try {
				dao.store(new ApplicationSynchronizationData("shop.android.1.0", "111", archive));
				dao.store(new ApplicationSynchronizationData("news.igoogle", "222", archive));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			dao.store(new AdapterSynchronizationData("orders", "333"));
			return null;
		});
		ApplicationSynchronizationData shop = dao.findApplicationSynchronizationData("shop.android.1.0");
		assertArrayEquals(new byte[] { 1, 2, 3 }, shop.getDeployable());
		assertNull(dao.findApplicationSynchronizationData("shop.android.2.0"));
		// Storing the read record with a new hash updates its row; the application map still has
		// two entries.
		shop.setDeployableHash("112");
		Apps.inTx(() -> {
			dao.store(shop);
			return null;
		});
		assertEquals("112", dao.findApplicationHashByKey("shop.android.1.0"));
		Map<String, String> apps = new HashMap<String, String>();
		apps.put("shop.android.1.0", "112");
		apps.put("news.igoogle", "222");
		assertEquals(apps, dao.getAllAppsKeysAndHash());
		assertEquals(Collections.singletonMap("orders", "333"), dao.getAllAdaptersKeysAndHash());

		// The pause makes the refreshed last change timestamp strictly greater.
		long before = dao.findApplicationLastChangeTimestampByKey("news.igoogle");
		Thread.sleep(5);
		dao.updateAppSyncTimestamp("news.igoogle");
		assertTrue(dao.findApplicationLastChangeTimestampByKey("news.igoogle") > before);

		Apps.inTx(() -> {
			dao.deleteApplicationSynchronizationData("shop.android.1.0");
			return null;
		});
		dao.deleteAdapterSynchronizationData("orders");
		// Only the application and adapter deleted above are gone; news.igoogle keeps its hash.
		assertEquals(Collections.singletonMap("news.igoogle", "222"), dao.getAllAppsKeysAndHash());
		assertNull(dao.findApplicationHashByKey("shop.android.1.0"));
		assertTrue(dao.getAllAdaptersKeysAndHash().isEmpty());
	}
}
