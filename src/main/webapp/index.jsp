<% response.sendRedirect("welcome.do"); %>
