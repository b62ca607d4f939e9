<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>ログインエラー</title></head>
<body>
<p class="message"><bean:write name="loginForm" property="message" filter="false" ignore="true"/></p>
<p><a href="logout.jsp">ログアウト</a></p>
</body></html>
