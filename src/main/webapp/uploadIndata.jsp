<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>データ登録</title></head>
<body>
<h1>データ登録</h1>
<p><html:link action="/welcome">ジョブ一覧へ</html:link></p>
<p class="message"><bean:write name="uploadIndataForm" property="message" ignore="true"/></p>
<html:form action="/uploadIndata" method="post" enctype="multipart/form-data">
<p><html:radio property="upType" value="0"/>処理対象データ <html:radio property="upType" value="1"/>マスタデータ</p>
<p>ファイル <html:file property="upFile"/></p>
<html:submit value="登録"/>
</html:form>
</body></html>
