/*
 * Serves an XML job list for an Ajax status screen. Under DataAccess.lock_job it loads the role's
 * job master, then runs qstat into a temporary file to set each job's err_flg from its queue
 * state. It then scans the role's temp directory for <jobid>.sta and <jobid>.end tag files to fill
 * start and end times, saves the merged list with DataAccess.setJobList and writes every job whose
 * delete flag is 0. Problems in the qstat step are reported through the static err_Msg, which
 * chkQstat resets and execute copies into an error element. Tag files and finished job scripts are
 * removed by bash rm commands that are not waited on.
 */
package jp.ac.fenrevio.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.fenrevio.dto.JobDto;
import jp.ac.fenrevio.dto.QstatParam;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Qstat実行
 */
public final class DisplayJobListAction extends Action {
	/**
	 * Static, so one value is shared by all requests; chkQstat sets it and execute reads it right
	 * afterwards inside the same lock_job block.
	 */
	static String err_Msg = "";	//エラーメッセージ
	final long TIMEOUT = 3000L;
	final long WAIT = 100L;
	 
	/**
	 * システム稼動状況ボタン処理
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The ActionForm for this request 
	 * @param request The httpServletRequest
	 * @param response The httpServletResponse
	 * @return The ActionForward instance 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response) {
		
		/*
		 * セッションからユーザ情報を取得する。
		 * 存在しない場合は何も出力しない。
		 */
		HttpSession session = request.getSession();
		UserInfo userInfo = (UserInfo)session.getAttribute("userInfo");
		if (userInfo == null)	{	//ユーザ情報が存在しない場合
			// Returning null with nothing written gives the client an empty response instead of a
			// forward.
			return null;
		}
		
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			// prepare response
			response.setContentType("text/xml; charset=UTF-8");
			// The writer is fetched after the content type is set so the UTF-8 charset applies to
			// it.
			PrintWriter out = response.getWriter();
			DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			
			//create document
			Document doc = dBuilder.newDocument();
			// Loading, qstat parsing, tag scanning, saving and XML output all happen under
			// lock_job, including the one-second pauses, so concurrent job-list requests run one
			// after another.
			synchronized (DataAccess.lock_job) {
				List<JobDto> joberrdatas = DataAccess.getJobFromMaster(userInfo.getRole());	//マスタからレコードを読み込む
				
				//add node (root) 
				Element d_root = doc.createElement("joblist");	//joblist
				doc.appendChild(d_root);
				
				//qstatコマンドを実行してジョブの状態を調べて設定
				List<JobDto> joberrdatasq = chkQstat(joberrdatas, userInfo.getRole());
				
				// err_Msg is non-empty only when chkQstat returned early; the list is still built,
				// with flags left as they were loaded.
				if (!err_Msg.equals("")) { //エラー原因が登録された場合
					Element d_error = doc.createElement("error");
					d_root.appendChild(d_error);
					d_error.appendChild(doc.createTextNode(err_Msg));	//エラーメッセージ(AjaxではHTMLタグの使用は不可)
				}
				
				Element d_time = doc.createElement("currenttime");
				d_root.appendChild(d_time);
				d_time.appendChild(doc.createTextNode(Common.getCurrentTime()));
				
				//終了ジョブチェック
				List<JobDto> addjoberrdatas = chkJob(joberrdatasq, userInfo.getRole());
				
				//マスタに設定
				DataAccess.setJobList(addjoberrdatas, userInfo.getRole());
				
				//ランク確認なし
				for (int i=0; i<addjoberrdatas.size(); i++) {
					JobDto jdto = addjoberrdatas.get(i);
					// Jobs with a non-zero delete flag are still saved to the master above but
					// left out of the XML.
					if(jdto.getDelete_flg() == 0){

						//add node (job)
						Element d_job = doc.createElement("job");
						d_root.appendChild(d_job);
						
						//add node (jobid)
						Element d_jobid = doc.createElement("jobid");
						d_job.appendChild(d_jobid);
						d_jobid.appendChild(doc.createTextNode(""+addjoberrdatas.get(i).getJobid()));  //ジョブID
						
						//add node (jobname)
						Element d_jobname = doc.createElement("jobname");
						d_job.appendChild(d_jobname);
						d_jobname.appendChild(doc.createTextNode(addjoberrdatas.get(i).getName()));  //ジョブ名
						
						//add node (registtime)
						Element d_registtime = doc.createElement("registtime");
						d_job.appendChild(d_registtime);
						d_registtime.appendChild(doc.createTextNode(addjoberrdatas.get(i).getRegist_time()));  //投入日時
						
						//add node (starttime)
						Element d_start = doc.createElement("starttime");
						d_job.appendChild(d_start);
						// A null start time produces an empty element instead of being passed to
						// createTextNode.
						if(addjoberrdatas.get(i).getStart_time()!=""&&addjoberrdatas.get(i).getStart_time()!=null){
							d_start.appendChild(doc.createTextNode(addjoberrdatas.get(i).getStart_time()));  //開始日時
						}else{
							d_start.appendChild(doc.createTextNode(""));  //開始日時
						}
						
						//add node (endtime)
						Element d_end = doc.createElement("endtime");
						d_job.appendChild(d_end);
						if(addjoberrdatas.get(i).getEnd_time()!=""&&addjoberrdatas.get(i).getEnd_time()!=null){
							d_end.appendChild(doc.createTextNode(addjoberrdatas.get(i).getEnd_time()));  //終了日時
						}else{
							d_end.appendChild(doc.createTextNode(""));  //終了日時
						}
						
						//add node (deleteflg)
						Element d_deleteflg = doc.createElement("deleteflg");
						d_job.appendChild(d_deleteflg);
						d_deleteflg.appendChild(doc.createTextNode(""+addjoberrdatas.get(i).getDelete_flg()));  //削除フラグ
						
						//add node (errflg)
						Element d_errflg = doc.createElement("errflg");
						d_job.appendChild(d_errflg);
						d_errflg.appendChild(doc.createTextNode(""+addjoberrdatas.get(i).getErr_flg()));  //エラーフラグ
					}
				}
				
				// XML出力
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer();
				
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(out);
				// The document is serialized straight to the response while the lock is still
				// held.
				transformer.transform(source, result);
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Once part of the XML has been flushed the status can no longer change, so the client
			// may receive a truncated document.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		return null;
	}

