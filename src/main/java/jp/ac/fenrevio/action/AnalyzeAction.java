/*
 * Prepares the analysis input screen for one script: it loads the script record for the session
 * user's role, copies its fields into the form, confirms the script file exists in the role's
 * script directory, and reads the script's parameter list and the getScriptIsFiles value. The
 * parameters go to the request as "initParamList", and the form carries everything else to the
 * "success" view. A missing login or a missing script file sends the user back to "rtnSelect" with
 * the message in the session. Read failures instead put a message on the form and still forward to
 * "success".
 */
package jp.ac.fenrevio.action;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.ParameterDto;
import jp.ac.fenrevio.dto.ScriptDto;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.AnalyzeForm;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;
import jp.ac.fenrevio.util.FileAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stateless Struts action; every per-request value lives in the form, request or session.
 */
public final class AnalyzeAction extends Action {

    /** 
     * Method execute
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // フォームのインスタンスを取得する
        AnalyzeForm analyzeForm = (AnalyzeForm) form;
        
        ScriptDto sDto = null;
        
		// HTTPセッションを取得します
		HttpSession session = request.getSession();
       
		// セッション情報よりユーザー情報を取得します
		UserInfo userinfo  = (UserInfo)session.getAttribute("userInfo");
		// The error goes into the session rather than the form because the request is forwarded to
		// the selection screen, not to this action's own view.
		if (userinfo == null) {
	        session.setAttribute("ErrMes", "ユーザ情報がありません。再度、ログインして処理して下さい。");
			return(mapping.findForward("rtnSelect"));		
		}

        // Only FileNotFoundException and IOException are caught here, and both still reach the
        // "success" forward, so the view can be shown without "initParamList" set.
        try {

			//--------------------------------------------------------------
        	// スクリプト情報の取得
			//--------------------------------------------------------------
			sDto = DataAccess.getScriptDataByScriptId(analyzeForm.getScriptId(), userinfo.getRole());
			// The form's script id is overwritten with the id from the loaded record, so later
			// steps use the record's value.
			analyzeForm.setScriptId(sDto.getScriptId());
			analyzeForm.setUsrId(sDto.getUsrId());
			analyzeForm.setGroupName(sDto.getGroupName());
			analyzeForm.setScriptName(sDto.getScriptName());
			analyzeForm.setScriptFileName(sDto.getScriptFileName());
			analyzeForm.setDelete_flg(sDto.getDelete_flg());

			//--------------------------------------------------------------
        	// スクリプトファイルの存在チェック
			//--------------------------------------------------------------
			if(!this.chkFile(Common.getScriptDir(userinfo.getRole()) + "/" + sDto.getScriptFileName())) {
				// The file path is the role's script directory plus the stored file name, checked
				// before any parsing so a missing file gets its own message.
				session.setAttribute("ErrMes", "スクリプトファイルが存在しません。");
				return(mapping.findForward("rtnSelect"));		
			}

			//--------------------------------------------------------------
            // スクリプトファイルのパラメータ一覧を取得します
			//--------------------------------------------------------------
            List<ParameterDto> parmList = 
                        FileAccess.getScriptParameter(sDto.getScriptFileName(), userinfo.getRole());
            
            //--------------------------------------------------------------
            // スクリプトファイルの入力ファイル列挙マクロ一覧を取得します
            //--------------------------------------------------------------
            int isfiles = FileAccess.getScriptIsFiles(sDto.getScriptFileName(), userinfo.getRole());
            // The count goes on the form, while the parameter list goes on the request.
            analyzeForm.setIsfiles(isfiles);
            
            // リクエストに設定します
            request.setAttribute("initParamList",parmList);
        }
        catch(FileNotFoundException ffexp) {
            // スクリプトファイルが存在しない場合
            analyzeForm.setMessage(Common.getMessage("errors.jobfile.notfound"));
        } catch (IOException ioexp) {
            // スクリプトファイルの読み込みに失敗した場合
    		analyzeForm.setMessage(Common.getMessage("errors.jobfile.readerror"));            
        }
                

        // 成功
        return mapping.findForward("success");
    }


	/**
	 * ファイルの存在チェック
	 * @param filePath ファイルパス
	 */
	private boolean chkFile(String filePath) {

		// Only File.exists is tested, so a directory at that path also counts as present.
		File file = new File(filePath);

		return(file.exists());
	}
}
