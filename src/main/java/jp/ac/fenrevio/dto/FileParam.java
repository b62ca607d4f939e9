/*
 * Carries one row of the input/output parameter replacement list as four separate fields: a file
 * type, a file name, a path name and a hierarchy level. Each field has its own accessor, and
 * nothing links the fields or checks their values.
 */
package jp.ac.fenrevio.dto;

import java.io.Serializable;

/***
 * 入出力パラメータ差し替え欄の1行のDTO
 */
public class FileParam implements Serializable {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;


    // ファイル種類
    private String type;
    // ファイル名
    private String fileNm;
    // パス名
    private String pathNm;

    // 階層レベル
    private int kaisoLv;


    public String getFileNm() {
        return fileNm;
    }

    public void setFileNm(String fileNm) {
        this.fileNm = fileNm;
    }

    /**
     * kaisoLv is a primitive int, so it reads 0 until it is set.
     */
    public int getKaisoLv() {
        return kaisoLv;
    }

    public void setKaisoLv(int kaisoLv) {
        this.kaisoLv = kaisoLv;
    }

    public String getPathNm() {
        return pathNm;
    }

    public void setPathNm(String pathNm) {
        this.pathNm = pathNm;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
