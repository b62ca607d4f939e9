<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>解析実行</title>
<script type="text/javascript">
var masterField;

function openMaster(field) {
	masterField = field;
	window.open("selectMaster.do", "master", "width=500,height=500,scrollbars=yes");
}

function pickMaster(path) {
	document.getElementById(masterField).value = path;
}

function openIndata() {
	window.open("selectIndata.do", "indata", "width=500,height=500,scrollbars=yes");
}

function pickIndata(path) {
	var item = document.createElement("li");
	var input = document.createElement("input");
	input.type = "hidden";
	input.name = "selectedIndataList";
	input.value = path;
	item.appendChild(input);
	item.appendChild(document.createTextNode(path));
	document.getElementById("indata").appendChild(item);
}
</script>
</head>
<body>
<h1>解析実行 <bean:write name="analyzeForm" property="scriptName" ignore="true"/></h1>
<p><html:link action="/selectScript">スクリプト一覧へ</html:link></p>
<p class="message"><bean:write name="analyzeForm" property="message" ignore="true"/></p>
<html:form action="/analyzeCreate" method="post" enctype="multipart/form-data">
<html:hidden property="scriptId"/>
<html:hidden property="scriptName"/>
<html:hidden property="scriptFileName"/>
<table border="1">
<logic:present name="initParamList">
<logic:iterate id="parameter" name="initParamList" indexId="i">
<tr>
<th><bean:write name="parameter" property="label"/></th>
<td>
<input type="hidden" name="param[<%= i %>].var" value="<bean:write name="parameter" property="var"/>"/>
<logic:equal name="parameter" property="type" value="uploadfile">
<input type="file" name="param[<%= i %>].upfile"/>
</logic:equal>
<logic:notEqual name="parameter" property="type" value="uploadfile">
<input type="text" id="param<%= i %>" name="param[<%= i %>].initial" value="<bean:write name="parameter" property="initial"/>"/>
</logic:notEqual>
<logic:equal name="parameter" property="type" value="master">
<button type="button" onclick="openMaster('param<%= i %>')">選択</button>
</logic:equal>
</td>
<td><bean:write name="parameter" property="commenttitle"/> <bean:write name="parameter" property="comment"/></td>
</tr>
</logic:iterate>
</logic:present>
<logic:equal name="analyzeForm" property="isfiles" value="1">
<tr><th>入力ファイル</th><td><ul id="indata"></ul><button type="button" onclick="openIndata()">選択</button></td><td></td></tr>
</logic:equal>
</table>
<html:submit value="実行"/>
</html:form>
</body></html>
