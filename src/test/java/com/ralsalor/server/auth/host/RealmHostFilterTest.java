/*
 * Builds RealmHostFilter instances as a filter config would, each with a realm name, an
 * authenticator class, a login module class and option pairs, and runs mock requests through them.
 * Every request shares one session, so whatever the filter keeps per session carries from call to
 * call. The chain records the identity RealmAuthService reports while the request is inside it,
 * which shows what a let-through request sees; an empty record means the filter answered by
 * itself.
 */
package com.ralsalor.server.auth.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralsalor.core.auth.ext.PersistentCookieAuthenticator;
import com.ralsalor.core.auth.ext.RejectingLoginModule;
import com.ralsalor.core.auth.ext.SingleIdentityAuthenticator;
import com.ralsalor.core.auth.ext.SingleIdentityLoginModule;
import com.ralsalor.core.auth.ext.WebSphereFormBasedAuthenticator;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The realm host's branches, with the plug-ins of the realms of web.xml. */
public class RealmHostFilterTest {

	/**
	 * The single-identity realm is given the console credentials from the configuration, so its
	 * login succeeds with these values.
	 */
	private final String user = RalsalorConfiguration.getInstance().getStringProperty("console.username");
	private final String password = RalsalorConfiguration.getInstance().getStringProperty("console.password");
	private final MockHttpSession session = new MockHttpSession();
	/** The identities RealmAuthService gave to the requests the filter let through. */
	private final List<UserIdentity> served = new ArrayList<UserIdentity>();
	private final FilterChain chain = (request, response) -> served.add(new RealmAuthService().getUserRealmIdentity());

	@Test
	public void successLetsTheRequestThroughAndKeepsTheIdentity() throws Exception {
		RealmHostFilter filter = filter("single", SingleIdentityAuthenticator.class, SingleIdentityLoginModule.class,
				"authenticator.username", user, "authenticator.password", password);
		run(filter, request("GET", "/single/whoami"));
		run(filter, request("GET", "/single/again"));
		assertEquals(2, served.size());
		assertEquals(user, served.get(0).name);
		assertEquals("single", served.get(0).loginModule);
		// Both requests see the same identity object, kept from the first login through the shared
		// session.
		assertSame(served.get(0), served.get(1));
		// Outside the filter call no identity is visible, so the filter binds it only while the
		// request passes.
		assertNull(new RealmAuthService().getUserRealmIdentity());
	}

	@Test
	public void refusedLoginIsAnsweredWithTheAuthenticatorsFailure() throws Exception {
		RealmHostFilter filter = filter("cookie", PersistentCookieAuthenticator.class, RejectingLoginModule.class);
		MockHttpServletResponse first = run(filter, request("GET", "/cookie/whoami"));
		assertEquals(401, first.getStatus());
		// A refused login is answered by the filter as a 401 with an empty JSON object and a
		// WL_PERSISTENT_COOKIE cookie.
		assertTrue(first.getContentType().startsWith("application/json"));
		assertEquals("{}", first.getContentAsString());
		Cookie cookie = first.getCookie("WL_PERSISTENT_COOKIE");

		MockHttpServletRequest again = request("GET", "/cookie/whoami");
		again.setCookies(cookie);
		MockHttpServletResponse second = run(filter, again);
		assertEquals(401, second.getStatus());
		// Sending that cookie back still fails, and this time no new cookie is set.
		assertNull(second.getCookie("WL_PERSISTENT_COOKIE"));
		assertTrue(served.isEmpty());
	}

	@Test
	public void clientInteractionKeepsTheAuthenticatorForTheExchange() throws Exception {
		RealmHostFilter filter = filter("form", WebSphereFormBasedAuthenticator.class, SingleIdentityLoginModule.class,
				"authenticator.login-page", "/login.jsp", "authenticator.error-page", "/login-error.jsp");
		assertEquals("/login.jsp", run(filter, request("GET", "/form/whoami")).getForwardedUrl());
		// A wrong password still gets 200, forwarded to the error page with the message in the
		// query string.
		MockHttpServletResponse error = run(filter, check(user, password + "x"));
		assertEquals(200, error.getStatus());
		assertTrue(error.getForwardedUrl(), error.getForwardedUrl().startsWith("/login-error.jsp?errorMessage="));

		// After the error the next page request gets 401 and the one after it is sent to the login
		// page again; only a correct check then lets a request through.
		assertEquals(401, run(filter, request("GET", "/form/whoami")).getStatus());
		assertEquals("/login.jsp", run(filter, request("GET", "/form/whoami")).getForwardedUrl());
		assertTrue(served.isEmpty());
		run(filter, check(user, password));
		assertEquals(1, served.size());
		assertEquals(user, served.get(0).name);
	}

	@Test
	public void realmLackingAnOptionFailsAtInit() throws Exception {
		String message = assertThrows(ServletException.class, () -> filter("single", SingleIdentityAuthenticator.class,
				SingleIdentityLoginModule.class, "authenticator.username", user)).getMessage();
		// With the username set but no password, init fails with a ServletException whose message
		// ends with the missing option's name.
		assertTrue(message, message.endsWith("password"));
	}

	private static RealmHostFilter filter(String realm, Class<?> authenticator, Class<?> loginModule,
			String... options) throws ServletException {
		MockFilterConfig config = new MockFilterConfig(realm);
		config.addInitParameter(RealmHostFilter.REALM, realm);
		config.addInitParameter(RealmHostFilter.AUTHENTICATOR, authenticator.getName());
		config.addInitParameter(RealmHostFilter.LOGIN_MODULE, loginModule.getName());
		// Options come as name, value pairs; an odd count would make options[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < options.length; i += 2) {
			config.addInitParameter(options[i], options[i + 1]);
		}
		RealmHostFilter filter = new RealmHostFilter();
		filter.init(config);
		return filter;
	}

	private MockHttpServletRequest request(String method, String uri) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setSession(session);
		return request;
	}

	private MockHttpServletRequest check(String user, String password) {
		MockHttpServletRequest request = request("POST", "/form/j_security_check");
		request.addParameter("j_username", user);
		request.addParameter("j_password", password);
		return request;
	}

	private MockHttpServletResponse run(RealmHostFilter filter, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}
}
