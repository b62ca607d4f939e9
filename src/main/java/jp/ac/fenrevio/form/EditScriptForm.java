/*
 * Struts form for the script editing screen. It holds a script's record fields (user ID, script
 * ID, group, name, file name and delete flag) together with a script data string and a message
 * string. Every member is a plain get/set pair, with no validation or reset logic.
 */
package jp.ac.fenrevio.form;

import org.apache.struts.action.ActionForm;

/***
 *
 * スクリプト編集のForm
 *
 */
public class EditScriptForm extends ActionForm {

    // ユーザID
    private String usrId;
    // スクリプトID
    private int scriptId;
    // グループ名
    private String groupName;
    // スクリプト名
    private String scriptName;
    // スクリプトファイル名
    private String scriptFileName;
    // 削除フラグ
    private int delete_flg;
    /**
     * message and scriptData are unrestricted strings that stay null until set, and nothing here
     * limits their length or content.
     */
    private String message;
    private String scriptData;

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public int getScriptId() {
        return scriptId;
    }

    public void setScriptId(int scriptId) {
        this.scriptId = scriptId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getScriptFileName() {
        return scriptFileName;
    }

    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }

    public int getDelete_flg() {
        return delete_flg;
    }

    public void setDelete_flg(int delete_flg) {
        this.delete_flg = delete_flg;
    }

	public String getScriptData() {
		return scriptData;
	}

	public void setScriptData(String scriptData) {
		this.scriptData = scriptData;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
