/*
 * Struts form for uploading scripts. It carries the uploaded file as a Struts FormFile, the group
 * and analysis names entered with it, a message string and a string array in delArray.
 */
package jp.ac.fenrevio.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/***
 * スクリプトUploadのForm
 *
 */
public class UploadScriptForm extends ActionForm {

	private String message;
	/**
	 * アップファイル
	 */
	private FormFile upFile;
	/**
	 * 機能名
	 */
	private String groupNm;
	
	/**
	 * 解析処理名
	 */
	private String analyzeNm;
	
	/**
	 * delArray is null until set, and the getter returns the stored array itself, so a caller that
	 * changes the array changes the form's state.
	 */
	private String[] delArray;
	
	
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

	public String getAnalyzeNm() {
		return analyzeNm;
	}
	public void setAnalyzeNm(String analyzeNm) {
		this.analyzeNm = analyzeNm;
	}
	public String getGroupNm() {
		return groupNm;
	}
	public void setGroupNm(String groupNm) {
		this.groupNm = groupNm;
	}
	public String[] getDelArray() {
		return delArray;
	}
	public void setDelArray(String[] delArray) {
		this.delArray = delArray;
	}
}
