/*
 * Writes edited script text from an EditScriptForm back to the script's file. It loads the script
 * record by id and the user's role and copies the record's fields onto the form. It then refuses
 * the save, with a message, if the user's rank lacks "script_edit", the file is missing from the
 * role's script directory, the record is flagged deleted, or the file is not writable. Otherwise
 * it normalises line endings and writes through FileAccess. Every outcome forwards to "success",
 * and the result is reported only in the form's message.
 */
package jp.ac.fenrevio.action;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

public final class SaveScriptAction extends Action {


	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		EditScriptForm script_form = (EditScriptForm) form;
		int scriptid = script_form.getScriptId();
		script_form.setMessage("");
		
		
		ScriptDto dto = null;
		UserInfo userInfo = null;
		StringBuffer scriptdata = null;
		String savefile = "";
		
		userInfo = (UserInfo) request.getSession().getAttribute("userInfo");
		
		if (userInfo == null) {
			script_form.setMessage("ユーザ情報がありません。再度、ログインして処理して下さい。");
			return mapping.findForward("success");
		}

		try {

			// Struts 1 uses one Action instance per mapping, so locking on `this` makes the load,
			// check and write sequence run one request at a time for this action.
			synchronized (this) {
				dto = DataAccess.getScriptDataByScriptId(scriptid, userInfo.getRole());
				savefile=dto.getScriptFileName();
				
				script_form.setUsrId(dto.getUsrId());
				script_form.setGroupName(dto.getGroupName());
				script_form.setScriptName(dto.getScriptName());
				script_form.setScriptFileName(dto.getScriptFileName());
				script_form.setDelete_flg(dto.getDelete_flg());



				// The rank check comes after the form is populated, so a refused save still
				// redisplays the script's details.
				if (!Common.isRank("script_edit", userInfo.getRank())) {

					script_form.setMessage("このユーザはスクリプト保存できません。");
					return mapping.findForward("success");
				}

				// The path is the role's script directory, a "/", and the file name taken from the
				// record rather than from the request.
				if (!chkFile(Common.getScriptDir(userInfo.getRole()) + "/"
						+ dto.getScriptFileName())) {
					script_form.setMessage("該当スクリプトファイルがありません。["
							+ dto.getScriptFileName() + "]");
					return mapping.findForward("success");
				}

				if (dto.getDelete_flg() == 1) {
					script_form.setMessage("このスクリプトは削除されています。["
							+ dto.getScriptFileName() + "]");
					return mapping.findForward("success");
				}

				if (!chkWriteFile(Common.getScriptDir(userInfo.getRole()) + "/"
						+ dto.getScriptFileName())) {
					script_form.setMessage("このスクリプトは書き込みできません。["
							+ dto.getScriptFileName() + "]");
					return mapping.findForward("success");
				}

				String str = script_form.getScriptData();
				// Windows line endings become Unix ones, for example "a\r\nb" becomes "a\nb"; a
				// lone "\r" is left untouched.
				str = str.replaceAll("\r\n", "\n"); 
				scriptdata = new StringBuffer(str);

				// The form's file name was just set from the record, so this writes the same file
				// that passed the existence and writability checks.
				FileAccess.saveScriptData(
						script_form.getScriptFileName(), scriptdata, userInfo.getRole());

			}

		} catch (IOException e) {

			// Any IOException, whether from the lookup or the write, is reported with the same
			// generic file error message.
			script_form.setMessage(Common
					.getMessage("errors.jobfile.readerror"));
			return mapping.findForward("success");
		}
		
		script_form.setMessage("["+savefile + "] ファイルを保存しました。");

		return mapping.findForward("success");
	}

	private boolean chkFile(String scriptname) {
		File file = new File(scriptname);
		return file.exists();
	}

	/**
	 * canWrite also returns false for a missing file, but chkFile has already rejected that case.
	 */
	private boolean chkWriteFile(String scriptname) {
		File file = new File(scriptname);
		return file.canWrite();
	}

}
