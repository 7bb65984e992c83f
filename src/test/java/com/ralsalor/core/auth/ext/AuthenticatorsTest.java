/*
 * Drives username/password authenticators through mock servlet requests and checks the status each
 * returns, the authentication data it collects and what it writes to the response. Every
 * authenticator is set up through init with an option map built by options. assertMissing checks
 * that leaving out a required option makes init throw, with the option named at the end of the
 * message. options and assertMissing are package-visible, and the login module tests reuse them.
 */
package com.ralsalor.core.auth.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The authenticators on mock requests. */
public class AuthenticatorsTest {

	@Test
	public void persistentCookieIsTheUserName() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/cookie/whoami");
		request.setContextPath("/app");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With no cookie on the request, authentication still succeeds. The name it puts under
		// user.name is sent back as WL_PERSISTENT_COOKIE, scoped to the context path /app.
		PersistentCookieAuthenticator first = init(new PersistentCookieAuthenticator(), options());
		assertEquals(AuthenticationStatus.SUCCESS, first.processRequest(request, response, true).getStatus());
		Cookie cookie = response.getCookie("WL_PERSISTENT_COOKIE");
		assertEquals(first.getAuthenticationData().get("user.name"), cookie.getValue());
		assertEquals("/app", cookie.getPath());
		// A second processRequest on the same instance is expected to throw, which is why each
		// later request below gets a fresh authenticator.
		assertThrows(IllegalStateException.class, () -> first.processRequest(request, new MockHttpServletResponse(), true));

		// A returning client that presents the cookie is recognised by the cookie's value as the
		// user name, and no new cookie is set.
		MockHttpServletRequest again = new MockHttpServletRequest("GET", "/app/cookie/whoami");
		again.setCookies(cookie);
		MockHttpServletResponse againResponse = new MockHttpServletResponse();
		PersistentCookieAuthenticator second = init(new PersistentCookieAuthenticator(), options());
		assertEquals(AuthenticationStatus.SUCCESS, second.processRequest(again, againResponse, true).getStatus());
		assertEquals(cookie.getValue(), second.getAuthenticationData().get("user.name"));
		assertEquals(0, againResponse.getCookies().length);

