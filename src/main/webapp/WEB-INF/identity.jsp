<%@ page contentType="text/plain; charset=UTF-8" import="com.ralsalor.server.auth.api.UserIdentity,com.ralsalor.server.auth.host.RealmAuthService,org.springframework.web.context.support.WebApplicationContextUtils" %><%
	UserIdentity identity = WebApplicationContextUtils.getRequiredWebApplicationContext(application)
			.getBean("authService", RealmAuthService.class).getUserRealmIdentity();
	if (identity == null) {
		out.println("No identity");
	} else {
		out.println("User: " + identity.name);
		out.println("Display name: " + identity.displayName);
		out.println("Realm: " + identity.loginModule);
	}
%>
