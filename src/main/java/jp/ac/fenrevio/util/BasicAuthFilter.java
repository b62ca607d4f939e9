/*
 * Servlet filter that guards each request whose URI matches none of the exclude patterns. init
 * reads the patterns and the login path once. doFilter then requires the session attribute login
 * to equal ok, and it compares the r_id parameter with the session's userid. A failed check
 * redirects to the login path, or to /error.jsp for URIs that match the open-window patterns. The
 * chain continues only when no redirect was sent.
 */
package jp.ac.fenrevio.util;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***
 * BasicAuthFilterクラス
 *
 * 除外パス以外へのアクセスに対して、User認証、及び正当性チェックを行う。
 * セッション中の"login"属性が"ok"である事をもってユーザ認証とし、
 * URLを直接入力してログインを介さずにアクセスされた場合はログイン画面
 * （別ウィンドウ用パスの場合はエラー画面）へリダイレクトする。
 *
 */
public class BasicAuthFilter implements Filter {
	/**
	 * These are the names of the filter's init parameters. The first two hold comma-separated
	 * regular expressions, and the third holds a path that is appended to the context path.
	 */
	private static final String EXCLUDE_PATH = "excludepath";
	private static final String LOGIN_PATH =  "loginpath";
	private static final String OPENW_PATH =  "openwindowpath";

	private String loginPath;
	private String[] excludeArray;
	private String[] openwArray;
	/***
	 * 初期化を行う
	 * Filterの初期化パラメータから、除外パス・別ウィンドウ用パス（いずれもカンマ区切りの
	 * 正規表現パターン）とログイン画面のパスを取得して保持する。
     *
     */
    public void init(FilterConfig fc) throws ServletException{
    	// Neither excludepath nor openwindowpath may be absent. If one is missing,
    	// getInitParameter returns null, split throws NullPointerException and the filter fails to
    	// initialise.
    	String excludePath = fc.getInitParameter(EXCLUDE_PATH);
    	String owPath = fc.getInitParameter(OPENW_PATH);
    	this.loginPath = fc.getInitParameter(LOGIN_PATH);
    	this.excludeArray = excludePath.split(",");
    	this.openwArray = owPath.split(",");
    }
    public void destroy(){}
    /***
     * リクエスト毎に呼び出される
     * Userの認証＝セッション中の"login"属性の値が"ok"であるか否かを判断する。
     * Userの認証が無効と判断された場合，ログイン画面（別ウィンドウ用パスの場合は
     * エラー画面）へ強制的にリダイレクトする。
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	// getSession() with no argument creates a session when the request has none.
    	HttpSession  session = ((HttpServletRequest)request).getSession();
    	HttpServletRequest  req = (HttpServletRequest)request;
    	HttpServletResponse  res = (HttpServletResponse)response;
    	String path = req.getRequestURI();

    	boolean isOpenW = isOpenWPath(path);
    	// Keeps "[open-window flag][URI]" of the latest request, excluded paths included, in session
    	// attribute lastRequest, e.g. " *[false][/app/x]".
    	session.setAttribute("lastRequest"," *[" + isOpenW + "][" + path  + "]");
    	// Any exception thrown by the checks below is handled like a missing login: open-window
    	// paths get the error page, and other paths save target and get the login page.
    	try{
        	// 除外Path以外かをチェック
        	if(!this.isExcludePath(path)){

        		// 何も無いのはおかしい
        		if(session == null){
        			if(isOpenW){
        				res.sendRedirect(req.getContextPath() + "/error.jsp");
                        return;
        			}

        			session = req.getSession(true);

        			session.setAttribute("target", path);
        			session.setAttribute("login", "login");

        			res.sendRedirect(req.getContextPath() + loginPath);
        			return;
        		}

        		Object judgement = session.getAttribute("login");
        		// "login"属性が存在しない
        		if(judgement == null){
        			if(isOpenW){
        				res.sendRedirect(req.getContextPath() + "/error.jsp");
                        return;
        			}

    				// The requested URI is stored in target, and login is set to the text login. A
    				// later request then holds neither ok nor check, so it takes the else route
    				// below and sees the same redirect.
    				session.setAttribute("target", path);
    				session.setAttribute("login", "login");
        			res.sendRedirect(req.getContextPath() + loginPath);
        			return;
        		}

        		// "ok"以外はダメ
                if(!judgement.equals("ok")) {
                	// A value of check sends the user to the login page without overwriting target
                	// or login.
                	if(judgement.equals("check")){

                        if(isOpenW){
                            res.sendRedirect(req.getContextPath() + "/error.jsp");
                            return;
                        }
                		res.sendRedirect(req.getContextPath() + loginPath);
                        return;
                	}else{
                        if(isOpenW){
                            res.sendRedirect(req.getContextPath() + "/error.jsp");
                            return;
                        }

        				session.setAttribute("target", path);
        				session.setAttribute("login", "login");
            			res.sendRedirect(req.getContextPath() + loginPath);
            			return;
                	}
        		}


        		// This check runs only when both r_id and the session's userid exist. Any mismatch
        		// goes to /error2.jsp, even for open-window paths.
        		String rId = req.getParameter("r_id");
        		String uId = (String)session.getAttribute("userid");
        		if(rId!=null && uId!=null){

        			// 指定されたIDがログインユーザのものではない場合
        			if(!rId.equals(uId)){
        				res.sendRedirect(req.getContextPath() + "/error2.jsp");
        				return;
        			}
        		}
        	}
    	}catch(Exception e){

            if(isOpenW){
                res.sendRedirect(req.getContextPath() + "/error.jsp");
                return;
            }
            session.setAttribute("target", path);
            session.setAttribute("login", "login");

			res.sendRedirect(req.getContextPath() + loginPath);
			return;
        }


		// Reached for excluded paths and for requests that passed every check, because each
		// redirect above returns before this line.
		chain.doFilter(request, response);
    }//doFilter

    /***
     * 除外パスチェックを行う。
     * 現状　引数のpathが除外パスにマッチするかどうかだけのチェックなので
     * 引数のpathがどれに一致するかを調べたい場合は別途変更する必要がある。
     *
     * @param path リクエストURI
     * @return 除外パスにマッチすればtrue
     */
    private boolean isExcludePath(String path){
    	// Each pattern is compiled on every call. matches() needs the whole URI to match, so the
    	// added ^ changes nothing: the pattern /app/.* matches /app/x.do, but the pattern /app
    	// does not.
    	for(int i=0;i<excludeArray.length;i++){
    		Pattern p = Pattern.compile("^" + excludeArray[i]);

    		// マッチするものが存在すれば除外True
    		if(p.matcher(path).matches()){
    			return true;
    		}
    	}//for
    	return false;
    }//isExcludePath

    /***
     * 別ウィンドウ用パスチェックを行う。
     *
     * @param path リクエストURI
     * @return 別ウィンドウ用パスにマッチすればtrue
     */
    private boolean isOpenWPath(String path){
    	// Works like isExcludePath over the open-window patterns, so the same whole-URI rule
    	// applies. An empty entry, produced by two adjacent commas, matches only an empty URI.
    	for(int i=0;i<openwArray.length;i++){
    		Pattern p = Pattern.compile("^" + openwArray[i]);

    		// マッチするものが存在すればTrue
    		if(p.matcher(path).matches()){
    			return true;
    		}
    	}//for
    	return false;
    }//isOpenWPath
}
