/*
 * Exercises GadgetDAO on a fresh in-memory database per test, into which start deploys a shop
 * application for android 1.0 through WidgetServiceBean. The tests cover user preferences and
 * their length limits, app version access data, gadget users and their named queries, and how the
 * one-row lookups handle duplicates. store sends UserPref and AppVersionAccessData through the DAO
 * and persists any other entity directly, all in one transaction. addApplication adds further
 * applications of the shop gadget.
 */
package com.ralsalor.gadgets.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.resource.GadgetDeploymentDataResource;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.jpa.JpaTemplate;

public class GadgetDAOTest {

	/**
	 * Application id of the shop gadget for android version 1.0; the 2.0 application added later
	 * has id shop.android.2.0.
	 */
	private static final String SHOP = "shop.android.1.0";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ClassPathXmlApplicationContext context;
	private GadgetDAO dao;
	private JpaTemplate template;

	@Before
	public void start() throws Exception {
		// The resources folder becomes gadgets.resources.root. The shop archive is written to the
		// temporary root and deployed before every test.
		context = Apps.start("dao" + System.nanoTime(), tmp.newFolder("resources"));
		dao = context.getBean(GadgetDAO.class);
		template = new JpaTemplate(context.getBean(EntityManagerFactory.class));
		context.getBean(WidgetServiceBean.class).deployApplication(
				Apps.wlapp(tmp.getRoot(), "a.wlapp", Apps.descriptor("shop", "android", "1.0")), new Status());
	}

	@After
	public void stop() {
		context.close();
	}

	private void store(final Object... entities) {
		Apps.inTx(() -> {
			for (Object entity : entities) {
				if (entity instanceof UserPref) {
					dao.store((UserPref) entity);
				} else if (entity instanceof AppVersionAccessData) {
					dao.store((AppVersionAccessData) entity);
				} else {
					template.persist(entity);
				}
			}
			return null;
		});
	}

	private GadgetApplication addApplication(final Environment env, final String version) {
		return Apps.inTx(() -> {
			// Adds another application of the shop gadget for the given environment and version in
			// its own transaction, and returns it.
			GadgetApplication app = new GadgetApplication(dao.getGadget("shop"), env, version, null, null);
			dao.store(app);
			return app;
		});
	}

	private Map<String, String> prefs(String appId, String user) {
		Map<String, String> values = new HashMap<String, String>();
		for (UserPref pref : dao.getUserPrefs(appId, user).values()) {
			values.put(pref.getName(), pref.getValue());
		}
		return values;
	}

	private static String chars(int count, char c) {
		// Builds a string of count copies of c; for example, chars(3, 'n') gives nnn. The fresh
		// char array holds only '\0', which replace turns into c.
		return new String(new char[count]).replace('\0', c);
	}

