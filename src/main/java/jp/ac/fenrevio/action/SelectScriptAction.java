/*
 * Loads the script list for the user's role and stores it in the session as "ScriptList" for the
 * selection page. It also displays, then clears, a one-time "ErrMes" message left in the session.
 * On a missing user or a read failure, the initially empty list is still stored, so the page
 * always finds a "ScriptList".
 */
package jp.ac.fenrevio.action;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.ScriptDto;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.SelectScriptForm;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class SelectScriptAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		SelectScriptForm script_form = (SelectScriptForm) form;

		List<ScriptDto> list = new ArrayList<ScriptDto>();
		
		UserInfo userInfo = null;

		script_form.setMessage("");

		HttpSession session = request.getSession();

		userInfo = (UserInfo) session.getAttribute("userInfo");

		if (userInfo == null) {

			script_form.setMessage("ユーザ情報がありません。再度、ログインして処理して下さい。");
			
			session.setAttribute("ScriptList", list);
			return mapping.findForward("success");
		}

		// Resetting "ErrMes" to "" after copying it makes the message appear on one page view
		// only.
		if (session.getAttribute("ErrMes") != null
				&& !session.getAttribute("ErrMes").equals("")) {
			script_form.setMessage(session.getAttribute("ErrMes").toString());
			session.setAttribute("ErrMes", "");
		}

		try {


			// If this throws, `list` keeps its initial empty value, which the catch blocks then
			// store.
			list = DataAccess.getScriptData(userInfo.getRole());

		} catch (FileNotFoundException e) {
			script_form.setMessage(Common
					.getMessage("errors.scriptfile.notfound"));
			session.setAttribute("ScriptList", list);
			return mapping.findForward("success");

		} catch (IOException e) {
			script_form.setMessage(Common
					.getMessage("errors.scriptfile.readerror"));
			session.setAttribute("ScriptList", list);
			return mapping.findForward("success");
		}

		// An empty result still gets stored, together with a "no data" message.
		if (list.size() == 0) {
			script_form.setMessage(Common
					.getMessage("errors.scriptfile.nodata"));
		}

		session.setAttribute("ScriptList", list);

		return mapping.findForward("success");
	}
}
