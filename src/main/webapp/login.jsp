<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>ログイン</title></head>
<body>
<h1>ログイン</h1>
<p class="message"><bean:write name="loginForm" property="message" filter="false" ignore="true"/></p>
<html:form action="/login" focus="usrId">
<p>ユーザID <html:text property="usrId"/></p>
<p>パスワード <html:password property="password" redisplay="false"/></p>
<html:submit value="ログイン"/>
</html:form>
</body></html>