	@Test
	public void storesReadsAndDeletesUserPreferences() {
		// Preferences belong to an application id and a user, so bob's preference and ann's
		// news.igoogle preference stay out of ann's shop map.
		store(new UserPref(SHOP, "ann", "color", "red"), new UserPref(SHOP, "ann", "size", "10"),
				new UserPref(SHOP, "bob", "color", "blue"), new UserPref("news.igoogle", "ann", "color", "green"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("color", "red");
		expected.put("size", "10");
		assertEquals(expected, prefs(SHOP, "ann"));

		// Storing a read preference with a changed value updates it; deleting size then leaves
		// only color.
		UserPref color = dao.getUserPrefs(SHOP, "ann").get("color");
		color.setValue("black");
		store(color);
		Apps.inTx(() -> {
			dao.deleteUserPref(dao.getUserPrefs(SHOP, "ann").get("size"));
			return null;
		});
		assertEquals(Collections.singletonMap("color", "black"), prefs(SHOP, "ann"));
	}

	@Test
	public void userPreferencesHoldUpTo128NameAnd3072ValueChars() {
		// 128 name chars and 3072 value chars are accepted. One more is refused with
		// GadgetRuntimeException, by the constructor for the name and by setValue for the value.
		UserPref longest = new UserPref(SHOP, "ann", chars(128, 'n'), chars(3072, 'v'));
		store(longest);
		assertEquals(chars(3072, 'v'), prefs(SHOP, "ann").get(chars(128, 'n')));
		try {
			new UserPref(SHOP, "ann", chars(129, 'n'), "v");
			fail();
		} catch (GadgetRuntimeException e) {
			assertEquals("UserPref name exceeds max length: 128", e.getMessage());
		}
		try {
			longest.setValue(chars(3073, 'v'));
			fail();
		} catch (GadgetRuntimeException e) {
			assertEquals("UserPref value exceeds max length: 3072", e.getMessage());
		}
	}

	@Test
	public void findsStoresAndDeletesAppVersionAccessData() {
		final Gadget shop = dao.getGadget("shop");
		// Access data is found by gadget, environment and version. None exists before storing, and
		// version 2.0 does not match.
		assertNull(dao.findAppVersionAccessData(shop, Environment.ANDROID, "1.0"));
		store(new AppVersionAccessData("shop", Environment.ANDROID, "1.0", "block"));
		assertNotNull(dao.findAppVersionAccessData(shop, Environment.ANDROID, "1.0"));
		assertNull(dao.findAppVersionAccessData(shop, Environment.ANDROID, "2.0"));
		Apps.inTx(() -> {
			dao.delete(dao.findAppVersionAccessData(shop, Environment.ANDROID, "1.0"));
			return null;
		});
		assertNull(dao.findAppVersionAccessData(shop, Environment.ANDROID, "1.0"));
	}

	@Test
	public void storesGadgetUsersAndFindsThemByUserAndApplicationOrGadget() throws Exception {
		GadgetApplication first = dao.getGadgetApplication("shop", Environment.ANDROID, "1.0");
		GadgetApplication second = addApplication(Environment.ANDROID, "2.0");
		store(new GadgetUser("ann", first), new GadgetUser("ann", second), new GadgetUser("bob", first));

		// GET_BY_USER_AND_GADGET_APP_ID takes a user and an application id and matches one row.
		// GET_BY_USER_AND_GADGET_ID takes a user and a gadget id and matches ann's rows for both
		// versions.
		List<GadgetUser> byApp = JpaDaoHelper.executeQuery(template, GadgetUser.QUERY_GET_BY_USER_AND_GADGET_APP_ID, "ann", SHOP);
		assertEquals(1, byApp.size());
		GadgetUser ann = byApp.get(0);
		assertEquals(Arrays.asList("ann", SHOP, "shop"), Arrays.asList(ann.getUserId(), ann.getGadgetAppId(), ann.getGadgetId()));
		assertNotNull(ann.getFirstAccessTime());
		// A GadgetUser survives Java serialization and compares equal afterwards.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ann);
		assertEquals(ann, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

		Set<String> appIds = new TreeSet<String>();
		for (Object user : JpaDaoHelper.executeQuery(template, GadgetUser.QUERY_GET_BY_USER_AND_GADGET_ID, "ann", "shop")) {
			appIds.add(((GadgetUser) user).getGadgetAppId());
		}
		assertEquals(new TreeSet<String>(Arrays.asList(SHOP, "shop.android.2.0")), appIds);
	}

	@Test
	public void lookupsOfOneRowRefuseDuplicatesExceptAccessData() throws Exception {
		// A second android 1.0 application makes the lookup throw IllegalStateException, naming
		// the count and the key.
		addApplication(Environment.ANDROID, "1.0");
		try {
			dao.getGadgetApplication("shop", Environment.ANDROID, "1.0");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Found 2 gadget applications with name=shop, env=android, version=1.0", e.getMessage());
		}
		// An environment that keeps one version matches its applications whatever their version.
		addApplication(Environment.IGOOGLE, "1");
		addApplication(Environment.IGOOGLE, "2");
		try {
			// Version 3 was never stored, yet both igoogle rows match, and the message leaves the
			// version out.
			dao.getGadgetApplication("shop", Environment.IGOOGLE, "3");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Found 2 gadget applications with name=shop, env=igoogle", e.getMessage());
		}

		// Two access data rows with the same key don't make the lookup throw.
		store(new AppVersionAccessData("shop", Environment.ANDROID, "1.0", "block"),
				new AppVersionAccessData("shop", Environment.ANDROID, "1.0", "notify"));
		assertNotNull(dao.findAppVersionAccessData(dao.getGadget("shop"), Environment.ANDROID, "1.0"));

		// Gadget names are unique in the database, so getGadget never meets two rows.
		final Gadget twin = new Gadget(DeploymentData.get(new File(new GadgetDeploymentDataResource("shop").getDirPath())));
		twin.setLastUpdateTime(new Date());
		try {
			Apps.inTx(() -> {
				dao.store(twin);
				return null;
			});
			fail();
		} catch (DataIntegrityViolationException e) {
			// The failed transaction leaves only the original gadget.
			assertEquals(1, dao.getAllGadgets().size());
		}
	}
}
