/*
 * Opens the edit page for one script. It looks up the record by the scriptFileId parameter under
 * the user's role and copies its fields onto the EditScriptForm. The session attribute "edit" is
 * set to "true" only when the rank allows script_edit and the script file is writable. File
 * content is loaded unless the file is missing or the record is flagged deleted, and every outcome
 * forwards to "success", with any problem set as the form message.
 */
package jp.ac.fenrevio.action;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.ScriptDto;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.EditScriptForm;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;
import jp.ac.fenrevio.util.FileAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 各スクリプトの編集ボタン処理
 * 設定ページへ移動
 * スクリプトIDからファイル番号を検索して、該当スクリプトの名前をリストに表示
 */
public final class EditScriptAction extends Action {
	/**
	 * 編集ボタン処理
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The ActionForm for this request
	 * @param request The httpServletRequest
	 * @param response The httpServletResponse
	 * @return The ActionForward instance 
	 */
	public ActionForward execute( 
			ActionMapping mapping, ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		// The ID is parsed before the session check, so a missing or non-numeric parameter throws
		// NumberFormatException out of execute.
		int scriptId = Integer.parseInt(request.getParameter("scriptFileId"));		//スクリプトID
		EditScriptForm sf = (EditScriptForm) form;				//スクリプトフォーム
		sf.setMessage("");

		/*
		 * セッションからユーザ情報を取得する。
		 * 存在しない場合はエラーメッセージを出す。
		 */
		HttpSession session =request.getSession();
		UserInfo userInfo = (UserInfo) session.getAttribute("userInfo");
		if (userInfo == null) {
			sf.setMessage("ユーザ情報がありません。再度、ログインして処理して下さい。");//エラーメッセージ
			return mapping.findForward("success");
		}

		try {
			/*
			 * スクリプトウィンドウへ情報転記
			 */
			ScriptDto sd = DataAccess.getScriptDataByScriptId(
					scriptId, userInfo.getRole());
			// The record's fields are copied before the existence and delete checks, so the form
			// shows them even when the content cannot be loaded.
			sf.setScriptId(sd.getScriptId());
			sf.setUsrId(sd.getUsrId());
			sf.setGroupName(sd.getGroupName());
			sf.setScriptName(sd.getScriptName());
			sf.setScriptFileName(sd.getScriptFileName());
			sf.setDelete_flg(sd.getDelete_flg());
			
			//編集タグ見るだけ？設定
			if(Common.isRank("script_edit", userInfo.getRank())){
				session.setAttribute("edit","true");
			}else{
				session.setAttribute("edit","false");
			}
			//スクリプトへの操作権限が無い場合、編集は行えない
			if(!chkWriteFile(Common.getScriptDir(userInfo.getRole())+"/"+sd.getScriptFileName())){
				// A non-writable file forces read-only whatever the rank allows; canWrite is also
				// false when the file does not exist.
				session.setAttribute("edit","false");
			}
			
			//スクリプトファイルが存在しない場合
			if (!chkFile(Common.getScriptDir(userInfo.getRole())+"/"+sd.getScriptFileName())) {
				// Existence is checked before the delete flag, so a deleted record whose file is
				// already gone reports a missing file.
				sf.setMessage("該当スクリプトファイルがありません。["+sd.getScriptFileName()+"]");
				return mapping.findForward("success");
			}else if(sd.getDelete_flg()==1){
				sf.setMessage("このスクリプトは削除されています。["+sd.getScriptFileName()+"]");
				return mapping.findForward("success");
			}
			
			// Content is read through FileAccess by file name and role, and the returned object is
			// converted to a String for the form.
			sf.setScriptData(
					FileAccess.getScriptData(
							sd.getScriptFileName(), userInfo.getRole()).toString());
		} catch (FileNotFoundException e) {
			// These messages come from Common.getMessage using the job file keys, for both a
			// missing file and a read failure.
			sf.setMessage(Common.getMessage("errors.jobfile.notfound"));
		} catch (IOException e) {
			sf.setMessage(Common.getMessage("errors.jobfile.readerror"));
		}
		return mapping.findForward("success");
	}
	
	/**
	 * ファイル存在チェック
	 * @param path 確認ファイルパス
	 * @return true & false ファイル有り & ファイル無し
	 */
	private boolean chkFile(String path) {
		// Only existence is tested here; write permission is checked separately by chkWriteFile.
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 書き込み権限のチェック
	 * @param path 確認ファイルパス
	 * @return true & false 書込権限有り & 書込権限無し
	 */
	private boolean chkWriteFile(String path) {
		File file = new File(path);
		if (file.canWrite()) {
			return true;
		}
		else {
			return false;
		}
	}
}
