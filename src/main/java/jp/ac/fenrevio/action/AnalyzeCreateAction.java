/*
 * Builds and submits a batch job from a script template: it reserves a job number from a sequence
 * file, creates a working directory for the job, and rewrites the script line by line into
 * "<jobId>.run". Each "@name:option:type@" macro is replaced with a form value, a path or uploaded
 * file, quoted for its place in the shell line. A wrapper "<jobName><jobId>.sh" is written and
 * submitted with qsub, and the submit result decides the error flag recorded for the new job in
 * job.csv. Steps run in that order, and the first failure returns a message that execute shows as
 * an error.
 */
package jp.ac.fenrevio.action;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.fenrevio.dto.JobDto;
import jp.ac.fenrevio.dto.ParameterDto;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.form.AnalyzeForm;
import jp.ac.fenrevio.util.Common;
import jp.ac.fenrevio.util.DataAccess;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Struts runs one instance for all requests, so the instance holds no fields; only its monitor is
 * used, by sleep.
 */
public final class AnalyzeCreateAction extends Action {

	/**
	 * Method execute
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// フォームのインスタンスを取得します
		AnalyzeForm analyzeForm = (AnalyzeForm) form;

		// セッション情報よりログイン中のユーザ情報を取得します
        HttpSession session = request.getSession();
        UserInfo userInfo = (UserInfo)session.getAttribute("userInfo");
        
        // ユーザ情報の取得が行えない場合
        if(userInfo ==  null){
        	// Unlike AnalyzeAction, a missing login is reported on the form and the request stays
        	// on this action's "success" view.
        	analyzeForm.setMessage("ユーザ情報がありません。再度、ログインして処理して下さい。");
    		return mapping.findForward("success");
        }

		String role = userInfo.getRole();

		//--------------------------------------------------------------
		// パラメータ情報の取得
		//--------------------------------------------------------------
		List<ParameterDto> sParam  = analyzeForm.getParamList();

		// 実行ファイルを作成し、コマンドを実行します
		String ret = makeRunFile(analyzeForm,sParam,role,userInfo.getUserId());
		
		// makeRunFile returns "OK" or a message text; passing false to ActionMessage makes Struts
		// show that text as is instead of looking it up as a resource key.
		if(!ret.equals("OK")){
			ActionMessages msgs = new ActionMessages();
			msgs.add(ActionMessages.GLOBAL_MESSAGE,new ActionMessage(ret,false));
			this.saveErrors(request,msgs);
		}

		
		return mapping.findForward("success");
	}

	/**
	 * 実行ジョブ情報をCSVファイルに登録します
	 * @param jobId ジョブID
	 * @param scriptName スクリプト名
	 * @param errFlg エラーフラグ(0:正常　3:エラー)
	 * @param role ロール名
	 * @param userId ユーザID
	 */
	private boolean makeJobFile(
				String jobId,
				String scriptName,
				String errFlg,
				String role,
				String userId)
	{
		// Inserts a row into job.csv by reading the whole file into memory and writing it back
		// with the new job first.
		CSVReader jobfile = null;
		CSVWriter jobwriter = null;
		List<JobDto> jobDataList = new ArrayList<JobDto>();
		try{	
			// Holding DataAccess.lock_job across the read and the rewrite keeps two threads in
			// this JVM from losing each other's rows.
			synchronized(DataAccess.lock_job){
				// 今回実行するJOBの情報を作成しリストに追加します
				JobDto job = new JobDto();
				// Example registration time: "2024/3/5 09:07", since month and day are not
				// zero-padded.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
				String now = sdf.format(new Date());
				// jobId came from Integer.toString in makeRunFile, so parsing it back cannot fail
				// for that reason.
				int jobid = Integer.parseInt(jobId);
				job.setJobid(jobid);
				job.setUsrId(userId);
				job.setName(scriptName);
				job.setRegist_time(now);
				job.setStart_time("");
				job.setEnd_time("");
				job.setDelete_flg(0);
				job.setErr_flg(Integer.valueOf(errFlg));
				jobDataList.add(job);
	
				// 現在のジョブファイルを全件取得しリストに追加します
				jobfile = new CSVReader(
					new InputStreamReader(
							new FileInputStream(Common.getMasterDir(role) +"/" + "job.csv"),"UTF-8"
					)
				);
				String[] nextLine;
				// Reading stops at the first row whose job id column is empty, and only the rows
				// read before it are written back.
				while ((nextLine = jobfile.readNext()) != null) {
					// ジョブIDが空の場合、終了
					if(nextLine[0].length() == 0) break;
					JobDto jobdata = new JobDto();
					// Columns are id, user, name, registration, start, end, delete flag and error
					// flag; the writer below keeps the same order.
					jobdata.setJobid(Integer.parseInt(nextLine[0]));
					jobdata.setUsrId(nextLine[1]);
					jobdata.setName(nextLine[2]);
					jobdata.setRegist_time(nextLine[3]);
					jobdata.setStart_time(nextLine[4]);
					jobdata.setEnd_time(nextLine[5]);
					jobdata.setDelete_flg(Integer.parseInt(nextLine[6]));
					jobdata.setErr_flg(Integer.parseInt(nextLine[7]));
					jobDataList.add(jobdata);
				}
				// The reader must be closed before the FileOutputStream below truncates the same
				// file.
				jobfile.close();
			
				// ジョブファイルに再登録します
				jobwriter = new CSVWriter(
					new OutputStreamWriter(
							new FileOutputStream(Common.getMasterDir(role) + "/" + "job.csv"),"UTF-8"
					)
				);
				for(JobDto jData : jobDataList){
					jobwriter.writeNext(new String[]{Integer.toString(jData.getJobid()),
													jData.getUsrId(),
													jData.getName(),
													jData.getRegist_time(),
													jData.getStart_time(),
													jData.getEnd_time(),
													Integer.toString(jData.getDelete_flg()),
													Integer.toString(jData.getErr_flg())});
				}
				jobwriter.close();
			}
			return true;
		} catch(Exception e) {
			// Any failure, including a missing job.csv or a non-numeric column, returns false and
			// makeRunFile reports that the job could not be registered.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * ジョブ番号シーケンスファイルを参照しジョブ番号を発行します
	 * @param role ログインユーザロール名
	 */
	private int rtnSeqNo(String role)
	{
		// Hands out the number stored in jobidseq.txt and stores the next one.
		int seqNo = 0;
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		String seqFilePath = Common.getMasterDir(role) +"/" + "jobidseq.txt";

		try {
			// DataAccess.lock_jobseq serializes the read and increment, so two threads in this JVM
			// cannot get the same number.
			synchronized(DataAccess.lock_jobseq){
				// 現在の次番シーケンスを取得します
				isr = new InputStreamReader(
						new FileInputStream(seqFilePath),
						"UTF-8");
				br = new BufferedReader(isr);
				String line = br.readLine();
				// An empty file leaves seqNo at 0, so the first job gets 0 and the file then holds
				// 1.
				if(line!=null)
					seqNo = Integer.parseInt(line);
		        if (br != null) {
		            br.close();
		        }
		
		        // シーケンスを1カウントアップさせます
				fw = new FileWriter(seqFilePath);
				bw = new BufferedWriter(fw);
				// Example: a file holding "41" returns 41 and leaves "42".
				bw.write(String.valueOf((seqNo + 1)));
		        bw.flush();
		        bw.close();
			}
		} catch (Exception e) {
			// -1 marks failure; makeRunFile checks for it before using the number.
			seqNo = -1;
		} 
		
		return seqNo;
	}
	
	/**
	 * 実行ファイル(.run)を作成しPBSコマンドを実行します
	 * @param analyzeForm Formオブジェクト
	 * @param sParam Paramオブジェクト
	 * @return 処理結果
	 */
	private String makeRunFile(
			AnalyzeForm analyzeForm
			,List<ParameterDto> sParam
			,String role
			,String userId){

		//--------------------------------------------------------------
		// ジョブ番号の採番
		//--------------------------------------------------------------
		int jobseq = rtnSeqNo(role);
		// The job number is also the name of the working directory, run file and job.csv id, so
		// nothing else runs without it.
		if(jobseq == -1) return "ジョブIDの取得に失敗しました。1";

		String jobId = Integer.toString(jobseq);

		//--------------------------------------------------------------
		// ジョブ実行ディレクトリの作成
		//--------------------------------------------------------------
		try{
			// Failure is detected only if exec or waitFor throws.
			makeDir(jobId,role);
		} catch(Exception mkdire) {
			return "ディレクトリの作成に失敗しました。";
		}
		
		//--------------------------------------------------------------
		// 実行ファイルの作成
		//--------------------------------------------------------------
        String scriptFileName = analyzeForm.getScriptFileName();
        // The run file is "<jobId>.run", the name makeShell's wrapper executes.
        String runFileName = jobId;
		
        // 改行コード
		String EOL = "\n";
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try{

		    // macroOpenは埋め込み開始の「@」を検出済みの時は[true]とし、それ以外は[false]とする。
		    boolean macroOpen = false;
		    String scriptMacro = "";

			// スクリプトディレクトリ外のファイルは読み込みません
			String scriptPath = Common.getScriptDir(role) + "/" + scriptFileName;
			// The script path is accepted only if Common.isInsideDir confirms it is under the
			// role's script directory; otherwise the IOException gives the generic creation error.
			if(!Common.isInsideDir(Common.getScriptDir(role), scriptPath)){
				throw new IOException("Invalid File : " + scriptFileName);
			}
			isr = new InputStreamReader(
							new FileInputStream(scriptPath),
							"UTF-8"
					);
			// Opening this file creates it inside the job directory made by makeDir, so that
			// directory must exist first.
			osw = new OutputStreamWriter(
					new FileOutputStream(Common.getExecuteDir(jobId,role) + "/" + runFileName + ".run"),
					"UTF-8"
			);
			br = new BufferedReader(isr);
			bw = new BufferedWriter(osw);

			String str = null;
			int fileCnt = 0; //ファイルマクロ数  
			// col counts the non-comment template lines already handled and becomes part of the
			// tag on each line generated for a "files" macro.
			int col = 0;
			
			// 実行開始フラグ作成
			bw.write("touch \"" + Common.getTempDir(role) + "/" + jobId + ".sta" + "\"" + EOL);
			
			// 実行ファイルの作成
			while ((str = br.readLine()) != null) {
				// A non-blank line whose very first character is "#" is copied as is, without
				// macro expansion and without advancing col; a "#" after leading spaces does not
				// count.
				if(str.trim().length() > 0){
					// コメント行はそのまま書き込みます。
					if(str.substring(0,1).equals("#")) {
						bw.write(str + EOL);
						continue;
					}
				}
				
				// @の検索(埋め込み文字列の検索)
				if(str.indexOf("@")> -1){
					int macroStart = 0;
					// 置換前の行を走査し、置換はstrに行います。埋め込みは行をまたぎません
					String line = str;
					boolean filesLine = false;
					// An unmatched "@" does not carry into the next line, since macros never span
					// lines.
					macroOpen = false;

					// 埋め込み文字列の検出
					for(int i=0;i<line.length();i++){
						// The first "@" opens a macro and the next one closes it.
						if(line.substring(i,i+1).equals("@")){
							if(!macroOpen){
								macroOpen = true;
								macroStart = i;
							}else{
								macroOpen = false;
								
								// Example: "@in:-i:text@" gives scriptMacro "in:-i:text", so
								// varName "in", optionName "-i" and varType "text".
								scriptMacro = line.substring(macroStart + 1, i);

								//--------------------------------------------------------------
								// スクリプトのマクロ詳細を配列に分割します
								// スクリプトの埋め込みマクロは「:」区切りで3分割になります
								// 書式: @変数名:オプション:種別@
								//--------------------------------------------------------------
								// 埋め込みキーワードの分解
								
								String inkey[] = scriptMacro.split(":");

								// 最低2つの区切りが必要です
								//--------------------------------------------------------------
								if(inkey.length < 3) {
									// String.split drops trailing empty parts, so "a:b:" also
									// fails here; the finally block still closes both files.
									return "スクリプト内の埋め込みキーワードが不正です。";
								}
								
								// 作業用の変数を宣言します
								String varName = "";
								String optionName = "";
								String varType = "";
								String viewName = "";

								// マクロ変数名、オプション、種別を取得します
								//--------------------------------------------------------------
								varName = inkey[0];
								optionName = inkey[1];
								varType = inkey[2];

								// A text macro with no matching parameter is replaced by an empty
								// value.
								if(varType.equals("text")){
									//--------------------------------------------------------------
									// 通常の文字列が設定されている場合は、
									// スクリプト実行ファイル書かれている箇所をその値とします
									//--------------------------------------------------------------
									viewName = "";
									for (ParameterDto dto : sParam) {
									    if(dto.getVar().equals(varName)) {
									    	viewName = dto.getInitial().toString();
									    	break;
									    }
									}
									
									String rep_str = ("@" + scriptMacro + "@");
									// The part of the line before the macro decides the quoting:
									// after "echo " the value "a'b" becomes 'a'\''b', inside
									// double quotes only \ " $ ` are escaped.
									String repstr = shellValue(viewName, line.substring(0, macroStart));
									
									// String.replace changes every identical macro in the line at
									// once, so a repeated macro is substituted on its first match.
									str = str.replace(rep_str, repstr);
									
								}else if(varType.equals("date")){
									//--------------------------------------------------------------
									// 「日付」の場合は、
									// スクリプト実行ファイル書かれている箇所をその値とします
									//--------------------------------------------------------------
									viewName = "";
									// The date type is handled exactly like text.
									for (ParameterDto dto : sParam) {
									    if(dto.getVar().equals(varName)) {
									    	viewName = dto.getInitial().toString();
									    	break;
									    }
									}
									
									String rep_str = ("@" + scriptMacro + "@");
									String repstr = shellValue(viewName, line.substring(0, macroStart));
									
									str = str.replace(rep_str, repstr);
									
								}else if(varType.equals("master")){
									//--------------------------------------------------------------
									// 「マスタ」の場合は、
									// インマスタディレクトリのマスタファイルをセットします
									//--------------------------------------------------------------
									viewName = "";
									for (ParameterDto dto : sParam) {
									    if(dto.getVar().equals(varName)) {
									    	// The path is the inmaster directory concatenated
									    	// directly with the chosen name, and is refused unless
									    	// Common.isInsideDir accepts it.
									    	viewName = Common.getInmasterDir(role) + dto.getInitial().toString();							
									    	if(!Common.isInsideDir(Common.getInmasterDir(role), viewName)){
									    		return "指定したファイルは使用できません。" + " Invalid File : " + dto.getInitial();
									    	}
									    	break;
									    }
									}

									String rep_str = ("@" + scriptMacro + "@");
									String repstr =  shellValue(viewName, line.substring(0, macroStart));
									str = str.replace(rep_str, repstr);
								}else if(varType.equals("file")){
									//--------------------------------------------------------------
									// 「ファイル」の場合は、出力ディレクトリ配下のCSVファイル名を指定する
									//--------------------------------------------------------------
									//--------------------------------------------------------------
									// 一時ファイルのパス部分を設定します
									//--------------------------------------------------------------
									viewName = Common.getExecuteDir(jobId,role) + "/" + jobId + ".csv";
									
									String rep_str = ("@" + scriptMacro + "@");
									// The file type needs no parameter: it always becomes
									// "<jobId>.csv" in the job directory, inserted without
									// shellValue quoting.
									str = str.replace(rep_str, viewName);
								}else if(varType.equals("files")){
									//--------------------------------------------------------------
									// 「ファイル列挙」の場合は、
									// インデータディレクトリのファイル名を１行ずつ置き換え実行ファイルに書き込みます
									//--------------------------------------------------------------
									//選択されたインファイルリストを配列で取り出す
									int fileMsCount = 0;
									
									// A null or empty selection leaves the list empty, and since
									// filesLine is still set, the template line is then dropped
									// from the run file.
									String[] fileMacroList = analyzeForm.getSelectedIndatas();
									List<String> fileMacroNameList = new ArrayList<String>();
									if(fileMacroList != null){
										if(fileMacroList.length > 0)
											fileMacroNameList = Arrays.asList(fileMacroList);
									}
									
									// この行は選択されたファイルの行に置き換えます
									filesLine = true;
									// Each selected file produces its own line in place of the
									// template line, and each path is checked against the indata
									// directory first.
									for(int ms=0; ms<fileMacroNameList.size(); ms++){
										String inPath = Common.getIndataDir(role) + fileMacroNameList.get(ms);
										if(!Common.isInsideDir(Common.getIndataDir(role), inPath)){
											return "指定したファイルは使用できません。" + " Invalid File : " + fileMacroNameList.get(ms);
										}
										// shellValue is given a lone double quote as the preceding
										// text, so the path is escaped for the surrounding double
										// quotes; the tag is string concatenation, so job 12, col
										// 3 and index 0 give "1230".
										str = optionName + " " + "\"" + shellValue(inPath, "\"") + "\"" 
										+ " " + jobId + col +fileMsCount;
										bw.write(str + EOL);
										fileMsCount++;
									}
									
								}else if(varType.equals("uploadfile")){
									//--------------------------------------------------------------
									// 「アップロード」の場合は、
									// ジョブ実行ディレクトリに保存したファイルのパスをセットします
									//--------------------------------------------------------------
									viewName = "";

									FormFile file = null;
								    InputStream is; 
								    BufferedInputStream brup = null;									
									BufferedOutputStream bwup = null;

									// Only the first parameter whose variable matches is used;
									// when none matches, viewName stays empty.
									for (ParameterDto dto : sParam) {
									    
									    if(!dto.getVar().equals(varName)) continue;
									    
									    // アップロードファイルを取得します。
									    //----------------------------------------------------------
									    file = dto.getUpfile();

									    // アップロードファイルがない場合
									    //----------------------------------------------------------
									    if(file == null){
										    // No uploaded file leaves viewName empty, so the macro
										    // becomes an empty quoted value rather than an error.
										    break;
										}
									    
									    if(file.getFileName().trim().length() == 0){
											return "ファイルが選択されていません。";
									    }
									    
									    // ファイルの存在チェック
									    //----------------------------------------------------------
									    if(file.getFileSize() == 0){
											return "指定したファイルは存在しないか、空のファイルです。" + " Invalid File : " + file.getFileName();
									    }
									    
									    //ファイルサイズが1G超
									    //----------------------------------------------------------
									    if(file.getFileSize() > 1073741000){
											// The limit is 1073741000 bytes, just under
											// 1073741824.
											return "指定したファイルのサイズが1Gを超えています。" + " Invalid File : " + file.getFileName();
									    }
									    
										// ジョブ実行ディレクトリをセットします
										//----------------------------------------------------------
										viewName = Common.getExecuteDir(jobId,role) + "/" + file.getFileName();
										// The uploaded file keeps its client-supplied name, so the
										// resulting path must pass Common.isInsideDir for the job
										// directory.
										if(!Common.isInsideDir(Common.getExecuteDir(jobId,role), viewName)){
											return "指定したファイルは使用できません。" + " Invalid File : " + file.getFileName();
										}

										is = file.getInputStream();
									    brup = new BufferedInputStream(is);
									    
									    // アップロードファイルをそのままジョブ実行ディレクトリへ書き出します
										FileOutputStream fos = new FileOutputStream(viewName); 
										bwup = new BufferedOutputStream( fos ); 
										
										int readByte;
										// Copies one byte at a time through the buffered streams
										// until read returns -1.
										while( ( readByte = brup.read() ) != -1 ) {
											bwup.write(readByte);
										}
	
										bwup.flush();
										brup.close();
										bwup.close();
										
										// FormFile.destroy releases the upload's temporary data
										// once the copy is on disk.
										file.destroy();

										break;
									}									
									
									// The saved path, or an empty value, is quoted for its
									// position like a text value.
									String rep_str = ("@" + scriptMacro + "@");
									String repstr = shellValue(viewName, line.substring(0, macroStart));
									
									str = str.replace(rep_str, repstr);
								}
							}
						}
					}
					// 書き込みを行います
					if(!filesLine) bw.write(str + EOL);
					
				} else {
					// Lines without "@" are copied unchanged.
					bw.write(str + EOL);
				}
				// Counts every non-comment line, including generated "files" lines and blank ones.
				col++;
			}
			
			// 終了フラグの作成
			bw.write("touch \"" + Common.getTempDir(role) + "/" + jobId + ".end" + "\"" + EOL);

			// The ".sta" touch written first and the ".end" touch written last bracket the script
			// body, marking in the temp directory when the job started and finished.
			bw.flush();
			br.close();
			bw.close();
		} catch(IOException ioerr) {
			return "実行スクリプトの作成に失敗しました。";
		} finally {
			// Also covers the early returns above; closing an already closed reader or writer has
			// no effect.
			try {
				if(br != null) br.close();
				if(bw != null) bw.close();
			} catch(IOException closeerr) {
			}
		}

		//--------------------------------------------------------------
		// シェルファイルの作成処理
		//--------------------------------------------------------------
		// 処理終了後のエラーフラグ(0:正常 ,3:異常)
		String errflg = Common.flg_NoErr;
		
		// The job is registered in job.csv only after qsub has run, with the flag execCom derived
		// from qsub's error output.
		if(makeShell(runFileName,jobId,role)) {
			
			//--------------------------------------------------------------
			// シェルの実行処理
			//--------------------------------------------------------------
			try {
				errflg = execCom(jobId,role);
			} catch(Exception chmod_e) {
				return "コマンドの実行に失敗しました。";
			} 
		} else {
			return "実行シェルファイルの作成に失敗しました。";
		}
		
		//--------------------------------------------------------------
		// ジョブファイルの登録
		//--------------------------------------------------------------
		if(!makeJobFile(jobId,analyzeForm.getScriptName(),errflg,role,userId)){
			// At this point the job has already been submitted, so this message means only the
			// job.csv row is missing.
			return "ジョブの登録に失敗しました。";
		}
		
		return "OK";
	}

	/**
	 * シェルファイル(.sh)を作成します
	 * @param runFileName 実行ファイル名の前部分
	 * @param jobId ジョブID
	 * @param role ロール名
	 * @return 処理結果
	 */
	private boolean makeShell(String runFileName, String jobId,String role) {

		String EOL = "\n";
		// This name must match the script name execCom passes to qsub.
		String bFile = Common.getExecuteDir(jobId,role) + "/" + Common.getProperty("jobName") + jobId + ".sh";

		FileOutputStream fos = null;
		OutputStreamWriter ows = null;
		BufferedWriter bw = null;

		try{
			fos = new FileOutputStream(bFile);
			ows = new OutputStreamWriter(fos,"UTF-8");
			bw = new BufferedWriter(ows);

			bw.write("#!/bin/sh" + EOL);
			// The wrapper changes into the job directory so the run file's relative name resolves,
			// and exits with status 0.
			bw.write("cd " + Common.getExecuteDir(jobId,role) + "/" + ";" + EOL);
			bw.write("sh ./" + runFileName + ".run" + EOL);
			bw.write("exit 0" + EOL);
			bw.flush();
			bw.close();

		} catch(Exception e) {
			// Any write failure yields false, which makeRunFile reports as a shell-file creation
			// failure.
			return false;
		}

		return true;
	}
	
	
	/**
	 * コマンドを実行します
	 * @param jobId ジョブID
	 * @param role ロール名
	 * @return エラーフラグ
	 */
	private String execCom(String jobId,String role) throws Exception {
		//一時的に作成されるエラーファイル名に使うランダム値を発行します。
		Random random = new Random();
		// nextInt(99999) gives 0 to 99998, used only to name the temporary stderr file.
		int num = random.nextInt(99999);
		
		//一時的に作成されるエラーファイルのパスを設定します
		String errFilePath = Common.getTempDir(role) + "/" + num +".err";
		
		//コマンドを設定します
		String cmd = ("cd " + Common.getExecuteDir(jobId,role) + "/; export LANG=ja_JP.UTF-8; " 
				+ "qsub -N " + Common.getProperty("jobName") + jobId 
				+ " " + "-e " + Common.getExecuteDir(jobId,role) + "/" + jobId + ".log"
				+ " " + Common.getProperty("jobName") + jobId + ".sh" 
				+ " 2> " + errFilePath);
		// Running through bash -c lets the cd, export and "2>" redirection work; qsub's stderr
		// goes to the temp file and the job's stderr to "<jobId>.log".
		String[] commands = {"bash", "-c", cmd};
		
		//コマンドを実行します
		Process prs = Runtime.getRuntime().exec(commands);
		prs.waitFor();
		// Waits one second after qsub returns before looking for the error file.
		sleep(1000);
	    
		int cnt = 1;
		int retry = 0;
	    //エラーファイルの作成チェックを行い、終了を確認します
	    while(cnt != 0){
			// Timeline: checks at about 1, 2, 3 and 4 seconds; after the fourth miss retry is 4
			// and an IOException is thrown, which makeRunFile reports as a command failure.
			File file = new File(errFilePath);
	    	if(file.exists()){
		    	// Any text that qsub wrote to stderr marks the job as an error; an empty file
		    	// means no error, and the file is removed in both cases.
		    	if(file.length() > 0){
		    		String[] rmCmd = {"bash", "-c", "rm "+ errFilePath + ";"};
		    		Runtime.getRuntime().exec(rmCmd).waitFor();
		    		cnt = 0;
		    		return Common.flg_Err;
		    	}else{
		    		String[] rmCmd = {"bash", "-c", "rm "+ errFilePath + ";"};
		    		Runtime.getRuntime().exec(rmCmd).waitFor();
		    		cnt = 0;
		    		return Common.flg_NoErr;
		    	}    	
			}else{
		    	retry++;
		    	if (retry>3){
		    		 cnt=0;
		    		 throw new IOException();
		    	}
		    	sleep(1000);
			}
	    }			
		return Common.flg_NoErr;
	}


	/**
	 * 値を実行ファイルの埋め込み位置でそのままの文字列となる形にします
	 * @param value 値
	 * @param before 埋め込み位置より前の行
	 * @return 「"」の内側なら「\ " $ `」をエスケープし、「'」の内側なら「'」を閉じ直し、それ以外は「'」で囲んだ値
	 */
	private static String shellValue(String value, String before) {
		// Walks the text before the macro and tracks which quote is open, ignoring the other kind
		// inside it; "echo \"it's " leaves quote as a double quote.
		char quote = 0;
		for(char ch : before.toCharArray()){
			if(quote == 0 && (ch == '"' || ch == '\'')) quote = ch;
			else if(ch == quote) quote = 0;
		}
		// Inside double quotes, backslash, double quote, dollar and backtick are each prefixed
		// with a backslash.
		if(quote == '"') return value.replaceAll("([\\\\\"$`])", "\\\\$1");
		String escaped = value.replace("'", "'\\''");
		// Inside single quotes, each ' becomes '\'' to close, insert and reopen; outside any quote
		// the whole value is wrapped in single quotes.
		return quote == '\'' ? escaped : "'" + escaped + "'";
	}

	/**
	 * 呼び出したスレッドを指定したミリ秒だけ停止させます。
	 * @param msec　停止させるミリ秒
	 */
	public synchronized void sleep(long msec)
	{
		try{
		 // wait releases this object's monitor while pausing, so concurrent requests do not block
		 // each other; an interrupt just ends the pause early.
		 wait(msec);
		}
		catch(InterruptedException e){
		}
	} 
	
	/**
	 * 作業用ディレクトの作成を行います。
	 * @param jobId ジョブID
	 * @param role ロール名
	 */
	private void makeDir(String jobId,String role) throws Exception {
		// The directory name is the job number under the role's execute directory, the same path
		// later used for the run file, uploads and the wrapper.
		String cmd = "mkdir "+ Common.getExecuteDir(jobId,role) ;
		String[] commands = {"bash", "-c", cmd} ;
		Runtime.getRuntime().exec(commands).waitFor();
	}

}
