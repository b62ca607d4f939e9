<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>スクリプト管理</title></head>
<body>
<h1>スクリプト管理</h1>
<p><html:link action="/welcome">ジョブ一覧へ</html:link></p>
<p class="message"><bean:write name="uploadScriptForm" property="message" ignore="true"/></p>
<html:form action="/deleteScript">
<table border="1">
<tr><th></th><th>分類</th><th>スクリプト名</th><th>ファイル名</th></tr>
<logic:present name="ScriptList" scope="session">
<logic:iterate id="script" name="ScriptList" scope="session">
<tr>
<td><input type="checkbox" name="delArray" value="<bean:write name="script" property="scriptId"/>"/></td>
<td><bean:write name="script" property="groupName"/></td>
<td><html:link action="/editScript" paramId="scriptFileId" paramName="script" paramProperty="scriptId"><bean:write name="script" property="scriptName"/></html:link></td>
<td><bean:write name="script" property="scriptFileName"/></td>
</tr>
</logic:iterate>
</logic:present>
</table>
<html:submit value="削除"/>
</html:form>
<h2>スクリプト登録</h2>
<html:form action="/uploadScript" method="post" enctype="multipart/form-data">
<p>分類 <html:text property="groupNm"/></p>
<p>解析処理名 <html:text property="analyzeNm"/></p>
<p>ファイル <html:file property="upFile"/></p>
<html:submit value="登録"/>
</html:form>
</body></html>
