/*
 * Carries one script's record: the owning user ID, a numeric script ID, a group name, a display
 * name, a file name and a delete flag. Each field has one getter and one setter that store and
 * return the value unchanged, with no validation.
 */
package jp.ac.fenrevio.dto;

import java.io.Serializable;

/***
 *
 * スクリプト情報のDTO
 *
 */
public class ScriptDto implements Serializable {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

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
     * delete_flg and scriptId are primitive ints, so an unset instance reports 0 for both, while
     * the string fields stay null until set.
     */
    public int getDelete_flg() {
        return delete_flg;
    }
    public void setDelete_flg(int delete_flg) {
        this.delete_flg = delete_flg;
    }
    public String getGroupName() {
        return groupName;
    }
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    // スクリプトファイル名
    public String getScriptFileName() {
        return scriptFileName;
    }
    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }
    // スクリプトID
    public int getScriptId() {
        return scriptId;
    }
    public void setScriptId(int scriptId) {
        this.scriptId = scriptId;
    }
    // スクリプト名
    public String getScriptName() {
        return scriptName;
    }
    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }
    // ユーザID
    public String getUsrId() {
        return usrId;
    }
    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }
}
