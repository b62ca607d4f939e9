<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>エラー</title></head>
<body>
<p class="message">指定されたユーザIDはログイン中のユーザのものではありません。</p>
<p><a href="welcome.do">ジョブ一覧へ</a></p>
</body></html>
