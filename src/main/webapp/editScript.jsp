<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>スクリプト</title></head>
<body>
<h1>スクリプト</h1>
<p><html:link action="/selectScript">スクリプト一覧へ</html:link></p>
<p class="message"><bean:write name="editScriptForm" property="message" ignore="true"/></p>
<p>分類: <bean:write name="editScriptForm" property="groupName" ignore="true"/>
 スクリプト名: <bean:write name="editScriptForm" property="scriptName" ignore="true"/>
 ファイル名: <bean:write name="editScriptForm" property="scriptFileName" ignore="true"/></p>
<logic:equal name="edit" scope="session" value="true">
<html:form action="/saveScript">
<html:hidden property="scriptId"/>
<html:textarea property="scriptData" rows="25" cols="100"/><br/>
<html:submit value="保存"/>
</html:form>
</logic:equal>
<logic:notEqual name="edit" scope="session" value="true">
<textarea rows="25" cols="100" readonly="readonly"><bean:write name="editScriptForm" property="scriptData" ignore="true"/></textarea>
</logic:notEqual>
</body></html>
