package com.ralsalor.server.auth.host;

import com.ralsalor.server.auth.api.UserIdentity;

/**
 * Tells the code serving a request which user the realm host authenticated for it. The bean
 * "authService" of the application context is one; {@link RealmHostFilter} sets the identity for
 * the request it lets through and clears it when the request is served.
 */
public class RealmAuthService {

	private static final ThreadLocal<UserIdentity> CURRENT_IDENTITY = new ThreadLocal<UserIdentity>();

	/** The identity of the request being served, or null outside a request the realm host let through. */
	public UserIdentity getUserRealmIdentity() {
		return CURRENT_IDENTITY.get();
	}

	/** Makes the identity the current thread's (null clears it) and gives back the one it had. */
	static UserIdentity setCurrentIdentity(UserIdentity identity) {
		UserIdentity previous = CURRENT_IDENTITY.get();
		if (identity == null) {
			CURRENT_IDENTITY.remove();
		} else {
			CURRENT_IDENTITY.set(identity);
		}
		return previous;
	}
}
