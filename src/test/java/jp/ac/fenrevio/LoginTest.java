/*
 * Tests sign-in over HTTP against the embedded server, giving each test a fresh Browser so no
 * session carries over. The first test follows a sign-in, the new session id it gets, the upload
 * link admin sees, the refusal while a user is already signed in, and sign-out before guest can
 * sign in. The second checks that a wrong password, an empty one and an unknown user all fail and
 * leave pages closed.
 */
package jp.ac.fenrevio;

import static jp.ac.fenrevio.Browser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		base = TestServer.start();
	}

	@Test
	public void signInReachesWelcomeAndSignInAgainNeedsLogOut() throws Exception {
		Browser browser = new Browser(base);
		HttpResponse<byte[]> before = browser.get("/welcome.do");
		// A request without sign-in is redirected to the sign-in page instead of being served.
		assertEquals(302, before.statusCode());
		assertEquals(base + "/login.do", before.headers().firstValue("Location").get());
		assertThat(text(browser.get("/login.do")), containsString("name=\"usrId\""));

		HttpResponse<byte[]> signedIn = browser.post("/login.do", "usrId", "admin", "password", "adminpass");
		assertEquals(302, signedIn.statusCode());
		assertEquals(base + "/welcome.do", signedIn.headers().firstValue("Location").get());
		// the session the sign-in page began is given a new id
		String session = before.headers().firstValue("Set-Cookie").get();
		// orElse(session) makes the assertion fail when the sign-in sends no new cookie, not only
		// when it sends the same one.
		assertNotEquals(session, signedIn.headers().firstValue("Set-Cookie").orElse(session));
		String welcome = text(browser.get("/welcome.do"));
		assertThat(welcome, containsString("ジョブ一覧"));
		assertThat(welcome, containsString("/uploadScript.do"));

		// A second sign-in in the same session is refused with a message naming the user already
		// signed in.
		assertThat(text(browser.post("/login.do", "usrId", "guest", "password", "guestpass")),
				containsString("現在、[admin]により、ログインされています。"));
		assertEquals(302, browser.get("/logout.jsp").statusCode());
		assertEquals(302, browser.signIn("guest", "guestpass").statusCode());
		// After sign-out and sign-in as guest, the welcome page lacks the upload link that admin's
		// page has.
		assertThat(text(browser.get("/welcome.do")), not(containsString("/uploadScript.do")));
	}

	@Test
	public void wrongOrEmptyPasswordFails() throws Exception {
		Browser browser = new Browser(base);
		assertThat(text(browser.signIn("admin", "wrong")), containsString("ログインに失敗しました。"));
		assertThat(text(browser.post("/login.do", "usrId", "admin", "password", "")), containsString("ログインに失敗しました。"));
		assertThat(text(browser.post("/login.do", "usrId", "nobody", "password", "adminpass")), containsString("ログインに失敗しました。"));
		// None of the failures opened a signed-in session, so welcome still redirects.
		assertEquals(302, browser.get("/welcome.do").statusCode());
	}
}
