<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>ファイル選択</title></head>
<body>
<logic:present name="workMasterList" scope="session">
<logic:iterate id="file" name="workMasterList" scope="session" type="jp.ac.fenrevio.dto.FileParam">
<div style="padding-left: <%= file.getKaisoLv() * 20 %>px">
<logic:equal name="file" property="type" value="[File]">
<a href="#" data-path="<bean:write name="file" property="pathNm"/>" onclick="window.opener.pickMaster(this.getAttribute('data-path')); return false;"><bean:write name="file" property="fileNm"/></a>
</logic:equal>
<logic:notEqual name="file" property="type" value="[File]"><bean:write name="file" property="type"/> <bean:write name="file" property="fileNm"/></logic:notEqual>
</div>
</logic:iterate>
</logic:present>
<p><a href="#" onclick="window.close(); return false;">閉じる</a></p>
</body></html>
