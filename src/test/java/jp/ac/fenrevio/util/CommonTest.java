/*
 * Checks Common.execCommand's output, error text and exit code for a command that floods its error
 * stream.
 */
package jp.ac.fenrevio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonTest {

	/**
	 * The timeout makes the test fail, rather than block, if the call never returns.
	 */
	@Test(timeout = 20000)
	public void commandWritingMuchToItsErrorStreamEnds() throws Exception {
		String[] ret = Common.execCommand(new String[] {"sh", "-c", "seq 30000 >&2; echo done"});
		assertEquals("done\n", ret[0]);
		assertEquals(30000, ret[1].split("\n").length);
		assertEquals("0", ret[2]);
	}
}
