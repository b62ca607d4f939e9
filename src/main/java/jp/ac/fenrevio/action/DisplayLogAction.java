/*
 * Shows the log file named by the request parameter logFileName. After confirming the session
 * holds a user, it asks FileAccess.readLogFile for that file's lines under the user's role and
 * stores them on the DisplayLogForm. A missing file and a read failure each become a Struts global
 * error with its own message key, and every path forwards to "success".
 */
package jp.ac.fenrevio.action;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.DisplayLogForm;
import jp.ac.fenrevio.util.FileAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class DisplayLogAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response) {
		
		String logfile = request.getParameter("logFileName");
 		HttpSession session = request.getSession();
		DisplayLogForm dlf = (DisplayLogForm) form;
		UserInfo userInfo = (UserInfo) session.getAttribute("userInfo");
		
		if (userInfo == null) {
			ActionMessages errors = new ActionMessages();
			// The false argument makes Struts use the text as the literal message instead of
			// looking it up as a resource key.
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("ユーザ情報がありません。再度、ログインして処理して下さい。", false));
			saveErrors(request, errors);
			return mapping.findForward("success");
		}
		try {
			// On failure the form's message list is left as it was, and only the error message is
			// added.
			dlf.setMessageList(FileAccess.readLogFile(logfile, userInfo.getRole()));
		} catch (FileNotFoundException e) {
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.logfile.notfound"));
			saveErrors(request, errors);
		} catch (IOException e) {
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.logfile.readerror"));
			saveErrors(request, errors);
		}
		return mapping.findForward("success");
	}
}
