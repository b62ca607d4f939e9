/*
 * Reads and writes text files as UTF-8 under the per-role directories that Common resolves.
 * readLogFile checks a job's log path against the execute root and then delegates to readFile.
 * Script files are read whole, saved back, or scanned line by line for parameter declarations
 * written as colon-separated fields between a pair of '@' characters. getScriptParameter collects
 * declarations of ordinary types, while getScriptIsFiles only reports whether a declaration of
 * type "files" exists. getFileList maps one of five type constants to a directory and lists the
 * plain files in it.
 */
package jp.ac.fenrevio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.fenrevio.dto.ParameterDto;

public class FileAccess {

	/** 入力ファイルディレクトリ指定 */
	public static final int FILE_TYPE_ID_INDATA = 1;

	/** スクリプトファイルディレクトリ指定 */
	public static final int FILE_TYPE_ID_SCRIPT = 2;

	/** マスターファイルディレクトリ指定 */
	public static final int FILE_TYPE_ID_MASTER = 3;

	/** 出力ファイルディレクトリ指定 */
	public static final int FILE_TYPE_ID_OUTDATA = 4;

	/** in-masterファイルディレクトリ指定 */
	public static final int FILE_TYPE_ID_INMASTER = 5;

	/**
	 * ログファイル情報読み込み
	 * @param jobId
	 * @param role ロール名
	 * @return 1行分の文字列のリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<String> readLogFile(String jobId, String role) throws FileNotFoundException,
			IOException {

		// For job ID 42 the path is getExecuteDir("42", role) + "/42.log".
		String executeDir = Common.getExecuteDir(jobId, role);
		String logPath = executeDir + "/" + jobId + ".log";
		// 実行ディレクトリ外のファイルは読み込みません
		if (!Common.isInsideDir(Common.getExecuteDir("", role), logPath)) {
			// Paths that Common.isInsideDir places outside the role's execute root are refused
			// before any file is opened. That root is obtained by passing an empty job ID. A
			// refused path raises the same FileNotFoundException a missing log gives.
			throw new FileNotFoundException(logPath);
		}
		return readFile(logPath);
	}

	/**
	 * ファイル1行ずつ読み込み
	 * @param path 読み込みファイルの絶対パス
	 * @return 1行分の文字列のリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<String> readFile(String path) throws FileNotFoundException,
			IOException {
		List<String> list = new ArrayList<>();

		try {
			// ファイルを1行ずつ読み込みリストに追加
			InputStreamReader inputSr = new InputStreamReader(new FileInputStream(
					path), "UTF-8");
			BufferedReader reader = new BufferedReader(inputSr);
			String str;
			// readLine strips line terminators, so LF and CRLF files give the same strings; an
			// empty file gives an empty list.
			while ((str = reader.readLine()) != null) {
				// 1回の処理でリストに1行分追加を繰り返す
				list.add(str);
			}
			reader.close();
			inputSr.close();
		} catch(FileNotFoundException e) {
			// The stack trace is printed, then the same exception is rethrown to the caller.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return list;
	}

	/**
	 * ファイル書き込み
	 * @param path 書き込みファイルの絶対パス
	 * @param list 1行分の文字列のリスト
	 * @throws IOException
	 */
	public static void writeFile(String path, List<String> list) throws IOException {

		try {
			// パス指定
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(path), "UTF-8"));
			// 1行分のStringを1ロード
			for (int i = 0; i < list.size(); i++) {
				// The file was truncated on open, so it holds exactly these lines afterwards; an
				// empty list leaves an empty file.
				writer.write(list.get(i));
				writer.newLine(); // 一行終了ごとに改行
				writer.flush(); // 一行書き込みごとに書き出し
			}
			writer.close(); // ファイルを閉じる
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * スクリプトファイルから外部変数解析
	 * @param scriptFileName スクリプトファイル名
	 * @param role ロール名
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<ParameterDto> getScriptParameter(String scriptFileName, String role)
			throws FileNotFoundException, IOException {
		// scriptFileName is appended to the role's script directory exactly as given.
		String path = Common.getScriptDir(role) + "/" + scriptFileName;
		List<ParameterDto> retList = new ArrayList<>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			// 1行ずつ読み込むループ
			String str;
			// Only blank lines and lines whose very first character is '#' are skipped, so an
			// indented "  # ..." line is still scanned. Only the first pair of '@' on a line is
			// read.
			while ((str = reader.readLine()) != null) {
				ParameterDto dto = new ParameterDto();
				// コメントと空白行を除く
				if (str.trim().length() > 0
						&& !str.substring(0, 1).equals("#")) {
					// @がある判定
					int start = str.indexOf('@');
					if (start == -1) {
						// @がない行の読み込みは飛ばす
						continue;
					} else {
						// A line with a single '@' has no closing delimiter and is ignored.
						int end = str.indexOf('@', start + 1);
						if (end == -1) {
							continue;
						} else {
							// @で囲まれた区間を抽出
							String valueStr = str.substring(start + 1, end);
							// 抽出した区間を:でsplitする
							String[] parameterArray = valueStr
									.split(":");
							// ファイル選択表示の記述と区切りが2つに満たないものは飛ばす
							String paramType = parameterArray.length > 2 ? parameterArray[2] : null;
							// The third field is the type. Declarations with no type, an empty
							// type, or the type "file" or "files" are not returned;
							// getScriptIsFiles looks for "files". For example, "@n:Count:int:10@"
							// gives var n, label Count, type int and initial 10.
							if (paramType != null && !"".equals(paramType) && !"files".equals(paramType) && !"file".equals(paramType)) {
								// String.split drops trailing empty fields, so "@n:Count:int:@"
								// yields three fields and an empty initial value.
								// "@n:Count:int::T:C@" keeps six fields, with an empty initial
								// value.
								if (parameterArray.length == 3) {
									// 要素数が3の場合
									dto.setVar(parameterArray[0]);
									dto.setLabel(parameterArray[1]);
									dto.setType(parameterArray[2]);
									dto.setInitial("");
									dto.setCommenttitle("");
									dto.setComment("");
								} else if (parameterArray.length == 4) {
									// 要素数が4の場合
									dto.setVar(parameterArray[0]);
									dto.setLabel(parameterArray[1]);
									dto.setType(parameterArray[2]);
									dto.setInitial(parameterArray[3]);
									dto.setCommenttitle("");
									dto.setComment("");
								} else if (parameterArray.length == 5) {
									// 要素数が5の場合（初期値なし）
									dto.setVar(parameterArray[0]);
									dto.setLabel(parameterArray[1]);
									dto.setType(parameterArray[2]);
									dto.setInitial("");
									dto.setCommenttitle(parameterArray[3]);
									dto.setComment(parameterArray[4]);
								} else if (parameterArray.length == 6) {
									// 要素数が6の場合
									dto.setVar(parameterArray[0]);
									dto.setLabel(parameterArray[1]);
									dto.setType(parameterArray[2]);
									dto.setInitial(parameterArray[3]);
									dto.setCommenttitle(parameterArray[4]);
									dto.setComment(parameterArray[5]);
								}
								retList.add(dto);
							}
						}
					}
				}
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
	 * スクリプトファイルから入力ファイルにファイル選択表示があるかを判定
	 * @param scriptFileName スクリプトファイル名
	 * @param role ロール名
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static int getScriptIsFiles(String scriptFileName, String role)
			throws FileNotFoundException, IOException {
		String path = Common.getScriptDir(role) + "/" + scriptFileName;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			// 1行ずつ読み込むループ
			String str;
			while ((str = reader.readLine()) != null) {
				// コメントと空白行を除く
				if (str.trim().length() > 0
						&& !str.substring(0, 1).equals("#")) {
					// @がある判定
					int start = str.indexOf('@');
					if (start == -1) {
						// @がない行の読み込みは飛ばす
						continue;
					} else {
						int end = str.indexOf('@', start + 1);
						if (end == -1) {
							continue;
						} else {
							// @で囲まれた区間を抽出
							String valueStr = str.substring(start + 1, end);
							// 抽出した区間を:でsplitする
							String[] parameterArray = valueStr
									.split(":");
							// ファイル選択表示の記述があるかの判定(区切りが2つに満たないものは対象外)
							String paramType = parameterArray.length > 2 ? parameterArray[2] : null;
							// Returns 1 at the first declaration whose type is exactly "files";
							// "file" does not count. The finally block still closes the reader on
							// this early return.
							if ("files".equals(paramType)) {
								return 1;
							}
						}
					}
				}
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
		// Returns 0 when no line declares "files", including when the script is empty.
		return 0;
	}

	/**
	 * スクリプトファイル読み込み
	 * @param scriptFileName スクリプトファイル名
	 * @param role ロール名
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static StringBuffer getScriptData(String scriptFileName, String role)
			throws FileNotFoundException, IOException {
		String path = Common.getScriptDir(role) + "/" + scriptFileName;
		StringBuffer buf = new StringBuffer();
		BufferedReader reader = null;
		try {
			// ファイルを1行ずつ読み込みStringBufferに読み込み（改行記号追加）
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			String str;
			while ((str = reader.readLine()) != null) {
				// 1回の処理でStringBufferに1行分読み込みを繰り返す
				buf.append(str);
				// Every line, the last included, gets "\n", so CRLF endings come back as LF and a
				// file without a final newline gains one.
				buf.append("\n");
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
		return buf;
	}

	/**
	 * スクリプトファイル書き出し
	 * @param scriptFileName スクリプトファイル名
	 * @param content 編集されたスクリプトの内容の文字列
	 * @param role ロール名
	 * @throws IOException
	 */
	public static void saveScriptData(String scriptFileName, StringBuffer content, String role) throws IOException {
		// The existing script is truncated on open and replaced with content.
		String path = Common.getScriptDir(role) + "/" + scriptFileName;
		BufferedWriter writer = null;
		// ファイル書き出し処理
		try {
			// パス指定
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(path), "UTF-8"));
			// 文字列反映
			writer.write(content.toString());
			writer.newLine(); // 末尾に改行
			writer.flush(); // 書き出し
			writer.close(); // ファイルを閉じる
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * ファイル名リストを取得
	 * @param fileTypeId ファイル種別値
	 * @param role ロール名
	 * @return ファイル名のリスト
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<String> getFileList(int fileTypeId, String role)
			throws FileNotFoundException, IOException {
		String filePath = "";
		List<String> list = new ArrayList<>();
		// The five FILE_TYPE_ID constants select the directory; any other code returns the empty
		// list without touching the file system.
		switch (fileTypeId) {

		case FILE_TYPE_ID_INDATA:
			filePath = Common.getIndataDir(role);
			break;

		case FILE_TYPE_ID_SCRIPT:
			filePath = Common.getScriptDir(role);
			break;

		case FILE_TYPE_ID_MASTER:
			filePath = Common.getMasterDir(role);
			break;

		case FILE_TYPE_ID_OUTDATA:
			filePath = Common.getOutdataDir(role);
			break;

		case FILE_TYPE_ID_INMASTER:
			filePath = Common.getInmasterDir(role);
			break;

		default:
			// 未知の種別は空リストを返す
			return list;
		}

		File dir = new File(filePath);
		// A missing directory raises FileNotFoundException with no message.
		if (!dir.exists()) {
			throw new FileNotFoundException();
		}

		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, which yields
		// an empty list. Subdirectories are left out, and names come in whatever order listFiles
		// gives.
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					list.add(files[i].getName());
				}
			}
		}
		return list;
	}

}
