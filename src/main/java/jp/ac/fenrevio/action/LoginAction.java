/*
 * Handles a login request from a LoginForm, using the HTTP session to remember both the login
 * outcome and the logged-in user. If the session already holds a "userInfo", the request goes to
 * "error" without authenticating. Otherwise, missing credentials or a failed lookup set "login" to
 * "check" and forward to "login". A successful lookup rotates the session id, stores "login"="ok",
 * "userInfo" and "userid", and forwards to "success". The "check" marker only changes whether a
 * request with missing credentials also gets an error message.
 */
package jp.ac.fenrevio.action;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.LoginForm;
import jp.ac.fenrevio.util.DataAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class LoginAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		LoginForm login_form = (LoginForm) form;

		HttpSession session = request.getSession();

		String login_sts = (String) session.getAttribute("login");

		String usrid = login_form.getUsrId();
		String password = login_form.getPassword();

		// A populated "userInfo" means this session is already logged in, so the stored "userid"
		// is shown and the caller must log out before switching user.
		if (session.getAttribute("userInfo") != null) {
			String ssnid = (String) session.getAttribute("userid");
			login_form.setMessage("現在、["
					+ ssnid+"]により、ログインされています。<br/>"
					+ "他のユーザでログインしたい場合は、ログアウトしてから、ログイン処理を行って下さい。<br/>");
			return mapping.findForward("error");

		}

		// The session reaches "check" only after an earlier visit to the login page, so missing
		// credentials here are reported as an invalid access rather than treated as a first visit.
		if (login_sts != null && login_sts.equals("check")) {
			if (usrid == null || password == null) {
				login_form.setMessage("不正なアクセスです。再度、ログイン処理を行ってください。<br/>");
				session.setAttribute("login", "check");

				return mapping.findForward("login");

			} else {
				UserInfo userInfo = this.authenticateUser(usrid, password);

				// Success is decided only by a non-null, non-empty user id; because
				// authenticateUser returns a new UserInfo instead of null on lookup errors, this
				// call itself does not throw on that path.
				if (userInfo.getUserId() != null
						&& !userInfo.getUserId().equals("")) {


					// ログイン前のセッションIDは使い続けません
					request.changeSessionId();
					// changeSessionId keeps the same HttpSession object and its attributes, so
					// writing to the earlier `session` reference still updates the live session.
					session.setAttribute("login", "ok");
					session.setAttribute("userInfo", userInfo);
					session.setAttribute("userid", userInfo.getUserId());

				} else {
					login_form.setMessage("ログインに失敗しました。再度、ログイン処理を行ってください。<br/>");
					session.setAttribute("login", "check");

					return mapping.findForward("login");
				}
				return mapping.findForward("success");
			}

		} else {
			// A first visit without credentials just marks the session "check" and shows the login
			// page with no message.
			if (usrid == null || password == null) {

				session.setAttribute("login", "check");

				return mapping.findForward("login");
			} else {
				UserInfo userInfo = this.authenticateUser(usrid, password);

				if (userInfo.getUserId() != null
						&& !userInfo.getUserId().equals("")) {

					// ログイン前のセッションIDは使い続けません
					request.changeSessionId();
					session.setAttribute("login", "ok");
					session.setAttribute("userInfo", userInfo);
					session.setAttribute("userid", userInfo.getUserId());

				} else {
					login_form.setMessage("ログインに失敗しました。再度、ログイン処理を行ってください。<br/>");
					session.setAttribute("login", "check");

					return mapping.findForward("login");
				}
			}

		}

		return mapping.findForward("success");
	}

	/**
	 * Delegates to DataAccess and turns file, I/O and hash-algorithm failures into a printed stack
	 * trace plus a blank UserInfo, so execute sees a failed login instead of an exception.
	 */
	private UserInfo authenticateUser(String usrid, String password) {

		UserInfo userInfo = null;

		try {
			userInfo = DataAccess.getUserInfoByUserId(usrid,
					password);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			userInfo = new UserInfo();

		} catch (IOException e) {
			e.printStackTrace();
			userInfo = new UserInfo();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			userInfo = new UserInfo();
		}
		return userInfo;
	}

}
