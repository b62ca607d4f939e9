/*
 * Writes two scripts into the test server's role folder, then checks the parameters FileAccess
 * reads from their macros and whether each script takes input files.
 */
package jp.ac.fenrevio.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.ac.fenrevio.TestServer;
import jp.ac.fenrevio.dto.ParameterDto;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileAccessTest {

	@BeforeClass
	public static void writeScripts() throws Exception {
		TestServer.resetData();
		// Lines starting with # are comments; the macros have three to six fields, and the plain @
		// addresses must not become parameters.
		Files.writeString(TestServer.ROLE.resolve("script/macros.sh"), "#A=\"@commented:コメント:text@\"\n"
				+ "\n"
				+ "A=\"@a:三つ:text@\"\n"
				+ "B=\"@b:四つ:date:2026/1/1@\"\n"
				+ "C=\"@c:五つ:master:題:説明@\"\n"
				+ "D=\"@d:六つ:text:初期:題:説明@\"\n"
				+ "@in:cp:files@\n"
				+ "OUT=\"@out:結果:file@\"\n"
				+ "MAIL=user@example\n"
				+ "MAILS=user@example,admin@example\n");
		// The files macro appears only in a comment here, so it must not count.
		Files.writeString(TestServer.ROLE.resolve("script/nofiles.sh"), "#@in:cp:files@\nOUT=\"@out:結果:file@\"\n");
	}

	@Test
	public void parametersTakeThreeToSixFieldsAndSkipCommentsAndFileMacros() throws Exception {
		List<String> seen = new ArrayList<>();
		for (ParameterDto p : FileAccess.getScriptParameter("macros.sh", "lab")) {
			seen.add(String.join("|", p.getVar(), p.getLabel(), p.getType(), p.getInitial(), p.getCommenttitle(), p.getComment()));
		}
		// Absent fields come back as empty strings, not null, since String.join would print null.
		assertEquals(List.of("a|三つ|text|||", "b|四つ|date|2026/1/1||", "c|五つ|master||題|説明", "d|六つ|text|初期|題|説明"), seen);
	}

	@Test
	public void filesMacroOutsideCommentsMakesTheFormPickInputFiles() throws Exception {
		assertEquals(1, FileAccess.getScriptIsFiles("macros.sh", "lab"));
		assertEquals(0, FileAccess.getScriptIsFiles("nofiles.sh", "lab"));
	}
}
