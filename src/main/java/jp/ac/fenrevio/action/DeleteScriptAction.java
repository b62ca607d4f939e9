/*
 * Handles the delete button on the script list by checking the session user and rank, then reading
 * every record of the role's script.csv under DataAccess.lock_script. Selected records whose
 * script file is writable are marked, and the CSV is rewritten without marked records, with IDs
 * renumbered from 1. Files of the dropped records are then removed by one bash command run in the
 * role's script directory, after the lock is released. Every outcome forwards to "success", with a
 * message on the UploadScriptForm and the session attribute "ScriptList" holding the list to show.
 */
package jp.ac.fenrevio.action;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.ScriptDto;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.UploadScriptForm;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * スクリプト一覧からの削除処理
 * 書き込み権限のあるスクリプトだけ削除する。
 */
public final class DeleteScriptAction extends Action {

	/**
	 * 削除ボタン処理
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

		UploadScriptForm usf = (UploadScriptForm) form;
		// Selected IDs arrive as strings and are later compared as text with CSV column 0, so "03"
		// would not match a stored "3".
		String[] del = usf.getDelArray();		//削除するレコードID
		
		// Counts only selected records whose file is writable, so the final message can report
		// fewer than were ticked.
		int delfiles = 0;						//削除するレコード数
		
		//テーブルの内容
		List<ScriptDto> scriptdatas = new ArrayList<ScriptDto>();
		
		/*
		 * セッションからユーザ情報を取得する。
		 * 存在しない場合はエラーメッセージを出す。
		 */
		usf.setMessage("");
		HttpSession session = request.getSession();
		UserInfo userInfo = (UserInfo) session.getAttribute("userInfo");
		if (userInfo == null) {
			usf.setMessage("ユーザ情報がありません。再度、ログインして処理して下さい。");
			// Storing the session's own ScriptList back keeps the previously shown list on this
			// and every other early return.
			session.setAttribute("ScriptList", session.getAttribute("ScriptList"));
			return mapping.findForward("success");
		}
		
		//ランク確認
		if (!Common.isRank("script_upload", userInfo.getRank())) {
			usf.setMessage("このユーザはスクリプト削除できません。");
			session.setAttribute("ScriptList", session.getAttribute("ScriptList"));
			return mapping.findForward("success");
		}
		
		String scriptfilename = Common.getMasterDir(userInfo.getRole()) + "/" + "script.csv";
		
		String rmlist = "";						//削除コマンド文字列

		// Checked after the rank test and before any file is opened; the array is null when
		// nothing was ticked.
		if (del == null) {						//削除スクリプトが選択されていない場合
			usf.setMessage("削除する項目を選択してください。");
			session.setAttribute("ScriptList", session.getAttribute("ScriptList"));
			return mapping.findForward("success");
		}

		try {
			// The whole read, modify and rewrite of script.csv runs under this shared lock so
			// other holders of lock_script cannot interleave with it.
			synchronized (DataAccess.lock_script) {
				/*
				 * 削除処理
				 * 選択されてるレコードだけ削除フラグを設定するが、
				 * すべてのレコードを読み込む。
				 */
				CSVReader cr = new CSVReader(new InputStreamReader(new FileInputStream(scriptfilename), "UTF-8"));
				String[] record;
				
				// Reading stops at end of file or at the first record whose first column is empty;
				// rows after such a record are not read and so are not written back.
				while ((record = cr.readNext()) != null && record[0].length() != 0) {
					ScriptDto sd = new ScriptDto();
					
					// A non-numeric ID or flag throws here and lands in the catch below before the
					// file has been reopened for writing, so the CSV is left as it was.
					sd.setScriptId(Integer.parseInt(record[0]));	//スクリプトID
					sd.setUsrId(record[1]);							//ユーザーID
					sd.setGroupName(record[2]);						//グループ名
					sd.setScriptName(record[3]);					//スクリプト名
					sd.setScriptFileName(record[4]);				//スクリプトファイル名
					sd.setDelete_flg(Integer.parseInt(record[5]));	//削除フラグ
					
					//スクリプトへの操作権限が無いテーブルデータは削除しない
					if (!chkWriteFile(Common.getScriptDir(userInfo.getRole())+"/"+sd.getScriptFileName())) {
						// canWrite is also false for a missing file, so such records keep their
						// stored flag and are never counted as deleted.
						scriptdatas.add(sd);
						continue;
					}

					for (int i=0; del != null && i<del.length; i++) {
						if (del[i].equals(record[0])) {
							sd.setDelete_flg(1);	//削除フラグを設定
							delfiles++;
							break;
						}
					}
					scriptdatas.add(sd);
				}
				cr.close();		//ファイルクローズ
				
				//削除コマンド作成
				Iterator<ScriptDto> it = scriptdatas.iterator();
				// Any record with flag 1 is dropped here, including one already flagged 1 in the
				// file, and its file name is queued for removal.
				while (it.hasNext()) {
					ScriptDto sd = it.next();
					if (sd.getDelete_flg() == 1) {
						// Each name is wrapped in single quotes, and an embedded quote becomes
						// '\'' (close, literal quote, reopen); for example a'b.sh yields rm
						// 'a'\''b.sh';
						rmlist += " rm '" + sd.getScriptFileName().replace("'", "'\\''") + "';";
						it.remove();
					}
				}

				//残ったレコードを書き戻す
				Iterator<ScriptDto> iter = scriptdatas.iterator();
				// Opening the output stream truncates the file at once, which is why the full list
				// is built before this point.
				CSVWriter cw = new CSVWriter(new OutputStreamWriter(new FileOutputStream(scriptfilename), "UTF-8"));

				// IDs are renumbered 1..n in list order; records 1, 2, 3 with 2 deleted are
				// written as 1 and 2.
				int i=1;
				while (iter.hasNext()) {
					ScriptDto sd = iter.next();
					// The same objects go into the session, so the displayed IDs match the
					// rewritten file.
					sd.setScriptId(i);						//表示用リストも振り直した番号にする
					String[] data = {
						Integer.toString(i),				//スクリプトID
						sd.getUsrId(),						//ユーザーID
						sd.getGroupName(),					//グループ名
						sd.getScriptName(),					//スクリプト名
						sd.getScriptFileName(),				//スクリプトファイル名
						Integer.toString(sd.getDelete_flg())//削除フラグ
					};
					cw.writeNext(data);
					i++;
				}
				cw.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			usf.setMessage("削除に失敗しました。");
			session.setAttribute("ScriptList", session.getAttribute("ScriptList"));
			return mapping.findForward("success");
		}			

		// The rm command runs only after the CSV is written and outside the lock.
		if (!rmlist.equals("")) {
			try {
				String[] cmd = {
					"bash",
					"-c",
					"cd " + Common.getScriptDir(userInfo.getRole()) + "/;" + rmlist
				};
				// The process is not waited on and any exception is ignored, so the success
				// message below is set whatever rm does.
				Runtime.getRuntime().exec(cmd);
			} catch(Exception ex) {
			}
		}
		
		// The count reflects records marked in this request, not files confirmed removed.
		usf.setMessage(delfiles + " 件削除しました。");
		session.setAttribute("ScriptList", scriptdatas);

		return mapping.findForward("success");
	}

	/**
	 * 書き込み権限のチェック
	 * @param path 確認ファイルパス
	 * @return true & false 書込権限有り & 書込権限無し
	 */
	private boolean chkWriteFile(String path) {
		// canWrite returns false both for a read-only file and for one that does not exist.
		File file = new File(path);
		if (file.canWrite()) {
			return true;
		}
		else {
			return false;
		}
	}
}
