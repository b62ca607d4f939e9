/*
 * Checks the job list, delete, download and log pages against a seeded job.csv. Before each test
 * the data tree is reset and five jobs are written, one flagged deleted. Job 1 gets a result and a
 * log, temp gets tag files with set modification times for jobs 2 and 3, and a spool entry makes
 * job 3 show as running in qstat; then admin signs in. jobList fetches the XML list and indexes
 * its jobs by id, and AfterClass removes the spool entry.
 */
package jp.ac.fenrevio;

import static jp.ac.fenrevio.Browser.text;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JobListTest {

	private static final Path MASTER = TestServer.ROLE.resolve("master");
	private static final Path TEMP = TestServer.ROLE.resolve("temp");
	/**
	 * The QSTUB_SPOOL environment variable must be set before this class loads.
	 */
	private static final Path RUNNING = Paths.get(System.getenv("QSTUB_SPOOL"), "900.job");
	private static String base;
	private Browser browser;

	@BeforeClass
	public static void startServer() throws Exception {
		base = TestServer.start();
	}

	@AfterClass
	public static void stopJob() throws Exception {
		Files.deleteIfExists(RUNNING);
	}

	@Before
	public void seedJobs() throws Exception {
		TestServer.resetData();
		// Columns as the assertions use them: id, user, job name, submit time, start, end, delete
		// flag and a last state column; job 4's flag of 1 keeps it out of the list.
		Files.writeString(MASTER.resolve("job.csv"),
				"1,admin,結果あり,2026/1/1 09:00,2026/1/1 09:01,2026/1/1 09:02,0,2\n"
				+ "2,admin,終了した,2026/1/1 10:00,,,0,0\n"
				+ "3,guest,実行中,2026/1/1 11:00,,,0,0\n"
				+ "4,admin,削除済み,2026/1/1 12:00,,,1,0\n"
				+ "5,admin,異常終了,2026/1/1 13:00,2026/1/1 13:01,2026/1/1 13:02,0,3\n");
		Path job1 = Files.createDirectories(TestServer.ROLE.resolve("execute/1"));
		Files.writeString(job1.resolve("1.csv"), "列,値\nあ,1\n");
		Files.writeString(job1.resolve("1.log"), "1行目\n2行目\n");
		// Tag times are set as file modification times, with end 60000 ms, one minute, after
		// start, so the list shows an end one minute after the start.
		long time = new SimpleDateFormat("yyyy/M/d HH:mm").parse("2026/2/3 04:05").getTime();
		Files.createFile(TEMP.resolve("2.sta")).toFile().setLastModified(time);
		Files.createFile(TEMP.resolve("2.end")).toFile().setLastModified(time + 60000);
		Files.createFile(TEMP.resolve("3.sta")).toFile().setLastModified(time);
		// job 3 is still running under the scheduler: qstat lists it as fen3
		Files.createDirectories(RUNNING.getParent());
		// Pairs this JVM's own process id with the job name.
		Files.writeString(RUNNING, ProcessHandle.current().pid() + " fen3\n");
		browser = new Browser(base);
		browser.signIn("admin", "adminpass");
	}

	private Map<String, Element> jobList() throws Exception {
		HttpResponse<byte[]> response = browser.get("/displayJobList.do");
		// Asserts the XML content type before parsing, then checks the current-time line and maps
		// each job element by its jobid text; a repeated id would keep only the last element.
		assertThat(response.headers().firstValue("Content-Type").get(), containsString("text/xml"));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(response.body())).getDocumentElement();
		assertThat(root.getElementsByTagName("currenttime").item(0).getTextContent(), containsString("時点の処理状況です。"));
		Map<String, Element> jobs = new HashMap<>();
		NodeList list = root.getElementsByTagName("job");
		for (int i = 0; i < list.getLength(); i++) {
			Element job = (Element) list.item(i);
			jobs.put(field(job, "jobid"), job);
		}
		return jobs;
	}

	private static String field(Element job, String name) {
		// Takes the first element with that tag under the job; a missing tag makes item(0) null
		// and throws NullPointerException.
		return job.getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	public void listShowsStatesAndTimesFromQstatAndTagFiles() throws Exception {
		Map<String, Element> jobs = jobList();
		// Job 4 is absent because its delete flag is set.
		assertEquals("[1, 2, 3, 5]", new TreeSet<>(jobs.keySet()).toString());
		assertEquals("結果あり", field(jobs.get("1"), "jobname"));
		// an ended job is normal, unless it ended in error
		assertEquals("0", field(jobs.get("1"), "errflg"));
		// Job 1 stores 2 in the last column and lists errflg 0, while job 5 stores 3 and lists 3.
		assertEquals("3", field(jobs.get("5"), "errflg"));
		// start and end from the .sta and .end tags
		assertEquals("2026/2/3 04:05", field(jobs.get("2"), "starttime"));
		assertEquals("2026/2/3 04:06", field(jobs.get("2"), "endtime"));
		assertEquals("0", field(jobs.get("2"), "errflg"));
		// running by qstat, started by its tag, not ended
		assertEquals("2", field(jobs.get("3"), "errflg"));
		assertEquals("2026/2/3 04:05", field(jobs.get("3"), "starttime"));
		assertEquals("", field(jobs.get("3"), "endtime"));
		// Times read from the tags are written back to job.csv, and the server rewrites it with
		// every field quoted.
		assertThat(Files.readString(MASTER.resolve("job.csv")),
				containsString("\"2\",\"admin\",\"終了した\",\"2026/1/1 10:00\",\"2026/2/3 04:05\",\"2026/2/3 04:06\",\"0\",\"0\""));

		// once the end time is kept, the next look removes the job's tags
		jobList();
		// Removal may finish after the response, so this waits up to 50 polls of 100 ms, five
		// seconds, for 2.end to go; job 3 has no end time yet, so its start tag stays.
		for (int i = 0; i < 50 && Files.exists(TEMP.resolve("2.end")); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(TEMP.resolve("2.sta")));
		assertFalse(Files.exists(TEMP.resolve("2.end")));
		assertTrue(Files.exists(TEMP.resolve("3.sta")));
	}

	@Test
	public void deleteSetsTheFlagOfTheCheckedJobs() throws Exception {
		// With no delArray at all, the delete reports that nothing was selected.
		assertThat(text(browser.post("/welcomeView.do", "method", "削除")), containsString("削除する項目を選択してください。"));
		// Two checked ids give a count of 2, and their rows stay in the file with the delete flag
		// set to 1 instead of being removed.
		assertThat(text(browser.post("/welcomeView.do", "method", "削除", "delArray", "2", "delArray", "5")),
				containsString("2 件削除しました。"));
		String csv = Files.readString(MASTER.resolve("job.csv"));
		assertThat(csv, containsString("\"2\",\"admin\",\"終了した\",\"2026/1/1 10:00\",\"\",\"\",\"1\",\"0\""));
		assertThat(csv, containsString("\"1\",\"admin\",\"結果あり\",\"2026/1/1 09:00\",\"2026/1/1 09:01\",\"2026/1/1 09:02\",\"0\",\"2\""));
		// Deleted jobs 2 and 5 drop out of the list, leaving 1 and 3.
		assertEquals("[1, 3]", new TreeSet<>(jobList().keySet()).toString());

		// a row the delete can't read is told, not counted as deleted
		Files.writeString(MASTER.resolve("job.csv"), "6,admin,欠けた行,2026/1/1 14:00,,,0\n", StandardOpenOption.APPEND);
		// The appended row has seven fields, one fewer than the others, and with it in the file
		// the delete of job 1 reports failure and no count.
		String page = text(browser.post("/welcomeView.do", "method", "削除", "delArray", "1"));
		assertThat(page, containsString("削除に失敗しました。"));
		assertThat(page, not(containsString("件削除しました。")));
	}

	@Test
	public void downloadSendsTheResultInShiftJis() throws Exception {
		HttpResponse<byte[]> result = browser.post("/welcomeView.do", "method", "ダウンロード", "dlNo", "1");
		// The result is sent as an attachment named by job id, and its text, written here as
		// UTF-8, arrives as Shift_JIS.
		assertEquals("Attachment;Filename=1.csv", result.headers().firstValue("Content-Disposition").get());
		assertEquals("列,値\nあ,1\n", new String(result.body(), Charset.forName("Shift_JIS")));

		// Job 2 has no result file, so the page points to the log instead.
		assertThat(text(browser.post("/welcomeView.do", "method", "ダウンロード", "dlNo", "2")),
				containsString("結果ファイルがありません。ログを確認してください。"));
	}

	@Test
	public void logWindowShowsTheLogOrSaysThereIsNone() throws Exception {
		// logFileName takes the job id, and the log's lines appear in the page separated by
		// newlines.
		String log = text(browser.get("/displayLog.do?logFileName=1"));
		assertThat(log, containsString("1行目\n2行目"));
		// Job 2 has no log, so the page shows a no-log message.
		assertThat(text(browser.get("/displayLog.do?logFileName=2")), containsString("ログファイルがありません。"));
	}
}
