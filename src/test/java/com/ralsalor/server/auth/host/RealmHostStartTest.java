/*
 * Starts the application context as a web container would, through ContextLoaderListener on a mock
 * servlet context, on a fresh in-memory Derby database and a temporary resources folder. It then
 * builds the form RealmHostFilter from the init-params that web.xml gives it and walks a login:
 * the first page request is forwarded to the login page, and a correct j_security_check lets the
 * request through with the identity of a user the started database holds.
 */
package com.ralsalor.server.auth.host;

import static org.junit.Assert.assertEquals;

import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.File;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The application context started as web.xml starts it, and the form realm of web.xml on it. */
public class RealmHostStartTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void formRealmLogsInAUserOfTheStartedDatabase() throws Exception {
		// A random name gives each run its own in-memory database; create=true creates it on first
		// connection.
		String database = "memory:realm-host-" + UUID.randomUUID();
		// Set before the context starts and cleared in the finally block, so other tests in the
		// same JVM do not see them.
		System.setProperty("database.url", "jdbc:derby:" + database + ";create=true");
		System.setProperty("gadgets.resources.root", temporaryFolder.newFolder().getPath());
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("contextConfigLocation", "classpath:applicationContext.xml");
		ServletContextEvent event = new ServletContextEvent(servletContext);
		ContextLoaderListener listener = new ContextLoaderListener();
		listener.contextInitialized(event);
		try {
			EmbeddedDataSource users = new EmbeddedDataSource();
			users.setDatabaseName(database);
			// The realm's users come through JNDI from the same database without create, so they
			// must already be there once the context has started; the builder also activates a
			// mock JNDI context for the JVM.
			SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/realmUsers", users);
			RealmHostFilter filter = new RealmHostFilter();
			filter.init(webXmlFilter(servletContext, "form"));
			MockHttpSession session = new MockHttpSession(servletContext);

			MockHttpServletRequest page = new MockHttpServletRequest(servletContext, "GET", "/form/whoami");
			page.setSession(session);
			MockHttpServletResponse login = new MockHttpServletResponse();
			// A null chain would throw NullPointerException if the filter passed the request on,
			// so this call must be answered by the forward alone.
			filter.doFilter(page, login, null);
			assertEquals("/login.jsp", login.getForwardedUrl());

			MockHttpServletRequest check = new MockHttpServletRequest(servletContext, "POST", "/form/j_security_check");
			check.setSession(session);
			check.addParameter("j_username", "alice");
			check.addParameter("j_password", "secret");
			// A one-element array lets the lambda store the identity it reads.
			UserIdentity[] served = new UserIdentity[1];
			filter.doFilter(check, new MockHttpServletResponse(),
					(request, response) -> served[0] = GadgetUtils.getAuthService().getUserRealmIdentity());
			assertEquals("alice", served[0].name);
			assertEquals("Alice", served[0].displayName);
			assertEquals("form", served[0].loginModule);
		} finally {
			listener.contextDestroyed(event);
			System.clearProperty("database.url");
			System.clearProperty("gadgets.resources.root");
		}
	}

	/** The init-params web.xml gives the filter. */
	private static MockFilterConfig webXmlFilter(ServletContext servletContext, String filterName) throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		NodeList filters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("filter");
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			if (filterName.equals(text(filter, "filter-name"))) {
				MockFilterConfig config = new MockFilterConfig(servletContext, filterName);
				NodeList parameters = filter.getElementsByTagName("init-param");
				for (int j = 0; j < parameters.getLength(); j++) {
					Element parameter = (Element) parameters.item(j);
					config.addInitParameter(text(parameter, "param-name"), text(parameter, "param-value"));
				}
				return config;
			}
		}
		throw new AssertionError("web.xml has no filter " + filterName);
	}

	private static String text(Element element, String tagName) {
		// Takes the first descendant with that tag; if the tag is absent, item(0) is null and the
		// call throws NullPointerException.
		return element.getElementsByTagName(tagName).item(0).getTextContent().trim();
	}
}
