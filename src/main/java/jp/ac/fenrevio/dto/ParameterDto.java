/*
 * Plain serializable bean for one script parameter; every property except the upload is a String
 * stored as given, with no parsing or checks, and initial carries either the script's default or
 * what the user typed.
 */
package jp.ac.fenrevio.dto;

import java.io.Serializable;

import org.apache.struts.upload.FormFile;

/***
 * スクリプトの外部変数（@変数名:ラベル:種別[:初期値][:コメントタイトル:コメント]@）1件のDTO
 */
public class ParameterDto implements Serializable {

	private static final long serialVersionUID = 1L;

	// 変数名
	private String var;
	// ラベル
	private String label;
	// 種別
	private String type;
	// 初期値（画面の入力値）
	private String initial;
	// コメントタイトル
	private String commenttitle;
	// コメント
	private String comment;
	// アップロードファイル
	private transient FormFile upfile;

	public String getVar() {
		return var;
	}
	public void setVar(String var) {
		this.var = var;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getInitial() {
		return initial;
	}
	public void setInitial(String initial) {
		this.initial = initial;
	}
	public String getCommenttitle() {
		return commenttitle;
	}
	public void setCommenttitle(String commenttitle) {
		this.commenttitle = commenttitle;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Returns null once the DTO has been serialized and restored, because the field is transient;
	 * only the String properties survive in a serialized session.
	 */
	public FormFile getUpfile() {
		return upfile;
	}
	public void setUpfile(FormFile upfile) {
		this.upfile = upfile;
	}
}
