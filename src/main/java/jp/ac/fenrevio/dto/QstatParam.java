/*
 * Plain serializable bean for one line of qstat output, limited to its first five columns. Every
 * value, job id and priority included, is kept as an unparsed String, so no numeric conversion or
 * range check happens here.
 */
package jp.ac.fenrevio.dto;

import java.io.Serializable;

/***
 * qstat結果1行分（先頭5項目）のDTO
 */
public class QstatParam implements Serializable {

	private static final long serialVersionUID = 1L;

	// ジョブID
	private String jobID;
	// 優先度
	private String prior;
	// ジョブ名（接頭辞を除いた実行ID）
	private String jobNm;
	// ユーザー名
	private String userNm;
	// 状態
	private String status;

	public String getJobID() {
		return jobID;
	}
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	public String getPrior() {
		return prior;
	}
	public void setPrior(String prior) {
		this.prior = prior;
	}
	public String getJobNm() {
		return jobNm;
	}
	public void setJobNm(String jobNm) {
		this.jobNm = jobNm;
	}
	public String getUserNm() {
		return userNm;
	}
	public void setUserNm(String userNm) {
		this.userNm = userNm;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
