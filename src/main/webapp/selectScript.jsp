<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>スクリプト一覧</title></head>
<body>
<h1>スクリプト一覧</h1>
<p><html:link action="/welcome">ジョブ一覧へ</html:link></p>
<p class="message"><bean:write name="selectScriptForm" property="message" ignore="true"/></p>
<table border="1">
<tr><th>分類</th><th>スクリプト名</th><th></th></tr>
<logic:iterate id="script" name="ScriptList" scope="session">
<tr>
<td><bean:write name="script" property="groupName"/></td>
<td><html:link action="/analyze" paramId="scriptId" paramName="script" paramProperty="scriptId"><bean:write name="script" property="scriptName"/></html:link></td>
<td><html:link action="/editScript" paramId="scriptFileId" paramName="script" paramProperty="scriptId">スクリプト表示</html:link></td>
</tr>
</logic:iterate>
</table>
</body></html>