	/**
	 * テンポラリディレクトリの開始・終了タグファイルから
	 * 開始日時・終了日時を設定する。
	 * 終了済みジョブのタグファイルは削除する。
	 * @param joberrdatasq ジョブ一覧
	 * @param role ロール
	 * @return List<JobDto>
	 * @throws IOException
	 */
	private List<JobDto> chkJob(List<JobDto> joberrdatasq ,String role) throws IOException {
		
		// Fresh JobDto copies are built, so the input list from chkQstat is not modified here.
		List<JobDto> addjoberrdatas = new ArrayList<JobDto>();
		
		String tempdir = Common.getTempDir(role)+"/";
		File tempdirfl = new File(tempdir);
		File[] taglist = tempdirfl.listFiles();
		String rmlist = "";
		String extlist = "";
		int extcount = 0;
		//終了ジョブチェック
		sleep(1000);
		// For each job, a job with no end time is matched against the tag files; a job with an end
		// time already set has its tags queued for removal.
		for (int i=0; i<joberrdatasq.size(); i++) {
			//ジョブ終了チェック
			JobDto jdto = new JobDto();
			jdto.setJobid(joberrdatasq.get(i).getJobid());
			jdto.setUsrId(joberrdatasq.get(i).getUsrId());
			jdto.setName(joberrdatasq.get(i).getName());
			jdto.setRegist_time(joberrdatasq.get(i).getRegist_time());
			jdto.setStart_time(joberrdatasq.get(i).getStart_time());
			jdto.setErr_flg(joberrdatasq.get(i).getErr_flg());
			
			//終了日時の検索
			if(joberrdatasq.get(i).getEnd_time().equals("")){
				//残っているスクリプトで処理してるものがある場合、終了日時を記録
				for (int j=0; j<taglist.length;j++) {
					boolean comtag = false;
					
					// The start time is taken from the .sta file's modification time only when
					// none is recorded yet, formatted as year/month/day hour:minute without
					// zero-padding month and day.
					if(joberrdatasq.get(i).getStart_time().equals("")&&taglist[j].getName().equals(joberrdatasq.get(i).getJobid()+".sta")){
						Date date = new Date(taglist[j].lastModified());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
						jdto.setStart_time(sdf.format(date));
					}
					
					// Finding the .end file sets the end time from its modification time and
					// resets err_flg to 0, overriding any state qstat set.
					if(taglist[j].getName().equals(joberrdatasq.get(i).getJobid()+".end")){
						Date date = new Date(taglist[j].lastModified());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
						jdto.setEnd_time(sdf.format(date));
					
						jdto.setErr_flg(0);
						comtag = true;
					}
					
					//endファイルがあった場合、実行スクリプトの削除コマンドを作成
					if(comtag){
						// Queues removal of the job's script in its execute directory; the name is
						// the jobName property followed by the job ID and ".sh".
						extlist += " cd "+Common.getExecuteDir(""+joberrdatasq.get(i).getJobid(), role)+"/;"
								+" rm "+Common.getProperty("jobName")+joberrdatasq.get(i).getJobid()+".sh;";
					}
				}
			//すでに終了日時の設定済みのものがある場合、	
			}else{
				// For a job ended on an earlier call, the end time is kept and err_flg is reset to
				// 0 unless it equals Common.flg_Err, so an error state stays visible.
				jdto.setEnd_time(joberrdatasq.get(i).getEnd_time());
				if(!(joberrdatasq.get(i).getErr_flg()==Integer.valueOf(Common.flg_Err))){
					jdto.setErr_flg(0);
				}
				//削除コマンド作成
				rmlist += " rm "+joberrdatasq.get(i).getJobid()+".sta;"; 	//startタグ
				rmlist += " rm "+joberrdatasq.get(i).getJobid()+".end;"; 	//endタグ
			}
			jdto.setDelete_flg(joberrdatasq.get(i).getDelete_flg());
			addjoberrdatas.add(jdto);
		}
		
		// One bash process does all removals: rmlist runs in the temp directory, then extlist
		// changes to each execute directory in turn.
		if (!rmlist.equals("") || !extlist.equals("")) {
			try {
				String[] cmd = {
					"bash",
					"-c",
					"cd " + Common.getTempDir(role) + "/;" + rmlist + extlist
				};
				// Not waited on, so the files may still exist when this method returns.
				Runtime.getRuntime().exec(cmd);
			} catch(IOException e) {
				throw e;
			}
		}

		return addjoberrdatas; 
	}
	
