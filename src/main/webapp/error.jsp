<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>エラー</title></head>
<body>
<p class="message">ログインしていないか、セッションが切れています。このウィンドウを閉じて、再度ログインして下さい。</p>
<p><a href="#" onclick="window.close(); return false;">閉じる</a></p>
</body></html>
