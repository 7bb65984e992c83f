<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<%@ include file="/WEB-INF/login-form.jspf" %>
</body>
</html>
