/*
 * Struts form for uploading an input data file. The uploaded part arrives as a Struts FormFile in
 * upFile, and upType and message are plain strings alongside it.
 */
package jp.ac.fenrevio.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/***
 * 入力ファイルUploadのForm
 *
 */
public class UploadIndataForm extends ActionForm {

	private String message;
	private FormFile upFile;
	private String upType;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public FormFile getUpFile() {
		return upFile;
	}

	public void setUpFile(FormFile upFile) {
		this.upFile = upFile;
	}

	public String getUpType() {
		return upType;
	}

	public void setUpType(String upType) {
		this.upType = upType;
	}
}
