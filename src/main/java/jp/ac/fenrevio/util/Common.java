package jp.ac.fenrevio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.struts.util.MessageResources;

/**
 * 共通クラス
 * プロパティファイルからの文字列取得、ディレクトリ取得、OSコマンド実行
 *
 */
public class Common {

    public static final String inputEncode = "UTF-8";
    public static final String outputEncode = "UTF-8";

    // 処理結果ステータス 正常
    public static final String flg_NoErr = "0";
    // 処理結果ステータス 待機中
    public static final String flg_Wait  = "1";
    // 処理結果ステータス 実行中
    public static final String flg_Run   = "2";
    // 処理結果ステータス エラー
    public static final String flg_Err   = "3";

    // 実行結果ステータス 実行中
    public static final String status_Run   = "r";
    // 実行結果ステータス 待機中
    public static final String status_Wait  = "w";
    // 実行結果ステータス エラー
    public static final String status_Error = "E";

    /**
     * 現在時刻を取得
     * @return 時刻文字列
     */
	public static String getCurrentTime(){
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// Hour is not zero-padded but minute and second are, in the default time zone: 9:05:07
		// gives "9:05:07 時点の処理状況です。".
		return hour + ":" + String.format("%1$02d",minute) + ":" + String.format("%1$02d",second) + " 時点の処理状況です。";
	}

	/**
	 * プロパティ取得
	 * @param bundle バンドル名
	 * @param key 文字列キー
	 * @param replaces 置換文字列
	 * @return 文字列
	 */
	public static String getProperty(String bundle,String key, String[] replaces) {
		MessageResources resource = MessageResources
				.getMessageResources(bundle);
		if (bundle == null) {
			return null;
		}
		// replaces fill the {0}, {1} placeholders in order, e.g. "{0} files" with ["3"] gives "3
		// files".
		return resource.getMessage(key , replaces);
	}

	/**
	 * プロパティ取得
	 * @param key 文字列キー
	 * @return 文字列
	 */
	public static String getProperty(String key) {
		return Common.getProperty("Application", key , null);
	}

	/**
	 * プロパティ取得
	 * @param key 文字列キー
	 * @param replaces 置換文字列
	 * @return 文字列
	 */
	public static String getProperty(String key, String[] replaces) {
		return Common.getProperty("Application", key , replaces);
	}

	/**
	 * メッセージ取得
	 * @param key 文字列キー
	 * @return 文字列
	 */
	public static String getMessage(String key) {
		return Common.getProperty("MessageResources", key , null);
	}

	/**
	 * メッセージ取得
	 * @param key 文字列キー
	 * @param replaces 置換文字列
	 * @return 文字列
	 */
	public static String getMessage(String key, String[] replaces) {
		return Common.getProperty("MessageResources", key , replaces);
	}

	/**
	 * ルートディレクトリを取得
	 * @return パス
	 */
	public static String getRootDir() {
		// Every directory getter below prefixes this root, so each path.* property holds a path
		// relative to it.
		return Common.getProperty("path.root");
	}

    /**
     * OSコマンドを実行
     * @param command コマンド文字列
     * @return 結果配列 [0]：標準出力 [1]：エラー出力 [2]：戻り値
     */
    public static String[] execCommand(String command) throws IOException,InterruptedException {
        // The whole string becomes the single array element, so it runs as one program name with
        // no splitting into arguments.
        String[] args = new String[1];
        args[0] = command;
        return execCommand(args);
    }

