/*
 * Checks the login modules against a credentials map shaped like an authenticator's authentication
 * data, with user.name and user.password. login reports whether the credentials are accepted.
 * createIdentity builds a UserIdentity tagged with the login module name it is given.
 */
package com.ralsalor.core.auth.ext;

import static com.ralsalor.core.auth.ext.AuthenticatorsTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/** The login modules on the authentication data an authenticator gives. */
public class LoginModulesTest {

	/**
	 * The module binds the user name to the single ? and reads three columns; the test shows that
	 * the third becomes the identity's display name.
	 */
	private static final String QUERY = "SELECT USERNAME, PASSWORD, DISPLAY_NAME FROM REALM_USERS WHERE USERNAME = ?";

	@Test
	public void databaseLoginReadsThePrincipalsQuery() throws Exception {
		// An in-memory Derby database with one user, alice/secret, is bound under
		// java:comp/env/jdbc/users in Spring's mock JNDI context, and dsJndiName then points to
		// that name.
		EmbeddedDataSource dataSource = new EmbeddedDataSource();
		dataSource.setDatabaseName("memory:rdbms-login");
		dataSource.setCreateDatabase("create");
		Connection connection = dataSource.getConnection();
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE REALM_USERS (USERNAME VARCHAR(64) PRIMARY KEY, PASSWORD VARCHAR(64), DISPLAY_NAME VARCHAR(128))");
		statement.execute("INSERT INTO REALM_USERS VALUES ('alice', 'secret', 'Alice')");
		connection.close();
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/users", dataSource);

		RDBMSLoginModule module = new RDBMSLoginModule();
		module.init(options("dsJndiName", "java:comp/env/jdbc/users", "principalsQuery", QUERY));
		assertTrue(module.login(credentials("alice", "secret")));
		UserIdentity identity = module.createIdentity("form");
		assertEquals("alice", identity.name);
		assertEquals("Alice", identity.displayName);
		assertEquals("form", identity.loginModule);
		// The identity keeps no password. A wrong password and an unknown user both fail login.
		assertNull(identity.password);
		assertFalse(module.login(credentials("alice", "wrong")));
		assertFalse(module.login(credentials("bob", "secret")));

		// init requires both dsJndiName and principalsQuery.
		AuthenticatorsTest.assertMissing("dsJndiName", () -> new RDBMSLoginModule().init(options("principalsQuery", QUERY)));
		AuthenticatorsTest.assertMissing("principalsQuery",
				() -> new RDBMSLoginModule().init(options("dsJndiName", "java:comp/env/jdbc/users")));
	}

	@Test
	public void rejectingLoginRejects() {
		// This module rejects even the admin/admin credentials and cannot build an identity.
		RejectingLoginModule module = new RejectingLoginModule();
		assertFalse(module.login(credentials("admin", "admin")));
		assertThrows(RuntimeException.class, () -> module.createIdentity("cookie"));
	}

	@Test
	public void singleIdentityLoginTakesTheConsoleUser() {
		// The expected console user comes from RalsalorConfiguration, so a system property
		// overrides the file. Appending x gives a password that must fail, and the display name is
		// the user name itself.
		RalsalorConfiguration configuration = RalsalorConfiguration.getInstance();
		String user = configuration.getStringProperty("console.username");
		String password = configuration.getStringProperty("console.password");
		SingleIdentityLoginModule module = new SingleIdentityLoginModule();
		assertFalse(module.login(credentials(user, password + "x")));
		assertTrue(module.login(credentials(user, password)));
		UserIdentity identity = module.createIdentity("single");
		assertEquals(user, identity.name);
		assertEquals(user, identity.displayName);
		assertEquals("single", identity.loginModule);
	}

	private static Map<String, Object> credentials(String user, String password) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("user.name", user);
		data.put("user.password", password);
		return data;
	}
}
