/*
 * Handles a script upload request. It requires the logged-in user from the session and records the
 * upload and edit permission flags in the session. It then loads the role's script list and, when
 * a file was sent, saves that file into the role's script directory and rewrites the role's
 * script.csv with a new row appended. Failures set a message on the form and end early. Every path
 * returns the "success" forward, so results reach the page only through the form message and
 * session attributes.
 */
package jp.ac.fenrevio.action;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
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
import org.apache.struts.upload.FormFile;

public final class UploadScriptAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response) {
		String path = "";
		UploadScriptForm uploadForm = (UploadScriptForm) form;
		HttpSession session = request.getSession();
		
		//ユーザ情報の取得
		UserInfo userInfo = (UserInfo)session.getAttribute("userInfo");
		// Without a logged-in user nothing else is checked or set; the form only gets a fixed
		// message.
		if(userInfo == null){
        	uploadForm.setMessage("\u30e6\u30fc\u30b6\u60c5\u5831\u304c\u3042\u308a\u307e\u305b\u3093\u3002\u518d\u5ea6\u3001\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u51e6\u7406\u3057\u3066\u4e0b\u3055\u3044\u3002");
        	return mapping.findForward("success");
		}
		
		//権限に応じたCSVファイルの取得
		path = Common.getMasterDir(userInfo.getRole()) + "/" + "script.csv"; 	
		
		//Uploadの権限チェック
 		boolean isUpload = Common.isRank("script_upload", userInfo.getRank());
 		// Both outcomes are stored as the strings "true" or "false", so the session value is
 		// replaced on every request that gets this far.
 		if(isUpload) {
 			session.setAttribute("upload", "true");
 		} else {
 			session.setAttribute("upload", "false");
 		}
		// A user without upload rank stops here, before the "edit" flag is written, so that
		// attribute keeps whatever an earlier request stored.
		if(!isUpload){
        	uploadForm.setMessage("\u3053\u306e\u30e6\u30fc\u30b6\u306f\u30b9\u30af\u30ea\u30d7\u30c8\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002");
        	return mapping.findForward("success");
		}
		
 		//Editの権限チェック
 		boolean isEdit = Common.isRank("script_edit", userInfo.getRank());
 		if(isEdit) {
 			session.setAttribute("edit", "true");
 		} else {
 			session.setAttribute("edit", "false");
 		}
 		
		//スクリプトリスト取得
		List<ScriptDto> scriptData = new ArrayList<ScriptDto>();
		// FileNotFoundException must be caught before IOException, its superclass, so a missing
		// file and other read errors get different message keys.
		try {
			scriptData = DataAccess.getScriptData(userInfo.getRole());
		} catch (FileNotFoundException e) {
			uploadForm.setMessage(Common.getMessage("errors.scriptfile.notfound"));
        	return mapping.findForward("success");
		} catch (IOException e) {
			uploadForm.setMessage(Common.getMessage("errors.scriptfile.readerror"));
        	return mapping.findForward("success");
		}
		// An empty list only sets a message; processing continues, so an upload can still add the
		// first row.
		if(scriptData.size() == 0) {
			uploadForm.setMessage(Common.getMessage("errors.scriptfile.nodata"));
		}
		session.setAttribute("ScriptList", scriptData);
 		
		// スクリプトファイルのアップロード
		FormFile sendFile = uploadForm.getUpFile();

