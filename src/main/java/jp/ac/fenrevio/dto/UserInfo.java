/*
 * Serializable bean for one user record. All four values are Strings stored as given.
 */
package jp.ac.fenrevio.dto;

import java.io.Serializable;

/***
 * ログインユーザ情報のDTO（userinfo.csv の1行）
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// ユーザID
	private String userId;
	// パスワード（MD5）
	private String password;
	// ロール
	private String role;
	// ランク
	private String rank;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Holds the stored password value as it is; nothing in this class hashes or compares it.
	 */
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
}
