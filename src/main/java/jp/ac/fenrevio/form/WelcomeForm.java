/*
 * Holds the job list page's inputs: a time text, the ids checked for deletion (one entry per
 * checked box), and the single job id whose result is to be downloaded.
 */
package jp.ac.fenrevio.form;

/***
 * ジョブ一覧画面のForm
 */
public class WelcomeForm extends BaseActionForm {

	// 更新時刻
	private String updatetime;
	// 削除するジョブID
	private String[] delArray;
	// ダウンロードするジョブID
	private String dlNo;

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	public String[] getDelArray() {
		return delArray;
	}

	public void setDelArray(String[] delArray) {
		this.delArray = delArray;
	}

	public String getDlNo() {
		return dlNo;
	}

	public void setDlNo(String dlNo) {
		this.dlNo = dlNo;
	}
}
