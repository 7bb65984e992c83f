// Stand-in for the application server's WSSubject, which is not rebuilt here: it reads the
// caller from the javax.security.auth.Subject of the current access control context.
package com.ibm.websphere.security.auth;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

public class WSSubject {

	private WSSubject() {
	}

	/** The name of the caller's principal, or null when no subject or principal is there. */
	@SuppressWarnings("removal")
	public static String getCallerPrincipal() {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			return null;
		}
		Iterator<Principal> principals = subject.getPrincipals().iterator();
		return principals.hasNext() ? principals.next().getName() : null;
	}
}
