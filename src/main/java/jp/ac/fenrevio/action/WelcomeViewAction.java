/*
 * Routes a page's buttons to a delete or a download handler through Struts LookupDispatchAction,
 * using the message keys given in getKeyMethodMap. Delete reads the role's job.csv under
 * DataAccess.lock_job and sets the delete flag on the selected job IDs. It then writes every row
 * back and puts the unflagged rows into the session as "jobList". Download streams one result file
 * re-encoded from UTF-8 to Shift_JIS and returns null, so no forward follows. Failures set a form
 * message and return "success".
 */
package jp.ac.fenrevio.action;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.JobDto;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.WelcomeForm;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.LookupDispatchAction;

public final class WelcomeViewAction extends LookupDispatchAction {

	/**
	 * Values are the names of the handler methods below, so renaming a handler needs its entry
	 * changed here.
	 */
	protected Map getKeyMethodMap(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("common.download", "downloadFwd");
		map.put("common.delete.label", "deleteFwd");
		return map;
	}

	//削除処理
    public ActionForward deleteFwd(
			ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        WelcomeForm afm = (WelcomeForm)form;
        // Job IDs checked on the page, compared as exact strings with the first CSV column.
        String[] result_del = afm.getDelArray();
        List<JobDto> list = new ArrayList<JobDto>();
        afm.setMessage("");
        HttpSession session =request.getSession();

        //ユーザ情報の取得
        UserInfo userInfo = (UserInfo)session.getAttribute("userInfo");
		if(userInfo == null){
        	afm.setMessage("\u30e6\u30fc\u30b6\u60c5\u5831\u304c\u3042\u308a\u307e\u305b\u3093\u3002\u518d\u5ea6\u3001\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u51e6\u7406\u3057\u3066\u4e0b\u3055\u3044\u3002");
			// Re-stores the current session job list unchanged and stamps the form's update time.
			session.setAttribute("jobList", session.getAttribute("jobList"));
			afm.setUpdatetime(Common.getCurrentTime());
        	return mapping.findForward("success");
		}

        //チェック項目の判定
        if (result_del == null){
        	afm.setMessage("\u524a\u9664\u3059\u308b\u9805\u76ee\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        	session.setAttribute("jobList", session.getAttribute("jobList"));
			afm.setUpdatetime(Common.getCurrentTime());
        	return mapping.findForward("success");
        }
        //job.csvファイルの更新(削除フラグ設定)

        try {
 			//同期化 Lock
 			synchronized(DataAccess.lock_job){
 				//ファイル読み込み
                CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(Common.getMasterDir(userInfo.getRole()) + "/" + "job.csv"), "UTF-8"));
     			String[] work;

                // Reading stops at end of file or at the first row with an empty first cell, and
                // rows after it are not written back. Each row needs eight columns, with integers
                // in columns 1, 7 and 8. Otherwise the exception ends the delete before the file
                // is opened for writing.
                while ((work = reader.readNext()) != null && work[0].length() != 0) {
                	JobDto jobDto = new JobDto();

                	//実行ID(job.csv 1列目)
					jobDto.setJobid(Integer.parseInt(work[0]));

					//登録ユーザ(job.csv 2列目)
                	jobDto.setUsrId(work[1]);

                	//スクリプト名(job.csv 3列目)
                	jobDto.setName(work[2]);

                	//登録日時(job.csv 4列目)
					jobDto.setRegist_time(work[3]);

                	//実行開始日時(job.csv 5列目)
					jobDto.setStart_time(work[4]);

                	//実行完了日時(job.csv 6列目)
					jobDto.setEnd_time(work[5]);

                	//削除フラグ(job.csv 7列目)
					jobDto.setDelete_flg(Integer.parseInt(work[6]));

                	//エラーフラグ(job.csv 8列目)
					jobDto.setErr_flg(Integer.parseInt(work[7]));

					if(result_del != null){
						for(int i = 0; i < result_del.length; i++){
							// With checked IDs {"3","5"}, rows whose first cell is exactly "3" or
							// "5" are flagged; "03" would not match.
							if(result_del[i].equals(work[0])){
								//削除フラグに1を立てる
								jobDto.setDelete_flg(1);
								break;
							}
						}
	                }

					list.add(jobDto);
				}

                //ファイル書き込み
				reader.close();
				// The reader is closed first. Opening the FileOutputStream truncates job.csv, and
				// all rows read, changed or not, are written back in their original order.
				CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(Common.getMasterDir(userInfo.getRole()) + "/" + "job.csv"), "UTF-8"));
                for(JobDto jobDto: list){
            		String[] jobRow = {
            				Integer.toString(jobDto.getJobid()),		//実行ID
            				jobDto.getUsrId(),							//実行ユーザ
            				jobDto.getName(),							//ジョブ名
            				jobDto.getRegist_time(),					//登録日時
            				jobDto.getStart_time(),						//実行開始日時
            				jobDto.getEnd_time(),						//実行完了日時
            				Integer.toString(jobDto.getDelete_flg()),	//削除フラグ
            				Integer.toString(jobDto.getErr_flg()),		//エラーフラグ
				    };

            		writer.writeNext(jobRow);
                }
                writer.close();
 			}
		} catch (Exception e) {
			e.printStackTrace();
			afm.setMessage("\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
			session.setAttribute("jobList", session.getAttribute("jobList"));
			afm.setUpdatetime(Common.getCurrentTime());
			return mapping.findForward("success");
		}
		//画面表示用リストの削除フラグ判定
		Iterator<JobDto> it = list.iterator();
		// Removes every flagged row, including jobs flagged by earlier deletes, so only unflagged
		// jobs reach the session list.
		while(it.hasNext()){
			JobDto jobDto = it.next();
			if(jobDto.getDelete_flg() == 1){
				it.remove();
			}
		}
		// The count is the number of checked IDs, not the number of rows that matched one.
		afm.setMessage(result_del.length + " \u4ef6\u524a\u9664\u3057\u307e\u3057\u305f\u3002");
		session.setAttribute("jobList", list);
		afm.setUpdatetime(Common.getCurrentTime());
        return mapping.findForward("success");
	}

	//ダウンロード処理
    public ActionForward downloadFwd(
	    		ActionMapping mapping,
	            ActionForm form,
	            HttpServletRequest request,
	            HttpServletResponse response) throws Exception {
    	WelcomeForm afm = (WelcomeForm)form;
		String fileName = "";
		String url = "";
        afm.setMessage("");
        HttpSession session = request.getSession();

        //ユーザ情報の取得
        UserInfo userInfo = (UserInfo)session.getAttribute("userInfo");
 		int c;

 		try {
 			// The selected execution ID names both the execution directory and the result file; ID
 			// "12" gives 12.csv in the directory for 12.
 			String ExecuteId = afm.getDlNo();

 			// 選択された結果ファイルのidを取得(結果ファイル名は実行IDとする)
 			fileName = ExecuteId + ".csv";
 			url = Common.getExecuteDir(ExecuteId,userInfo.getRole()) + "/" + fileName;

     	    File target = new File(url);
            // 実行ディレクトリ外のファイルは送りません
            if(!(target.exists() && target.isFile() && Common.isInsideDir(Common.getExecuteDir("", userInfo.getRole()), url))) {
            	afm.setMessage("\u7d50\u679c\u30d5\u30a1\u30a4\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u3002\u30ed\u30b0\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
            	return mapping.findForward("success");
            }

            response.setContentType("APPLICATION/OCTET-STREAM");
     		OutputStream outOs = response.getOutputStream();
     		// Characters are decoded from UTF-8 and re-encoded as Shift_JIS one at a time. A
     		// character with no Shift_JIS form is written as the encoder's replacement bytes.
     		OutputStreamWriter OsWr = new OutputStreamWriter(outOs, "Shift_JIS");
            response.setHeader("Content-Disposition", "Attachment;Filename=" + fileName );
     		FileInputStream in = new FileInputStream(target);
     		InputStreamReader isr = new InputStreamReader(in, "UTF-8");

     		while ((c = isr.read()) != -1) {
     			OsWr.write(c);
     		}

     		isr.close();
     		OsWr.close();
     		in.close();
     		outOs.close();
		}
		catch (Exception e) {
			// Any exception in this block ends with a fixed message and the "success" forward
			// instead of the file.
			e.printStackTrace();
			afm.setMessage("\u7d50\u679c\u30d5\u30a1\u30a4\u30eb\u306e\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
			return mapping.findForward("success");
		}
		// Returning null tells Struts the response is already complete, because the file was
		// written to it directly.
		return null;
    }

    /**
     * LookupDispatchAction calls this when the request has no dispatch parameter. The empty
     * message is overwritten at once by the fixed one.
     */
    public ActionForward unspecified(
    			ActionMapping mapping,
    			ActionForm form,
    			HttpServletRequest request,
    			HttpServletResponse response) throws Exception {
    	WelcomeForm afm = (WelcomeForm)form;
    	afm.setMessage("");
    	afm.setMessage("\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044\u30a2\u30af\u30bb\u30b9\u304c\u884c\u308f\u308c\u307e\u3057\u305f\u3002");
    	return mapping.findForward("success");
    }
}
