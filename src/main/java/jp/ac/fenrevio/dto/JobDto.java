/*
 * Carries one job's data for the job execution screen: the owning user ID, a numeric job ID, a
 * name, registration, start and end times, and two int flags. The accessors only store and return
 * values. The times stay strings, so this class checks neither their format nor their order.
 */
package jp.ac.fenrevio.dto;

import java.io.Serializable;

/***
 * job実行画面のDTO
 */
public class JobDto implements Serializable {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    private String usrId;
    private int jobid;
    private String name;
    private String regist_time;
    private String start_time;
    private String end_time;
    /**
     * delete_flg and err_flg are plain ints that read 0 until set, and this class gives no meaning
     * to any of their values.
     */
    private int delete_flg;
    private int err_flg;


    // 終了日時
    public String getEnd_time() {
        return end_time;
    }
    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }
    // JOBID
    public int getJobid() {
        return jobid;
    }
    public void setJobid(int jobid) {
        this.jobid = jobid;
    }
    // JOB名
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    // 登録日時
    public String getRegist_time() {
        return regist_time;
    }
    public void setRegist_time(String regist_time) {
        this.regist_time = regist_time;
    }
    // 実行日時
    public String getStart_time() {
        return start_time;
    }
    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }
    // ユーザID
    public String getUsrId() {
        return usrId;
    }
    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }


    public int getDelete_flg() {
        return delete_flg;
    }
    public void setDelete_flg(int delete_flg) {
        this.delete_flg = delete_flg;
    }
    public int getErr_flg() {
        return err_flg;
    }
    public void setErr_flg(int err_flg) {
        this.err_flg = err_flg;
    }
}
