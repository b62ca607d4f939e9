/*
 * Covers script upload, delete, edit and save, the rank check that refuses them, and data and
 * master file uploads, each test on freshly reset data. as opens a signed-in Browser for a user,
 * and upload posts the script form as multipart with the file given as NAME:CONTENT. Assertions
 * check both the returned page and the files the server writes under the data tree.
 */
package jp.ac.fenrevio;

import static jp.ac.fenrevio.Browser.text;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptManagementTest {

	private static final Path ROLE = TestServer.ROLE;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		base = TestServer.start();
	}

	@Before
	public void freshData() throws Exception {
		TestServer.resetData();
	}

	private static Browser as(String user, String password) throws Exception {
		Browser browser = new Browser(base);
		browser.signIn(user, password);
		return browser;
	}

	private static String upload(Browser browser, String file, String group, String name) throws Exception {
		// file:upFile sends the script as UTF-8 bytes, and groupNm and analyzeNm become the third
		// and fourth fields of the script row.
		return text(browser.multipart("/uploadScript.do", "file:upFile", file, "groupNm", group, "analyzeNm", name));
	}

	@Test
	public void uploadDeleteEditAndSaveScripts() throws Exception {
		Browser admin = as("admin", "adminpass");
		assertThat(upload(admin, "one.sh:echo one\n", "分類A", "一つ目"), containsString("データを登録しました。"));
		String list = upload(admin, "two.sh:echo two\n", "分類B", "二つ目");
		assertThat(list, containsString("<a href=\"/editScript.do?scriptFileId=2\">二つ目</a>"));
		// Ids run 1, 2 in upload order, the uploader is the second field, the file keeps its sent
		// name, the last field is 0, and every field is written quoted.
		assertEquals("\"1\",\"admin\",\"分類A\",\"一つ目\",\"one.sh\",\"0\"\n\"2\",\"admin\",\"分類B\",\"二つ目\",\"two.sh\",\"0\"\n",
				Files.readString(ROLE.resolve("master/script.csv")));
		assertEquals("echo two\n", Files.readString(ROLE.resolve("script/two.sh")));

		assertThat(text(admin.post("/deleteScript.do")), containsString("削除する項目を選択してください。"));
		list = text(admin.post("/deleteScript.do", "delArray", "1"));
		assertThat(list, containsString("1 件削除しました。"));
		// the rest is numbered again, in the file and on the page
		assertThat(list, containsString("<a href=\"/editScript.do?scriptFileId=1\">二つ目</a>"));
		// Deleting id 1 leaves one row, renumbered from 2 to 1, with its file name two.sh
		// unchanged.
		assertEquals("\"1\",\"admin\",\"分類B\",\"二つ目\",\"two.sh\",\"0\"\n", Files.readString(ROLE.resolve("master/script.csv")));
		// The script file may be removed after the response, so this waits up to five seconds for
		// it to go.
		for (int i = 0; i < 50 && Files.exists(ROLE.resolve("script/one.sh")); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(ROLE.resolve("script/one.sh")));

		assertThat(text(admin.get("/editScript.do?scriptFileId=1")), containsString(">echo two\n</textarea>"));
		// Save turns CRLF into LF and ends the file with a newline, so text sent with CRLF and no
		// final newline is stored as LF-ended lines.
		assertThat(text(admin.post("/saveScript.do", "scriptId", "1", "scriptData", "echo 二\r\necho 2")),
				containsString("[two.sh] ファイルを保存しました。"));
		assertEquals("echo 二\necho 2\n", Files.readString(ROLE.resolve("script/two.sh")));

		// a record the delete can't read is told, not counted as deleted
		Files.writeString(ROLE.resolve("master/script.csv"), "2,admin,分類C,欠けた行,three.sh\n", StandardOpenOption.APPEND);
		// The appended row has five fields, one short, and with it in the file deleting id 1
		// reports failure and no count.
		list = text(admin.post("/deleteScript.do", "delArray", "1"));
		assertThat(list, containsString("削除に失敗しました。"));
		assertThat(list, not(containsString("件削除しました。")));
	}

	@Test
	public void rankThatMayNotUploadIsRefused() throws Exception {
		// The row is written unquoted, so the exact match at the end shows that none of the
		// refused requests rewrote the file.
		Files.writeString(ROLE.resolve("master/script.csv"), "1,admin,分類A,一つ目,one.sh,0\n");
		Files.writeString(ROLE.resolve("script/one.sh"), "echo one\n");
		Browser guest = as("guest", "guestpass");
		// guest may not upload, delete or save, and each attempt returns its own refusal message.
		assertThat(upload(guest, "two.sh:echo two\n", "分類B", "二つ目"), containsString("このユーザはスクリプトアップロードできません。"));
		assertThat(text(guest.post("/deleteScript.do", "delArray", "1")), containsString("このユーザはスクリプト削除できません。"));
		String page = text(guest.get("/editScript.do?scriptFileId=1"));
		// guest still sees the editor, but read-only and without the save action.
		assertThat(page, containsString("readonly=\"readonly\">echo one\n</textarea>"));
		assertThat(page, not(containsString("/saveScript.do")));
		assertThat(text(guest.post("/saveScript.do", "scriptId", "1", "scriptData", "rm -rf")), containsString("このユーザはスクリプト保存できません。"));
		assertEquals("1,admin,分類A,一つ目,one.sh,0\n", Files.readString(ROLE.resolve("master/script.csv")));
		assertEquals("echo one\n", Files.readString(ROLE.resolve("script/one.sh")));
	}

	@Test
	public void uploadDataAndMasterFiles() throws Exception {
		Browser guest = as("guest", "guestpass");
		// upType 0 is checked by default on the upload page.
		assertThat(text(guest.get("/uploadIndata.do")), containsString("name=\"upType\" value=\"0\" checked=\"checked\""));
		// a Shift_JIS data file is kept as sent
		assertThat(text(guest.multipart("/uploadIndata.do", "upType", "0", "sjis:upFile", "データ.csv:a,あ\n")),
				containsString("処理対象データを登録しました。"));
		// upType 1 stores the file under inmaster, and 0 stores it under indata.
		assertThat(text(guest.multipart("/uploadIndata.do", "upType", "1", "file:upFile", "m.csv:m,マ\n")),
				containsString("マスタデータを登録しました。"));
		// The bytes are compared raw, so the Shift_JIS file was not re-encoded.
		assertArrayEquals("a,あ\n".getBytes("Shift_JIS"), Files.readAllBytes(ROLE.resolve("indata/データ.csv")));
		assertEquals("m,マ\n", Files.readString(ROLE.resolve("inmaster/m.csv")));
		// ":" sends an empty file part, which is refused with a choose-a-file message.
		assertThat(text(guest.multipart("/uploadIndata.do", "upType", "0", "file:upFile", ":")), containsString("登録ファイルを選択してください。"));
	}
}