    /**
     * OSコマンドを実行
     * @param command コマンド配列
     * @return 結果配列 [0]：標準出力 [1]：エラー出力 [2]：戻り値
     */
    public static String[] execCommand(String[] command) throws IOException,InterruptedException {
        // 改行文字を取得
        String nl = System.getProperty("line.separator");
        String[] ret = new String[3];
        Process p;
        // OSコマンドを実行
        p = Runtime.getRuntime().exec(command);

        BufferedReader reader = null;

        InputStream is = null;
        // エラー出力は別スレッドで読み込みます(標準出力の読み込み中にエラー出力のパイプが詰まらないように)
        StringBuffer sb2 = new StringBuffer();
        Thread errReader = new Thread(() -> {
            try (BufferedReader er = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String line;
                while ((line = er.readLine()) != null) {
                    sb2.append(line + nl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        errReader.start();
        try {
            // 標準出力取得
            is = p.getInputStream();
            StringBuffer sb = new StringBuffer();
            // Output is decoded with the platform default charset; inputEncode and outputEncode
            // are not applied here.
            reader = new BufferedReader(new InputStreamReader(is));
            String data;
            while ((data = reader.readLine()) != null) {
                // Every line, the last included, gets the platform line separator: output a then b
                // yields "a" + nl + "b" + nl; no output yields "".
                sb.append(data + nl);
            }
            ret[0] = sb.toString();
            reader.close();
            is.close();

            // エラー出力取得
            errReader.join();
            ret[1] = sb2.toString();

            // 戻り値取得
            int exitValue = p.waitFor();
            ret[2] = Integer.toString(exitValue);
            // 結果を配列にセットして返す

            return ret;
        } finally {
            // ストリームを閉じる
            if (reader != null) {
                reader.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }
    /**
     * パスがディレクトリ自身かその配下にあるかを判定
     * @param dir ディレクトリ
     * @param path 判定するパス
     * @return 配下にあればtrue
     */
    public static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }
    /**
     * ユーザー情報ディレクトリ
     * @return パス
     */
	public static String getUserInfoDir() {
		return getRootDir() + Common.getProperty("path.userinfo");
	}
	/**
	 * マスターディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getMasterDir(String role) {
		// The key is built from role, so each role needs its own property: role lab reads
		// path.master.lab. A null lookup result is appended as the text null.
		return getRootDir() + Common.getProperty("path.master." + role);
	}
	/**
	 * ログディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getLogDir(String role) {
		return getRootDir() + Common.getProperty("path.log." + role);
	}
	/**
	 * スクリプトディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getScriptDir(String role) {
		return getRootDir() + Common.getProperty("path.script." + role);
	}
	/**
	 * スクリプト実行ディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getScriptRunDir(String role) {
		return getRootDir() + Common.getProperty("path.script_run." + role);
	}
	/**
	 * 入力データディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getIndataDir(String role) {
		return getRootDir() + Common.getProperty("path.indata." + role);
	}
	/**
	 * 出力データディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getOutdataDir(String role) {
		return getRootDir() + Common.getProperty("path.outdata." + role);
	}
	/**
	 * 入力マスターディレクトリを取得
	 * @param role ロール名
	 * @return パス
	 */
	public static String getInmasterDir(String role) {
		return getRootDir() + Common.getProperty("path.inmaster." + role);
	}
    /**
     * 実行ディレクトリを取得
     * @param filename ファイル名
     * @param role ロール名
     * @return パス
     */
    public static String getExecuteDir(String filename, String role) {
        // The key comes from role and filename follows "/": role lab and a.sh give
        // root + path.execute.lab + "/a.sh".
        return getRootDir() + Common.getProperty("path.execute." + role) + "/" + filename;
    }
    /**
     * Tempディレクトリを取得
     * @param role ロール名
     * @return　パス
     */
    public static String getTempDir(String role) {
    	return getRootDir() + Common.getProperty("path.temp." + role);
    }
    /**
     * プロパティに定義されたカンマ区切りのパターンのいずれかに、与えられた文字列がマッチするかどうかを判断する。
     *
     * @param rankList パターン一覧のプロパティキー
     * @param value 判定する文字列
     * @return マッチすればtrue
     */
    public static boolean isRank(String rankList,String value){

    	// The property must exist, or split fails. Each entry must match the whole value:
    	// "adm.*,guest" accepts "admin" and "guest" but not "guest1".
    	String[] ranks = Common.getProperty(rankList).split(",");

    	for(int i=0;i<ranks.length;i++){
    		Pattern p = Pattern.compile("^" + ranks[i]);

    		// マッチするものが存在すればTrue
    		if(p.matcher(value).matches()){
    			return true;
    		}
    	}//for
    	return false;
    }//isRank

}
