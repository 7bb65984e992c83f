package com.ralsalor.server.auth.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForwardUtils {

	private ForwardUtils() {
	}

	/** Forwards the request to a URL of this web application. */
	public static void forwardToUrl(String url, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		request.getRequestDispatcher(url).forward(request, response);
	}
}
