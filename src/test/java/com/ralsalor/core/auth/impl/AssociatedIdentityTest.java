/*
 * Stores AssociatedIdentity rows, each linking a user of one login module to a user of another,
 * through JPA on a fresh in-memory database per test. The tests read the rows back with the
 * entity's named queries. store persists all given links in one transaction, and targets runs a
 * named query and returns the sorted target user names. The purge test checks the
 * delete-by-last-access query against a cutoff time.
 */
package com.ralsalor.core.auth.impl;

import static org.junit.Assert.assertEquals;

import com.ralsalor.gadgets.bean.Apps;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.jpa.JpaTemplate;

public class AssociatedIdentityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ClassPathXmlApplicationContext context;
	private JpaTemplate template;

	@Before
	public void start() throws Exception {
		// A database name made unique by nanoTime gives each test empty tables; stop closes the
		// context afterwards.
		context = Apps.start("identity" + System.nanoTime(), tmp.newFolder());
		template = new JpaTemplate(context.getBean(EntityManagerFactory.class));
	}

	@After
	public void stop() {
		context.close();
	}

	private static AssociatedIdentity link(String from, String toModule, String to) {
		// The source side always uses login module db. The target carries a password, display name
		// and admin role, so a later read can check that they round-trip.
		return new AssociatedIdentity(new UserIdentity("db", from, "pw", null, null, null),
				new UserIdentity(toModule, to, "secret", to + " display", Collections.singleton("admin"), null));
	}

	private void store(final AssociatedIdentity... links) {
		Apps.inTx(() -> {
			for (AssociatedIdentity link : links) {
				template.persist(link);
			}
			return null;
		});
	}

	private List<String> targets(String query, Object... params) {
		List<String> names = new ArrayList<String>();
		for (Object link : JpaDaoHelper.executeQuery(template, query, params)) {
			names.add(((AssociatedIdentity) link).getToUserId());
		}
		// Sorted so the assertions don't depend on the order in which the query returns rows.
		Collections.sort(names);
		return names;
	}

	@Test
	public void storesAssociationsAndFindsThemByTheirQueries() {
		store(link("ann", "ldap", "cn=ann"), link("bob", "ldap", "cn=bob"), link("ann", "sso", "ann@sso"), link("cid", "ldap", "cn=cid"));

		// QUERY_FIND_ASSOCIATIONS takes the source module, the target module and a list of source
		// users, so cid and ann's sso link are left out. QUERY_GET_BY_LOGIN_MODULE takes the
		// source module and user, and returns ann's links in every target module.
		assertEquals(Arrays.asList("cn=ann", "cn=bob"),
				targets(AssociatedIdentity.QUERY_FIND_ASSOCIATIONS, "db", "ldap", Arrays.asList("ann", "bob")));
		assertEquals(Arrays.asList("ann@sso", "cn=ann"), targets(AssociatedIdentity.QUERY_GET_BY_LOGIN_MODULE, "db", "ann"));

		// The key is the source module, the source user and the target module.
		AssociatedIdentity read = template.find(AssociatedIdentity.class, new AssociatedIdentityKey("db", "ann", "sso"));
		assertEquals("ann", read.getKey().getFromUserId());
		UserIdentity target = read.getTargetIdentity();
		assertEquals(Arrays.asList("sso", "ann@sso", "secret", "ann@sso display", Collections.singleton("admin")),
				Arrays.asList(target.loginModule, target.name, target.password, target.displayName, target.roles));
	}

	@Test
	public void thePurgeRemovesOnlyAssociationsNotAccessedSinceTheCutoff() throws Exception {
		store(link("ann", "ldap", "cn=ann"), link("bob", "ldap", "cn=bob"));
		// The pauses put the cutoff strictly after both stored access times and strictly before
		// bob's update.
		Thread.sleep(5);
		final long cutoff = System.currentTimeMillis();
		Thread.sleep(5);
		// A managed association records the new access time at commit.
		Apps.inTx(() -> {
			template.find(AssociatedIdentity.class, new AssociatedIdentityKey("db", "bob", "ldap")).updateLastAccessTime();
			return null;
		});

		// The delete removes associations last accessed before the cutoff, here only ann's, and
		// reports one row.
		int purged = Apps.inTx(() -> template.execute(em -> em.createNamedQuery(AssociatedIdentity.DELETE_BY_LAST_ACCESS)
				.setParameter(1, cutoff).executeUpdate()));
		assertEquals(1, purged);
		assertEquals(Arrays.asList("cn=bob"),
				targets(AssociatedIdentity.QUERY_FIND_ASSOCIATIONS, "db", "ldap", Arrays.asList("ann", "bob")));
	}
}
