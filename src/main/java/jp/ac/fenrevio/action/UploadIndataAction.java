/*
 * Saves an uploaded file into the role's input-data directory when upType is "0", or into its
 * master-data directory for any other value. The upload is rejected with a message if no file name
 * was chosen, the file is empty, or its resolved path falls outside the target directory. An
 * accepted upload is copied byte by byte, and its temporary data is then released. With no upload
 * at all, upType defaults to "0". Every path forwards to "success".
 */
package jp.ac.fenrevio.action;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.UploadIndataForm;
import jp.ac.fenrevio.util.Common;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public final class UploadIndataAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		UploadIndataForm upload_form = (UploadIndataForm) form;

		FormFile upFile = upload_form.getUpFile();

		UserInfo userInfo = null;

		userInfo = (UserInfo) request.getSession().getAttribute("userInfo");

		if (userInfo == null) {
			upload_form
					.setMessage("ユーザ情報がありません。再度、ログインして処理して下さい。");
			return mapping.findForward("success");
		}

		if (upFile != null) {
			// A blank file name means the user submitted the form without choosing a file.
			if (upFile.getFileName().trim().length() == 0) {
				upload_form.setMessage("登録ファイルを選択してください。");
				return mapping.findForward("success");
			}

			if (upFile.getFileSize() == 0) {
				upload_form
						.setMessage("指定したファイルは存在しないか、空のファイルです。 Invalid File : "
								+ upFile.getFileName());
				return mapping.findForward("success");
			}

			String destFile = "";
			String destDir = "";
			String FileTypeName = "";

			// Only the exact string "0" selects input data; any other upType value selects master
			// data.
			if (upload_form.getUpType().equals("0")) {
				destDir = Common.getIndataDir(userInfo.getRole());
				destFile = destDir + "/"
						+ upFile.getFileName();
				FileTypeName = "処理対象データ";
			} else {
				destDir = Common.getInmasterDir(userInfo.getRole());
				destFile = destDir + "/"
						+ upFile.getFileName();
				FileTypeName = "マスタデータ";
			}

			try {

				// The destination comes from the client-supplied file name, so a name like
				// "../x.csv" that resolves outside destDir is refused before any file is opened.
				if (!isInsideDir(destDir, destFile)) {
					upload_form
							.setMessage("指定したファイルは登録できません。 Invalid File : "
									+ upFile.getFileName());
					return mapping.findForward("success");
				}

				InputStream inputStream = upFile.getInputStream();

				BufferedInputStream br = new BufferedInputStream(inputStream);

				FileOutputStream fileOutputStream = new FileOutputStream(destFile);

				BufferedOutputStream bw = new BufferedOutputStream(fileOutputStream);

				int c;
				// Copies one byte at a time; the buffered streams keep this from becoming one
				// system call per byte.
				while( (c = br.read()) != -1 ) {
					bw.write( c );
				}

				bw.flush();
				br.close();
				bw.close();

				upFile.destroy();

				upload_form.setMessage(FileTypeName + "を登録しました。");

			} catch (Exception e) {
				// Any failure during the check or the copy is shown with the exception's text.
				upload_form.setMessage("アップロードエラー : " + e.toString());
				return mapping.findForward("success");
			}

		} else {
			upload_form.setUpType("0");
		}

		return mapping.findForward("success");
	}

	/**
	 * Both paths are canonicalised and a trailing separator is added to the base, so "/data/in"
	 * does not accept "/data/input/x.csv", while "/data/in/x.csv" passes.
	 */
	private boolean isInsideDir(String dir, String path) throws IOException {
		String base = new File(dir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}
}
