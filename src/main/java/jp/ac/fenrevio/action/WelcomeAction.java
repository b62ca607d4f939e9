/*
 * Checks that a user is logged in and records whether the user's rank allows script upload,
 * storing "true" or "false" in the session under "upload". Every path returns the "success"
 * forward.
 */
package jp.ac.fenrevio.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.WelcomeForm;
import jp.ac.fenrevio.util.Common;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class WelcomeAction extends Action {
    static String err_Msg = "";
    final int read_start = 2;

    public ActionForward execute(
    		ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        WelcomeForm afm = (WelcomeForm) form;
        HttpSession session = request.getSession();

        //ユーザ情報の取得
        UserInfo userInfo = (UserInfo)session.getAttribute("userInfo");
		// Without session user info the permission flag is left untouched; the form only gets a
		// fixed message.
		if(userInfo == null){
        	afm.setMessage("\u30e6\u30fc\u30b6\u60c5\u5831\u304c\u3042\u308a\u307e\u305b\u3093\u3002\u518d\u5ea6\u3001\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u51e6\u7406\u3057\u3066\u4e0b\u3055\u3044\u3002");
        	return mapping.findForward("success");
		}

        //Uploadの権限チェック
 		boolean isUpload = Common.isRank("script_upload", userInfo.getRank());
 		// The flag is written for both outcomes, so a value left by an earlier request is always
 		// replaced.
 		if(isUpload) {
 			session.setAttribute("upload", "true");
 		} else {
 			session.setAttribute("upload", "false");
 		}

        return mapping.findForward("success");
    }


}
