<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>ログ</title></head>
<body>
<html:errors/>
<logic:present name="displayLogForm" property="messageList">
<pre><logic:iterate id="line" name="displayLogForm" property="messageList"><bean:write name="line"/>
</logic:iterate></pre>
</logic:present>
<p><a href="#" onclick="window.close(); return false;">閉じる</a></p>
</body></html>
