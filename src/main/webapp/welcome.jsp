<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>ジョブ一覧</title>
<script type="text/javascript">
// errflg as Common's flg_ constants name it
var STATES = {"0": "正常", "1": "待機中", "2": "実行中", "3": "エラー"};
var DOWNLOAD = "<bean:message key="common.download"/>";

function childText(el, name) {
	var n = el.getElementsByTagName(name)[0];
	return n && n.firstChild ? n.firstChild.nodeValue : "";
}

function cell(row, content) {
	var td = row.insertCell(-1);
	if (typeof content === "string") {
		td.textContent = content;
	} else {
		td.appendChild(content);
	}
}

function showJobs(doc) {
	var root = doc.documentElement;
	document.getElementById("currenttime").textContent = childText(root, "currenttime");
	document.getElementById("joberror").textContent = childText(root, "error");
	var body = document.getElementById("jobs");
	body.innerHTML = "";
	var jobs = root.getElementsByTagName("job");
	for (var i = 0; i < jobs.length; i++) {
		var id = childText(jobs[i], "jobid");
		var row = body.insertRow(-1);
		var check = document.createElement("input");
		check.type = "checkbox";
		check.name = "delArray";
		check.value = id;
		cell(row, check);
		var log = document.createElement("a");
		log.href = "#";
		log.textContent = id;
		log.onclick = (function (jobid) {
			return function () {
				window.open("displayLog.do?logFileName=" + jobid, "log", "width=700,height=500,scrollbars=yes");
				return false;
			};
		})(id);
		cell(row, log);
		cell(row, childText(jobs[i], "jobname"));
		cell(row, childText(jobs[i], "registtime"));
		cell(row, childText(jobs[i], "starttime"));
		cell(row, childText(jobs[i], "endtime"));
		cell(row, STATES[childText(jobs[i], "errflg")] || "");
		var download = document.createElement("input");
		download.type = "submit";
		download.name = "method";
		download.value = DOWNLOAD;
		download.onclick = (function (jobid) {
			return function () { this.form.dlNo.value = jobid; };
		})(id);
		cell(row, download);
	}
}

function loadJobs() {
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "displayJobList.do?t=" + new Date().getTime());
	xhr.onload = function () {
		if (xhr.responseXML) {
			showJobs(xhr.responseXML);
		}
	};
	xhr.send();
}
</script>
</head>
<body onload="loadJobs()">
<h1>ジョブ一覧</h1>
<p>
<html:link action="/selectScript">解析実行</html:link>
<logic:equal name="upload" scope="session" value="true">| <html:link action="/uploadScript">スクリプト管理</html:link></logic:equal>
| <html:link action="/uploadIndata">データ登録</html:link>
| <a href="logout.jsp">ログアウト</a>
</p>
<html:errors/>
<p class="message"><bean:write name="welcomeForm" property="message" ignore="true"/></p>
<p><bean:write name="welcomeForm" property="updatetime" ignore="true"/></p>
<p><span id="currenttime"></span> <span id="joberror"></span> <a href="#" onclick="loadJobs(); return false;">更新</a></p>
<html:form action="/welcomeView">
<html:hidden property="dlNo"/>
<table border="1">
<thead><tr><th></th><th>ID</th><th>ジョブ名</th><th>登録日時</th><th>開始日時</th><th>終了日時</th><th>状態</th><th>結果</th></tr></thead>
<tbody id="jobs"></tbody>
</table>
<html:submit property="method"><bean:message key="common.delete.label"/></html:submit>
</html:form>
</body></html>