	/**
	 * qstatコマンドを実行して、結果からジョブのerr_flgを設定する。
	 * @param joberrdatas ジョブ一覧
	 * @param role ロール
	 * @return List<JobDto> 
	 */
	private List<JobDto> chkQstat(List<JobDto> joberrdatas ,String role) {
		int rand;				//乱数値

		// Reset at the start so a message from an earlier request does not carry over.
		err_Msg = "";

		//qstat結果の保存名
		Random rnd = new Random();
		// The output name is a random number from 0 to 99998 with ".qst" in the role's temp
		// directory, e.g. 4821.qst.
		rand = rnd.nextInt(99999);  //何もしていない5桁の乱数

		String fname = Common.getTempDir(role)+"/"+rand+".qst";

		try {
			String[] cmd = {
				"bash",
				"-c",
				"qstat > " + fname +";"	//qstat結果
			};
			Process p = Runtime.getRuntime().exec(cmd);
			// Waiting for the shell ensures the redirect has finished before the file is read.
			p.waitFor();
		} catch(Exception ex) {
			err_Msg = "Qstat結果取得エラー";
			return joberrdatas;
		}
		sleep(1000); 

		boolean retry = true;
		FileInputStream fi = null;
		String line;
		InputStreamReader in =null;
		int count = 0;
		List<String> filedata = new ArrayList<String>();

		//ジョブ取得を一定時間繰り返し、取得作業を行う
		while(retry){
			try {
				fi = new FileInputStream(fname);
				in = new InputStreamReader(fi, "UTF-8");
		
				BufferedReader br = new BufferedReader(in);
				while ((line = br.readLine()) != null) {
					filedata.add(line); 	//コマンド確認用
				}
				br.close();
				in.close();
				retry = false;
				// Empty output means no queue entries to match, so the file is removed and the
				// flags are returned as they were.
				if(filedata.size()==0){ //データがない場合

					try {
						String[] cmd = {
							"bash",
							"-c",
							"rm " + fname +";"	//qstat結果
						};
						Process p = Runtime.getRuntime().exec(cmd);
						p.waitFor();
					} catch(Exception ex) {
						err_Msg = "Qstat結果削除エラー";
					}
					
					return joberrdatas;
				}
			} catch (FileNotFoundException e) {
				//ファイルに書き込みの可能性有り
				if (++count > 3) {
					err_Msg = "ファイルなしエラー";
					return joberrdatas;
				}
				sleep(1000);
			} catch (IOException e) {
				count = 0;
				err_Msg = "ファイル読込エラー";
				return joberrdatas;
			}
		}

		
		List<QstatParam> qps = new ArrayList<QstatParam>();	
		//実行ジョブをqstatからチェックして終了ステータスを設定
		//先頭2行(ヘッダ)は飛ばす
		for (int i = 2; i < filedata.size(); i++) {
			// Splitting on single spaces leaves empty pieces wherever spaces repeat; the length
			// check counts those too, and a single short line makes the method return with all
			// flags unchanged.
			String[] qparam = filedata.get(i).split(" "); //スペースで区切って各パラメータに格納

			//パラメータチェック
			if (qparam.length < 5) {
				err_Msg = "パラメータ不足エラー";
				return joberrdatas;	//項目数が合わない場合
			}
			
			//パラメータ代入(５項目)
			QstatParam qp = new QstatParam();
			// idx counts non-blank pieces, so the first five are taken in order as job ID,
			// priority, name, user and state, and the rest are ignored.
			int idx = 1;
			for (int j=0; j<qparam.length; j++) {
				if (!(idx <= 5)) { //5項目を取得済みの場合、抜ける
					break;
				}
				if (!(qparam[j].trim().length() > 0)) { //パーツがスペースのみだった場合飛ばす
					continue;
				}
				switch (idx) {
				case 1: //ジョブID
					qp.setJobID(qparam[j]);
					break;
				case 2: //優先度
					qp.setPrior(qparam[j]);
					break;
				case 3: //ジョブ名
					// The name loses as many leading characters as the jobName property has, so
					// with a three-character prefix "abc42" becomes "42" and can be matched to a
					// job ID.
					int s_num = Common.getProperty("jobName").length();
					String str = qparam[j];
					if (str.length() < s_num)	{//パラメータ不正エラー
						err_Msg = "パラメータ不正エラー";
						return joberrdatas;
					}
					str=str.substring(s_num);
					qp.setJobNm(str);	//実行ジョブ名(インデックスを合わせるため設定)
					break;
				case 4: //ユーザー名
					qp.setUserNm(qparam[j]);
					break;
				case 5: //状態
					qp.setStatus(qparam[j]);
					break;
				}
				idx++;
			}
			qps.add(qp);
		}
		
		//qstatで取得したジョブとdb内のジョブが同一の場合、エラーステータスを設定
		for (int i=0; i<qps.size(); i++) {
			for (int j=0; j<joberrdatas.size(); j++) {
				// The stripped name is compared with the job ID as text, and every matching master
				// record is updated.
				if (qps.get(i).getJobNm().equals(String.valueOf(joberrdatas.get(j).getJobid()))) {
					//E => 3 * r => 2 * w => 1
					String status = qps.get(i).getStatus();		//状態
					// The checks run in the order error, run, wait, so a state containing more
					// than one marker takes the first that matches; a state containing none leaves
					// the flag unchanged.
					if (status.indexOf(Common.status_Error) > -1) {
						joberrdatas.get(j).setErr_flg(Integer.valueOf(Common.flg_Err));
					} else if (status.indexOf(Common.status_Run) > -1) {
						joberrdatas.get(j).setErr_flg(Integer.valueOf(Common.flg_Run));
					} else if (status.indexOf(Common.status_Wait) > -1) {
						joberrdatas.get(j).setErr_flg(Integer.valueOf(Common.flg_Wait));
					}
				}
			}
		}

		// The qstat output file is removed only after parsing succeeds.
		try {
			String[] cmd = {
				"bash",
				"-c",
				"rm " + fname +";"	//qstat結果
			};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} catch (Exception ex) {
			err_Msg = "Qstat結果削除エラー";
			return joberrdatas;
		}

		return joberrdatas;	//エラーステータス設定済み
    }

	/**
	 * Waits on this object's own monitor as a timed pause; synchronized is required for wait, and
	 * an interrupt only ends the pause early.
	 */
	public synchronized void sleep(long msec) {
		try {
			this.wait(msec);
		} catch (InterruptedException e) {}
	}
}