		if(sendFile != null){
			// 未選択・存在しないファイル
			if (sendFile.getFileName().trim().length() == 0) {
				uploadForm.setMessage("\u767b\u9332\u30d5\u30a1\u30a4\u30eb\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
				return mapping.findForward("success");
			}

			if (sendFile.getFileSize() == 0) {
				uploadForm.setMessage("\u6307\u5b9a\u3057\u305f\u30d5\u30a1\u30a4\u30eb\u306f\u5b58\u5728\u3057\u306a\u3044\u304b\u3001\u7a7a\u306e\u30d5\u30a1\u30a4\u30eb\u3067\u3059\u3002 Invalid File : "
						+ sendFile.getFileName());
				return mapping.findForward("success");
			}

			// サーバへ保存
			String fileName = sendFile.getFileName();
			// The client-supplied name is joined to the role's script directory as is, and an
			// existing file with that name is overwritten.
			String saveFileName = Common.getScriptDir(userInfo.getRole()) + "/" + fileName;

			try {
				// 既存ファイル同名でも上書き
				File scriptDir = new File(Common.getScriptDir(userInfo.getRole()) + "/");
				// The check uses canonical paths: with script directory /srv/s, the name "../x.sh"
				// resolves to /srv/x.sh. That fails the check and becomes an upload error before
				// anything is written.
				if (!isInsideDir(scriptDir, new File(saveFileName))) {
					throw new IOException("Invalid File : " + fileName);
				}
				InputStream inputStream = sendFile.getInputStream();
				BufferedInputStream br = new BufferedInputStream(inputStream);
				FileOutputStream os = new FileOutputStream(saveFileName);
				BufferedOutputStream bw = new BufferedOutputStream(os);
				int c;

				// Copies one byte at a time through the buffered streams until read returns -1 at
				// end of input.
				while ((c = br.read()) != -1) {
					bw.write(c);
				}

				bw.flush();
				br.close();
				bw.close();

				sendFile.destroy();

				uploadForm.setMessage("\u30c7\u30fc\u30bf\u3092\u767b\u9332\u3057\u307e\u3057\u305f\u3002");
			} catch (Exception e) {
				// Any failure, including the directory check, shows the exception text and leaves
				// script.csv untouched.
				uploadForm.setMessage("\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u30a8\u30e9\u30fc : " + e.toString());
				return mapping.findForward("success");
			}

			//CSVファイルの更新
			ScriptDto scriptDto = new ScriptDto();

			//登録ユーザの設定
			scriptDto.setUsrId(userInfo.getUserId());

			//スクリプトIDの設定
			scriptDto.setScriptId(scriptData.size() + 1);

			//グループ名の設定
			scriptDto.setGroupName(uploadForm.getGroupNm());

			//スクリプト名の設定
			scriptDto.setScriptName(uploadForm.getAnalyzeNm());

			//実行ファイル名の設定
			scriptDto.setScriptFileName(sendFile.getFileName());

			//Deleteフラグの設定
			scriptDto.setDelete_flg(0);

			// The new row's script id is size+1, so three existing rows give id 4. writeScriptFile
			// numbers rows by position, which also gives 4 for this appended row.
			scriptData.add(scriptDto);

			try {
				//CSVファイルの作成
				synchronized(DataAccess.lock_script){
					// The list was loaded before the lock was taken, and the whole file is rebuilt
					// from it.
					writeScriptFile(scriptData, path);
				}
			} catch (Exception e) {
				// If the rewrite fails, the script file saved above stays in the directory with no
				// CSV row.
				uploadForm.setMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u30d5\u30a1\u30a4\u30eb\u66f4\u65b0\u30a8\u30e9\u30fc : " + e.toString());
				return mapping.findForward("success");
			}
		}

		uploadForm.setGroupNm("");
		uploadForm.setAnalyzeNm("");

		return mapping.findForward("success");
	}

	//保存先がディレクトリ配下にあるかの判定
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Adding the trailing separator keeps a sibling such as /srv/s2 from counting as inside
		// /srv/s.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	//スクリプト管理CSVファイルの更新
	private void writeScriptFile(List<ScriptDto> scriptData, String path) throws FileNotFoundException, IOException {
		try{
			//ファイル書き込み
			CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
	 		// Each row holds the 1-based position, then user id, group, script name, file name and
	 		// delete flag, and the file is replaced in UTF-8.
	 		int line = 1;

			for(ScriptDto dto: scriptData) {
				String[] work = {
						Integer.toString(line),
						dto.getUsrId(),
						dto.getGroupName(),
						dto.getScriptName(),
						dto.getScriptFileName(),
						Integer.toString(dto.getDelete_flg()),
				};
				writer.writeNext(work);
				line++;
			}
			writer.close();
		}catch(IOException e){
			throw e;
		}
	}
}
