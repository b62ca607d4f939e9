/*
 * Unit-tests BasicAuthFilter with Mockito mocks for the request, response, session and chain.
 * setUp sets the sign-in path, the excluded and open-window paths as comma-separated regular
 * expressions, and a context path of /app. request sets the URI and the session's login attribute,
 * then runs the filter once. Verifications count calls across every request a test makes.
 */
package jp.ac.fenrevio.util;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

public class BasicAuthFilterTest {

	private final BasicAuthFilter filter = new BasicAuthFilter();
	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final HttpSession session = mock(HttpSession.class);
	private final FilterChain chain = mock(FilterChain.class);

	@Before
	public void setUp() throws Exception {
		FilterConfig config = mock(FilterConfig.class);
		when(config.getInitParameter("loginpath")).thenReturn("/login.do");
		// The patterns include the context path because they are matched against getRequestURI,
		// while loginpath omits it and the redirects add it.
		when(config.getInitParameter("excludepath")).thenReturn("/app/login\\.do,/app/error\\.jsp");
		when(config.getInitParameter("openwindowpath")).thenReturn("/app/displayLog\\.do");
		filter.init(config);
		when(request.getSession()).thenReturn(session);
		when(request.getContextPath()).thenReturn("/app");
	}

	private void request(String uri, Object login) throws Exception {
		when(request.getRequestURI()).thenReturn(uri);
		when(session.getAttribute("login")).thenReturn(login);
		filter.doFilter(request, response, chain);
	}

	@Test
	public void excludedPathPassesWithoutSignIn() throws Exception {
		request("/app/login.do", null);
		verify(chain).doFilter(request, response);
		verify(response, never()).sendRedirect(anyString());
	}

	@Test
	public void notSignedInGoesToSignInRememberingTarget() throws Exception {
		// A null login attribute sends the user to sign-in, saves the requested URI as target and
		// sets login to "login".
		request("/app/welcome.do", null);
		verify(response).sendRedirect("/app/login.do");
		verify(session).setAttribute("target", "/app/welcome.do");
		verify(session).setAttribute("login", "login");
		verify(chain, never()).doFilter(request, response);
	}

	@Test
	public void failedSignInGoesBackToSignIn() throws Exception {
		// With "check" the user is redirected without the target being saved.
		request("/app/welcome.do", "check");
		verify(response).sendRedirect("/app/login.do");
		verify(session, never()).setAttribute("target", "/app/welcome.do");

		// With "login" the target is saved, and times(2) counts this redirect together with the
		// previous one.
		request("/app/welcome.do", "login");
		verify(response, times(2)).sendRedirect("/app/login.do");
		verify(session).setAttribute("target", "/app/welcome.do");
		verify(chain, never()).doFilter(request, response);
	}

	@Test
	public void windowOfItsOwnGoesToErrorPage() throws Exception {
		// An open-window path goes to error.jsp instead of sign-in in all three signed-out states.
		request("/app/displayLog.do", null);
		request("/app/displayLog.do", "check");
		request("/app/displayLog.do", "login");
		verify(response, times(3)).sendRedirect("/app/error.jsp");
		verify(chain, never()).doFilter(request, response);
	}

	@Test
	public void signedInPassesUnlessAnotherUsersIdIsAsked() throws Exception {
		when(session.getAttribute("userid")).thenReturn("admin");
		request("/app/welcome.do", "ok");
		verify(chain).doFilter(request, response);

		// Asking for an r_id other than the session's userid redirects to error2.jsp, and the
		// single verify on chain still passing shows that this second request never reached the
		// chain.
		when(request.getParameter("r_id")).thenReturn("guest");
		request("/app/welcome.do", "ok");
		verify(response).sendRedirect("/app/error2.jsp");
		verify(chain).doFilter(request, response);
	}

	@Test
	public void failingCheckGoesToSignIn() throws Exception {
		// An exception thrown during the check is treated as not signed in.
		when(request.getParameter("r_id")).thenThrow(new IllegalStateException());
		request("/app/welcome.do", "ok");
		verify(response).sendRedirect("/app/login.do");
		verify(chain, never()).doFilter(request, response);
	}
}
