<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %><!DOCTYPE html>
<html>
<head><title>Login failed</title></head>
<body>
<h1>Login failed</h1>
<%
	String errorMessage = request.getParameter("errorMessage");
	if (errorMessage != null) {
%><p class="error"><%= HtmlUtils.htmlEscape(errorMessage) %></p>
<%
	}
%><%@ include file="/WEB-INF/login-form.jspf" %>
</body>
</html>
