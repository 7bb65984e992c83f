/*
 * Login module that denies every attempt: login always returns false, createIdentity throws if it
 * is reached, and logout and abort have no state to clear.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.util.Map;

public class RejectingLoginModule extends UserNamePasswordLoginModule {
        
	public boolean login(Map<String, Object> authenticationData) {
		return false;
	}

	public void logout() {
	}

	public void abort() {
	}

	public synchronized UserIdentity createIdentity(String loginModule){
		throw new RuntimeException("This Login Module does not allow access to resource");
	}

}
