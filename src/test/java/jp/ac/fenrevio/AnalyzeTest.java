/*
 * Drives the analysis flow end to end against the embedded server. Before each test it resets the
 * data tree, writes a two-row script list, two scripts, and data and master files, then signs in
 * as guest. One test walks from the script list through the parameter form, submission, the
 * generated run files and the scheduler run to the result download. The other checks the messages
 * for a missing script file and a missing upload. submit posts the parameter form as multipart.
 */
package jp.ac.fenrevio;

import static jp.ac.fenrevio.Browser.text;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnalyzeTest {

	private static final Path ROLE = TestServer.ROLE;
	private static String base;
	private Browser browser;

	@BeforeClass
	public static void startServer() throws Exception {
		base = TestServer.start();
	}

	@Before
	public void seedScripts() throws Exception {
		TestServer.resetData();
		// Each row's fifth field is the file name under script/, and the first fields give ids 1
		// and 2, which the analyze links use.
		Files.writeString(ROLE.resolve("master/script.csv"), "1,admin,集計,サンプル解析,sample.sh,0\n2,admin,その他,空の解析,plain.sh,0\n");
		// title, day, master and up become form params 0 to 3, in and out are filled from the data
		// selection and the job folder, and title and day appear a second time inside NOTE, where
		// the expected run fills both copies with the one posted value.
		Files.writeString(ROLE.resolve("script/sample.sh"), "# サンプル\n"
				+ "TITLE=\"@title:タイトル:text:初期値:見出し:結果の1行目@\"\n"
				+ "DAY=\"@day:日付:date:2026/12/01@\"\n"
				+ "MASTER=\"@master:マスタ:master@\"\n"
				+ "@in:cp:files@\n"
				+ "UP=@up:追加:uploadfile@\n"
				+ "OUT=\"@out:結果:file@\" NOTE=\"@title:タイトル:text@ @day:日付:date@\"\n"
				+ "echo \"$TITLE,$DAY,$NOTE\" > \"$OUT\"\n"
				+ "cat \"$MASTER\" 13? >> \"$OUT\"\n"
				+ "for a in \"$@\"; do echo \"$a\"; done\n"
				+ "echo fin >&2\n");
		Files.writeString(ROLE.resolve("script/plain.sh"), "echo plain\n");
		Files.writeString(ROLE.resolve("indata/a.csv"), "a,1\n");
		Files.writeString(Files.createDirectories(ROLE.resolve("indata/sub")).resolve("b.csv"), "b,2\n");
		Files.writeString(ROLE.resolve("inmaster/m.csv"), "m,マスタ\n");
		browser = new Browser(base);
		browser.signIn("guest", "guestpass");
	}

	/**
	 * Posts script 1 with a title holding quotes and a dollar sign, a master path relative to
	 * inmaster and two data paths relative to indata; upload is FILENAME:CONTENT sent as a
	 * Shift_JIS file part, so ":" sends an empty name and no bytes.
	 */
	private String submit(String upload) throws Exception {
		return text(browser.multipart("/analyzeCreate.do", "scriptId", "1", "scriptName", "サンプル解析", "scriptFileName", "sample.sh",
				"param[0].var", "title", "param[0].initial", "\"題名\" $5",
				"param[1].var", "day", "param[1].initial", "2026/12/18",
				"param[2].var", "master", "param[2].initial", "/m.csv",
				"param[3].var", "up", "sjis:param[3].upfile", upload,
				"selectedIndataList", "/a.csv", "selectedIndataList", "/sub/b.csv"));
	}

	@Test
	public void runAnalysisFromListToResult() throws Exception {
		String list = text(browser.get("/selectScript.do"));
		assertThat(list, containsString("<a href=\"/analyze.do?scriptId=1\">サンプル解析</a>"));
		assertThat(list, containsString("<a href=\"/analyze.do?scriptId=2\">空の解析</a>"));

		// Initial values come from the markers: text and date defaults are prefilled, and the
		// comment title and comment are shown joined by a space.
		String form = text(browser.get("/analyze.do?scriptId=1"));
		assertThat(form, containsString("name=\"param[0].initial\" value=\"初期値\""));
		assertThat(form, containsString("見出し 結果の1行目"));
		assertThat(form, containsString("name=\"param[1].initial\" value=\"2026/12/01\""));
		assertThat(form, containsString("openMaster('param2')"));
		assertThat(form, containsString("name=\"param[3].upfile\""));
		assertThat(form, containsString("openIndata()"));
		assertThat(text(browser.get("/selectIndata.do")), containsString("data-path=\"/sub/b.csv\""));
		assertThat(text(browser.get("/selectMaster.do")), containsString("data-path=\"/m.csv\""));

		// a title with quotes and $, a Shift_JIS upload whose name has a space and brackets
		assertThat(submit("アップ (1).txt:アップ\n"), containsString("ジョブ一覧"));
		assertThat(Files.readString(ROLE.resolve("master/job.csv")), containsString("\"1\",\"guest\",\"サンプル解析\","));
		assertEquals("2", Files.readString(ROLE.resolve("master/jobidseq.txt")));
		Path job = ROLE.resolve("execute/1");
		String run = Files.readString(job.resolve("1.run"));
		// The run file touches the start tag and then holds the script with its markers replaced:
		// values inside double quotes get their quotes and dollar sign escaped, the unquoted
		// upload becomes a single-quoted path in the job folder, each selected data file is copied
		// to a numbered name in place of the in marker, and out becomes the result file named by
		// job id.
		assertThat(run, containsString("touch \"" + ROLE + "/temp/1.sta\"\n# サンプル\nTITLE=\"\\\"題名\\\" \\$5\"\nDAY=\"2026/12/18\"\n"
				+ "MASTER=\"" + ROLE + "/inmaster/m.csv\"\n"
				+ "cp \"" + ROLE + "/indata/a.csv\" 130\ncp \"" + ROLE + "/indata/sub/b.csv\" 131\n"
				+ "UP='" + job + "/アップ (1).txt'\nOUT=\"" + job + "/1.csv\" NOTE=\"\\\"題名\\\" \\$5 2026/12/18\"\n"
				+ "echo \"$TITLE,$DAY,$NOTE\" > \"$OUT\"\ncat \"$MASTER\" 13? >> \"$OUT\"\nfor a in \"$@\"; do echo \"$a\"; done\n"));
		// The end tag is touched after the script body, so the start and end tag files bracket the
		// script's run.
		assertThat(run, containsString("touch \"" + ROLE + "/temp/1.end\""));
		assertThat(Files.readString(job.resolve("fen1.sh")), containsString("sh ./1.run"));
		// The upload is stored under its sent name with its bytes unchanged, not re-encoded.
		assertArrayEquals("アップ\n".getBytes("Shift_JIS"), Files.readAllBytes(job.resolve("アップ (1).txt")));

		// the job runs through the scheduler and its result is downloaded from the list
		String jobs = "";
		// The job runs asynchronously, so this polls the list at most 30 times until an end time
		// beginning with 2 appears.
		for (int i = 0; i < 30 && !jobs.contains("<endtime>2"); i++) {
			jobs = text(browser.get("/displayJobList.do"));
		}
		assertThat(jobs, containsString("<starttime>2"));
		assertThat(jobs, containsString("<endtime>2"));
		// The log holds exactly the line the script writes to standard error.
		assertEquals("fin\n", Files.readString(job.resolve("1.log")));
		byte[] result = browser.post("/welcomeView.do", "method", "ダウンロード", "dlNo", "1").body();
		// The result downloads as Shift_JIS: the echo line, then the master row from cat, then the
		// two data rows that the 13? glob picks up from the numbered copies.
		assertEquals("\"題名\" $5,2026/12/18,\"題名\" $5 2026/12/18\nm,マスタ\na,1\nb,2\n", new String(result, Charset.forName("Shift_JIS")));
	}

	@Test
	public void missingScriptOrUploadIsTold() throws Exception {
		Files.delete(ROLE.resolve("script/plain.sh"));
		assertThat(text(browser.get("/analyze.do?scriptId=2")), containsString("スクリプトファイルが存在しません。"));

		// A ":" upload is an empty file part, which is refused before any job is recorded, so
		// job.csv stays empty.
		assertThat(submit(":"), containsString("ファイルが選択されていません。"));
		assertTrue(Files.readString(ROLE.resolve("master/job.csv")).isEmpty());
	}
}