		// For environment=javamenative no Set-Cookie is written; the cookie's name and value
		// travel as JSON in the WL_PERSISTENT_COOKIE_JSON header instead.
		MockHttpServletRequest javaMe = new MockHttpServletRequest("GET", "/app/cookie/whoami");
		javaMe.addParameter("environment", "javamenative");
		MockHttpServletResponse javaMeResponse = new MockHttpServletResponse();
		PersistentCookieAuthenticator third = init(new PersistentCookieAuthenticator(), options());
		third.processRequest(javaMe, javaMeResponse, true);
		assertEquals(0, javaMeResponse.getCookies().length);
		JSONObject json = new JSONObject(javaMeResponse.getHeader("WL_PERSISTENT_COOKIE_JSON"));
		assertEquals("WL_PERSISTENT_COOKIE", json.getString("name"));
		assertEquals(third.getAuthenticationData().get("user.name"), json.getString("value"));
	}

	@Test
	public void singleIdentityGivesTheConfiguredCredentials() throws Exception {
		// The username and password options become user.name and user.password; both options are
		// required, as the two assertMissing calls check.
		SingleIdentityAuthenticator authenticator = init(new SingleIdentityAuthenticator(),
				options("username", "admin", "password", "secret"));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/single/whoami");
		assertEquals(AuthenticationStatus.SUCCESS,
				authenticator.processRequest(request, new MockHttpServletResponse(), true).getStatus());
		assertEquals("admin", authenticator.getAuthenticationData().get("user.name"));
		assertEquals("secret", authenticator.getAuthenticationData().get("user.password"));
		assertMissing("password", () -> new SingleIdentityAuthenticator().init(options("username", "admin")));
		assertMissing("username", () -> new SingleIdentityAuthenticator().init(options("password", "secret")));
	}

	@Test
	public void formLoginThroughTheLoginAndErrorPages() throws Exception {
		WebSphereFormBasedAuthenticator authenticator = init(new WebSphereFormBasedAuthenticator(),
				options("login-page", "/login.jsp", "error-page", "/login-error.jsp"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// An unauthenticated request asks for client interaction and is forwarded, not redirected,
		// to the login page.
		assertEquals(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED, authenticator
				.processRequest(new MockHttpServletRequest("GET", "/form/whoami"), response, true).getStatus());
		assertEquals("/login.jsp", response.getForwardedUrl());

		// Posting j_username and j_password to j_security_check succeeds, and the data also holds
		// the request itself under REQUEST.
		MockHttpServletRequest check = new MockHttpServletRequest("POST", "/form/j_security_check");
		check.addParameter("j_username", "alice");
		check.addParameter("j_password", "secret");
		MockHttpServletResponse checkResponse = new MockHttpServletResponse();
		assertEquals(AuthenticationStatus.SUCCESS, authenticator.processRequest(check, checkResponse, true).getStatus());
		Map<String, Object> data = authenticator.getAuthenticationData();
		assertEquals("alice", data.get("user.name"));
		assertEquals("secret", data.get("user.password"));
		assertSame(check, data.get(WebSphereFormBasedAuthenticator.REQUEST));

		// A failure forwards to the error page with the message URL-encoded as errorMessage:
		// spaces become + and & becomes %26, so "Bad password & name" gives Bad+password+%26+name.
		assertEquals(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED, authenticator
				.processAuthenticationFailure(check, checkResponse, "Bad password & name").getStatus());
		assertEquals("/login-error.jsp?errorMessage=Bad+password+%26+name", checkResponse.getForwardedUrl());

		// With use-redirect=true the login page is reached by redirect; login-page is required,
		// while error-page may be left out.
		WebSphereFormBasedAuthenticator redirecting = init(new WebSphereFormBasedAuthenticator(),
				options("login-page", "/login.jsp", "use-redirect", "true"));
		MockHttpServletResponse redirected = new MockHttpServletResponse();
		redirecting.processRequest(new MockHttpServletRequest("GET", "/form/whoami"), redirected, true);
		assertEquals("/login.jsp", redirected.getRedirectedUrl());
		assertMissing("login-page", () -> new WebSphereFormBasedAuthenticator().init(options("error-page", "/login-error.jsp")));
	}

	@Test
	public void formLoginLetsTheContainersCallerPass() throws Exception {
		WebSphereFormBasedAuthenticator authenticator = init(new WebSphereFormBasedAuthenticator(),
				options("login-page", "/login.jsp"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Inside Subject.doAs with a principal named bob, the authenticator takes that name and
		// succeeds without forwarding to the login page.
		Principal bob = () -> "bob";
		Subject subject = new Subject(true, Collections.singleton(bob), Collections.emptySet(), Collections.emptySet());
		AuthenticationStatus status = Subject.doAs(subject, (PrivilegedExceptionAction<AuthenticationStatus>) () -> authenticator
				.processRequest(new MockHttpServletRequest("GET", "/form/whoami"), response, true).getStatus());
		assertEquals(AuthenticationStatus.SUCCESS, status);
		assertEquals("bob", authenticator.getAuthenticationData().get("user.name"));
		assertNull(response.getForwardedUrl());
	}

	/**
	 * Reads alternating names and values; an odd count throws ArrayIndexOutOfBoundsException, and
	 * a repeated name keeps its last value.
	 */
	static Map<String, String> options(String... namesAndValues) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			options.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return options;
	}

	/**
	 * Returns the same instance with its concrete type, so a test can call init and then use the
	 * subclass's own members.
	 */
	private static <A extends UsernamePasswordAuthenticator> A init(A authenticator, Map<String, String> options)
			throws MissingConfigurationOptionException {
		authenticator.init(options);
		return authenticator;
	}

	/**
	 * The missing option's name is expected at the end of the exception message, which is also
	 * shown if the check fails.
	 */
	static void assertMissing(String option, ThrowingRunnable init) {
		String message = assertThrows(MissingConfigurationOptionException.class, init).getMessage();
		assertTrue(message, message.endsWith(option));
	}
}
