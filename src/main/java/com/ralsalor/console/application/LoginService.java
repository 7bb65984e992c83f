/*
 * Parses the classpath file authenticationConfig.xml once, in the constructor. Each securityTest
 * element's name attribute maps to a SecurityTestArray that holds the realm attributes of its test
 * elements, in document order. getSecurityTest then only looks names up in that map.
 */
package com.ralsalor.console.application;

import com.ralsalor.core.auth.impl.SecurityTestArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The security tests of the authentication configuration, the classpath file
 * authenticationConfig.xml.
 */
public class LoginService {

	public static final String CONFIGURATION_FILE = "authenticationConfig.xml";

	private final Map<String, SecurityTestArray> securityTests = new HashMap<String, SecurityTestArray>();

	public LoginService() throws Exception {
		InputStream in = LoginService.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE);
		if (in == null) {
			throw new IllegalStateException(CONFIGURATION_FILE + " not found on the classpath");
		}
		try {
			// getElementsByTagName searches the whole document, so securityTest elements are found
			// at any depth; test elements are likewise found anywhere inside each one.
			NodeList tests = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("securityTest");
			for (int i = 0; i < tests.getLength(); i++) {
				Element test = (Element) tests.item(i);
				List<String> realms = new ArrayList<String>();
				NodeList tested = test.getElementsByTagName("test");
				for (int j = 0; j < tested.getLength(); j++) {
					realms.add(((Element) tested.item(j)).getAttribute("realm"));
				}
				String name = test.getAttribute("name");
				// A later securityTest with the same name replaces the earlier one.
				securityTests.put(name, new SecurityTestArray(name, realms));
			}
		} finally {
			in.close();
		}
	}

	/** The security test of that name, or null. */
	public SecurityTestArray getSecurityTest(String name) {
		return securityTests.get(name);
	}
}
