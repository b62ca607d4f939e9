/*
 * Loads and saves CSV master data with opencsv, turning rows into job, script and user DTOs.
 * job.csv and script.csv live in the per-role directory from Common.getMasterDir, and userinfo.csv
 * lives in Common.getUserInfoDir. Every reader stops at end of file or at the first row whose
 * first field is empty, and closes its reader in a finally block. setJobList rewrites job.csv
 * whole, in the same eight-column order the job readers parse, so a list read by getJobFromMaster
 * can be written back unchanged. The lookup methods reload the full file on each call, scan it in
 * order and return a new empty DTO when nothing matches; the login lookup compares the stored
 * value with MD5.digestMd5 of the given password.
 */
package jp.ac.fenrevio.util;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.fenrevio.dto.JobDto;
import jp.ac.fenrevio.dto.ScriptDto;
import jp.ac.fenrevio.dto.UserInfo;

public class DataAccess {

	/**
	 * Shared monitor for job data. No method in this class synchronizes on it or on the two
	 * monitors below, so any locking around these files is done by code outside these methods.
	 */
	public static Object lock_job = new Object();
	public static Object lock_jobseq = new Object();
	public static Object lock_script = new Object();
	
	/**
	 * ジョブ情報リストの取得
	 * @param role ロール名
	 * @return JobDtoのリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static List<JobDto> getJobFromMaster( String role ) throws FileNotFoundException, IOException, InterruptedException {
		List<JobDto> retList = new ArrayList<>();
		CSVReader reader = null;

		try {
			// job.csvファイルパスの取得
			String jobPath = Common.getMasterDir(role) + "/"
					+ "job.csv";
			// job.csvファイル読み込み
			reader = new CSVReader(new InputStreamReader(
					new FileInputStream(jobPath), "UTF-8"));
			// A row whose first field is empty ends the read, so rows "1,...", "" and "2,..."
			// return only job 1. Each row needs at least eight fields, with integers in columns 0,
			// 6 and 7; otherwise parseInt or the array index throws.
			String[] s;
			// 空行に達するまで1行ずつジョブ情報リストを積みあげる
			while ((s = reader.readNext()) != null && s[0].length() != 0) {
				JobDto job = new JobDto();
				job.setJobid(Integer.parseInt(s[0])); // ジョブID
				job.setUsrId(s[1]); // ユーザID
				job.setName(s[2]); // ジョブ名
				job.setRegist_time(s[3]);
				job.setStart_time(s[4]);
				job.setEnd_time(s[5]);
				// Rows with delete flag 1 are kept here, unlike in getJobList.
				job.setDelete_flg(Integer.parseInt(s[6]));
				job.setErr_flg(Integer.parseInt(s[7]));
				retList.add(job);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return retList;
	}

	/**
	 * ジョブ情報リストのセット
	 * @param List<JobDto>
	 * @param role ロール名
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static void setJobList( List<JobDto> list, String role ) throws FileNotFoundException, IOException, InterruptedException {
		try {
			// job.csvファイルパスの取得
			String jobPath = Common.getMasterDir(role) + "/"
					+ "job.csv";
			// job.csvファイル書き込み
			CSVWriter writer = new CSVWriter(new OutputStreamWriter(
					new FileOutputStream(jobPath), "UTF-8"));
			
			// FileOutputStream truncated the file on open, so job.csv ends up holding exactly this
			// list, deleted entries included; an empty list leaves the file empty.
			for(JobDto dto : list) {
				// The column order matches the indexes the readers parse, so each field survives a
				// write followed by a read.
				String[] col = new String[8];
				col[0] = Integer.toString(dto.getJobid());
				col[1] = dto.getUsrId();
				col[2] = dto.getName();
				col[3] = dto.getRegist_time();
				col[4] = dto.getStart_time();
				col[5] = dto.getEnd_time();
				col[6] = Integer.toString(dto.getDelete_flg());
				col[7] = Integer.toString(dto.getErr_flg());
				writer.writeNext(col);
			}
			writer.close();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * ジョブマスタから削除されていないジョブ情報リストを取得
	 * @param role ロール名
	 * @return JobDtoのリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<JobDto> getJobList(String role) throws FileNotFoundException,
			IOException {
		List<JobDto> retList = new ArrayList<>();
		CSVReader csvReader = null;

		try {
			// job.csvファイルパスの取得
			String jobPath = Common.getMasterDir(role) + "/"
					+ "job.csv";
			// job.csvファイル読み込み
			csvReader = new CSVReader(new InputStreamReader(
					new FileInputStream(jobPath), "UTF-8"));
			String[] s;
			// 空行に達するまで1行ずつジョブ情報リストを積みあげる
			while ((s = csvReader.readNext()) != null && s[0].length() != 0) {
				// Only a flag of exactly 1 drops a row, so flags 0 and 2 are both returned. The
				// flag is parsed for every row, so a non-numeric value throws even before the row
				// is filtered.
				if( Integer.parseInt(s[6]) != 1) {
					JobDto job = new JobDto();
					job.setJobid(Integer.parseInt(s[0])); // ジョブID
					job.setUsrId(s[1]); // ユーザID
					job.setName(s[2]); // ジョブ名
					job.setRegist_time(s[3]);
					job.setStart_time(s[4]);
					job.setEnd_time(s[5]);
					job.setDelete_flg(Integer.parseInt(s[6]));
					job.setErr_flg(Integer.parseInt(s[7]));
					retList.add(job);
				}
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
		}

		return retList;
	}

	/**
	 * スクリプト情報リストの取得
	 * @return ScriptDtoリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<ScriptDto> getScriptData(String role)
			throws FileNotFoundException, IOException {
		List<ScriptDto> list = new ArrayList<>();
		CSVReader csvReader = null;
		try {
			String dicPath = Common.getMasterDir(role)
					+ "/";
			// script.csvファイル読み込み
			csvReader = new CSVReader(new InputStreamReader(
					new FileInputStream(dicPath + "script.csv"), "UTF-8"));
			// Rows have six columns: ID, user, group, script name, script file name and delete
			// flag. Rows flagged deleted are included, and the same stop at an empty first field
			// applies.
			String[] str;
			// スクリプトリスト取得
			while ((str = csvReader.readNext()) != null && str[0].length() != 0) {
				ScriptDto dto = new ScriptDto();
				dto.setScriptId(Integer.parseInt(str[0])); // スクリプトID
				dto.setUsrId(str[1]); // ユーザID
				dto.setGroupName(str[2]); // 分類
				dto.setScriptName(str[3]); // スクリプト名
				dto.setScriptFileName(str[4]); // スクリプトファイル名
				dto.setDelete_flg(Integer.parseInt(str[5]));
				list.add(dto);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
		}
		return list;
	}

	/**
	 * スクリプトIDをキーにスクリプト情報を取得
	 * @param scriptId スクリプトID
	 * @return ScriptDtoオブジェクト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static ScriptDto getScriptDataByScriptId(int scriptId, String role)
			throws FileNotFoundException, IOException {
		try {
			// Each call rereads script.csv; when IDs repeat, the first matching row wins.
			List<ScriptDto> scriptList = getScriptData(role);
			for (ScriptDto rs : scriptList) {
				if (rs.getScriptId() == scriptId) {
					return rs;
				}
			}
			// When no ID matches, the method returns a new ScriptDto rather than null.
			return new ScriptDto();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * ユーザ情報リストの取得
	 * @return UserInfoリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<UserInfo> getUserData()
			throws FileNotFoundException, IOException {
		List<UserInfo> list = new ArrayList<>();
		CSVReader csvReader = null;

		try {
			String path = Common.getUserInfoDir() + "/"
					+ "userinfo.csv";
			// userinfo.csvファイル読み込み
			csvReader = new CSVReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			// Rows have four columns: user ID, stored password value, role and rank.
			String[] str;
			// ユーザリスト取得
			while ((str = csvReader.readNext()) != null && str[0].length() != 0) {
				UserInfo info = new UserInfo();
				info.setUserId(str[0]);
				info.setPassword(str[1]);
				info.setRole(str[2]);
				info.setRank(str[3]);
				list.add(info);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
		}
		return list;
	}

	/**
	 * ユーザIDとパスワードをキーにユーザ情報を取得
	 * @param userId ユーザID
	 * @param password パスワード
	 * @return UserInfoオブジェクト
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException MD5が使用できない場合
	 */
	public static UserInfo getUserInfoByUserId(String userId, String password)
			throws FileNotFoundException, IOException, NoSuchAlgorithmException {
		try {
			List<UserInfo> userList = getUserData();
			for (UserInfo rs : userList) {
				// A wrong password does not end the scan, so a later row with the same user ID is
				// still tried. A null userId matches no row.
				if (rs.getUserId().equals(userId)) {
					// A null or empty password maps to "" instead of being hashed, because
					// digestMd5 throws IllegalArgumentException on empty input. It then matches
					// only a row whose stored password is empty.
					String md5Password = "";
					if (password != null && !password.equals("")) {
						md5Password = MD5.digestMd5(password);
					}

					if (rs.getPassword().equals(md5Password) ) {
						return rs;
					}
				}
			}
			// A failed match returns a new UserInfo, not null.
			return new UserInfo();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}
	}
}
