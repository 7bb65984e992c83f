package com.ralsalor.server.auth.host;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The realm host: does the authentication framework's part for one realm, an authenticator with a
 * login module, on the requests the filter is mapped to. Its init-params:
 * <ul>
 * <li>{@value #REALM}: the realm's name, given to the login module's createIdentity;</li>
 * <li>{@value #AUTHENTICATOR}: the class of the authenticator, a {@link UsernamePasswordAuthenticator};</li>
 * <li>{@value #LOGIN_MODULE}: the class of the login module, a {@link UserNamePasswordLoginModule};</li>
 * <li>{@value #AUTHENTICATOR}.NAME and {@value #LOGIN_MODULE}.NAME: the option NAME of the
 * authenticator and of the login module.</li>
 * </ul>
 * A request whose HTTP session holds the realm's identity passes. Otherwise an authenticator
 * processes it: a new one for each exchange, init()ed with a copy of its options, kept in the
 * session while it waits for the client's next request (CLIENT_INTERACTION_REQUIRED, its response
 * left as it wrote it). On SUCCESS a new login module, init()ed the same way, checks the
 * authentication data; when it accepts them the identity it creates is kept in the session and the
 * request goes on, else the authenticator's processAuthenticationFailure answers. A FAILURE is
 * answered 401 with its failure data as JSON, a request the authenticator does not recognize 401;
 * both end the exchange. While the request goes on, {@link RealmAuthService} gives its identity.
 */
public class RealmHostFilter implements Filter {

	public static final String REALM = "realm";
	public static final String AUTHENTICATOR = "authenticator";
	public static final String LOGIN_MODULE = "loginModule";

	private String realm;
	private Class<? extends UsernamePasswordAuthenticator> authenticatorClass;
	private Class<? extends UserNamePasswordLoginModule> loginModuleClass;
	private final Map<String, String> authenticatorOptions = new HashMap<String, String>();
	private final Map<String, String> loginModuleOptions = new HashMap<String, String>();
	private String identityAttribute;
	private String authenticatorAttribute;

	public void init(FilterConfig config) throws ServletException {
		realm = getRequiredParameter(config, REALM);
		authenticatorClass = loadClass(getRequiredParameter(config, AUTHENTICATOR), UsernamePasswordAuthenticator.class);
		loginModuleClass = loadClass(getRequiredParameter(config, LOGIN_MODULE), UserNamePasswordLoginModule.class);
		for (Enumeration<String> names = config.getInitParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (name.startsWith(AUTHENTICATOR + ".")) {
				authenticatorOptions.put(name.substring(AUTHENTICATOR.length() + 1), config.getInitParameter(name));
			} else if (name.startsWith(LOGIN_MODULE + ".")) {
				loginModuleOptions.put(name.substring(LOGIN_MODULE.length() + 1), config.getInitParameter(name));
			}
		}
		identityAttribute = RealmHostFilter.class.getName() + "." + realm + ".identity";
		authenticatorAttribute = RealmHostFilter.class.getName() + "." + realm + ".authenticator";
		// a realm that lacks an option fails at start, not at its first request
		newAuthenticator();
		newLoginModule();
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// made now: an authenticator may commit the response, and then no session cookie can be sent
		HttpSession session = request.getSession();
		UserIdentity identity = (UserIdentity) session.getAttribute(identityAttribute);
		if (identity != null) {
			proceed(request, response, chain, identity);
			return;
		}
		UsernamePasswordAuthenticator authenticator = (UsernamePasswordAuthenticator) session.getAttribute(authenticatorAttribute);
		if (authenticator == null) {
			authenticator = newAuthenticator();
		} else {
			session.removeAttribute(authenticatorAttribute);
		}
		AuthenticationResult result = authenticator.processRequest(request, response, true);
		if (result.getStatus() == AuthenticationStatus.SUCCESS) {
			UserNamePasswordLoginModule loginModule = newLoginModule();
			if (loginModule.login(authenticator.getAuthenticationData())) {
				identity = loginModule.createIdentity(realm);
				session.setAttribute(identityAttribute, identity);
				if (!authenticator.changeResponseOnSuccess(request, response)) {
					HttpServletRequest requestToProceed = authenticator.getRequestToProceed(request, response, identity);
					proceed(requestToProceed != null ? requestToProceed : request, response, chain, identity);
				}
				return;
			}
			loginModule.abort();
			result = authenticator.processAuthenticationFailure(request, response, null);
		}
		switch (result.getStatus()) {
		case CLIENT_INTERACTION_REQUIRED:
			session.setAttribute(authenticatorAttribute, authenticator);
			break;
		case REQUEST_NOT_RECOGNIZED:
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			break;
		default:
			JSONObject failureData = result.getFailureData();
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(failureData == null ? "{}" : failureData.toString());
		}
	}

	public void destroy() {
	}

	private void proceed(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
			UserIdentity identity) throws IOException, ServletException {
		UserIdentity previous = RealmAuthService.setCurrentIdentity(identity);
		try {
			chain.doFilter(request, response);
		} finally {
			RealmAuthService.setCurrentIdentity(previous);
		}
	}

	private UsernamePasswordAuthenticator newAuthenticator() throws ServletException {
		UsernamePasswordAuthenticator authenticator = newInstance(authenticatorClass);
		try {
			authenticator.init(new HashMap<String, String>(authenticatorOptions));
		} catch (MissingConfigurationOptionException e) {
			throw new ServletException("Realm " + realm + ", " + authenticatorClass.getName() + ": " + e.getMessage(), e);
		}
		return authenticator;
	}

	private UserNamePasswordLoginModule newLoginModule() throws ServletException {
		UserNamePasswordLoginModule loginModule = newInstance(loginModuleClass);
		try {
			loginModule.init(new HashMap<String, String>(loginModuleOptions));
		} catch (MissingConfigurationOptionException e) {
			throw new ServletException("Realm " + realm + ", " + loginModuleClass.getName() + ": " + e.getMessage(), e);
		}
		return loginModule;
	}

	private String getRequiredParameter(FilterConfig config, String name) throws ServletException {
		String value = config.getInitParameter(name);
		if (value == null || value.trim().length() == 0) {
			throw new ServletException("Filter " + config.getFilterName() + " lacks the init-param " + name);
		}
		return value.trim();
	}

	private <T> Class<? extends T> loadClass(String className, Class<T> type) throws ServletException {
		try {
			return Class.forName(className).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new ServletException("Realm " + realm + ": no class " + className, e);
		} catch (ClassCastException e) {
			throw new ServletException("Realm " + realm + ": " + className + " is not a " + type.getName(), e);
		}
	}

	private <T> T newInstance(Class<T> type) throws ServletException {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException("Realm " + realm + ": cannot create " + type.getName(), e);
		}
	}
}
