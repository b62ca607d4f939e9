/*
 * Struts form for running an analysis. It carries the chosen script's fields, the selected input
 * data files, a mode string and a growable list of ParameterDto rows. getParam pads that list, so
 * an index past its end still yields a row, and indexed request parameters can fill rows the list
 * does not hold yet.
 */
package jp.ac.fenrevio.form;

import java.util.ArrayList;
import java.util.List;

import jp.ac.fenrevio.dto.ParameterDto;

/***
 *
 * 解析実行のForm
 *
 */
public class AnalyzeForm extends BaseActionForm {

	private int isfiles;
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
    // 入力パラメータファイル
    private String[] selectedIndatas = null;
    // 動作モード
    private String mode;
    // パラメータリスト
    private List<ParameterDto> paramList = new ArrayList<ParameterDto>();

	/**
	 * @return isfiles
	 */
	public int getIsfiles() {
		return isfiles;
	}
	/**
	 * @param isfiles 設定する isfiles
	 */
	public void setIsfiles(int isfiles) {
		this.isfiles = isfiles;
	}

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

    public String getScriptFileName() {
        return scriptFileName;
    }

    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }

    public int getScriptId() {
        return scriptId;
    }

    public void setScriptId(int scriptId) {
        this.scriptId = scriptId;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }
    public String[] getSelectedIndatas() {
        return selectedIndatas;
    }
    /**
     * This setter is named setSelectedIndataList, so as a bean it writes a property called
     * selectedIndataList, while the getter exposes a property called selectedIndatas.
     */
    public void setSelectedIndataList(String[] selectedIndatas) {
        this.selectedIndatas = selectedIndatas;
    }
    public String getMode() {
        return mode;
    }
    public void setMode(String mode) {
        this.mode = mode;
    }
    public List<ParameterDto> getParamList() {
        return paramList;
    }
    public void setParamList(List<ParameterDto> paramList) {
        this.paramList = paramList;
    }

    /**
     * パラメータを取得（index 指定）
     * @param index idx
     * @return パラメータ
     */
    public ParameterDto getParam(int index) {
        // Adds empty ParameterDto rows until the list is longer than index. With 2 rows and index
        // 4, three rows are added and the fifth row is returned. A negative index adds nothing,
        // and get then throws IndexOutOfBoundsException. A null list passed to setParamList makes
        // this loop throw NullPointerException.
        while (paramList.size() <= index) {
            // サイズ小さい場合は補充
            paramList.add(new ParameterDto());
        }
        return paramList.get(index);
    }
}
