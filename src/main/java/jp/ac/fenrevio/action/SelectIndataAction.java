/*
 * Builds a flat, indented listing of the role's input-data directory tree and stores it in the
 * session as "workIndataList". execute first records the root in the static tmpPath and then calls
 * recursive, which walks the tree depth-first and appends one FileParam per entry. A missing user,
 * or a root that is not a directory, only prints a console message and forwards to "success"
 * without touching the session.
 */
package jp.ac.fenrevio.action;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ac.fenrevio.dto.FileParam;
import jp.ac.fenrevio.dto.UserInfo;
import jp.ac.fenrevio.util.Common;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class SelectIndataAction extends Action {

	/**
	 * Static and therefore shared by all requests; recursive reads it to strip the root prefix
	 * from file paths, so it must be set before recursive runs.
	 */
	static String tmpPath;

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		List<FileParam> list = new ArrayList<FileParam>();
		File directory;
		String jobDir;
		UserInfo userInfo = null;

		userInfo = (UserInfo) request.getSession().getAttribute("userInfo");

		if (userInfo == null) {
			System.out.println("ユーザ情報がありません。再度、ログインして処理して下さい。");
			return mapping.findForward("success");
		}

		jobDir = Common.getIndataDir(userInfo.getRole());

		tmpPath = jobDir;

		directory = new File(jobDir);

		if (directory.isDirectory() == false) {
			System.out.println("ディレクトリではないか、または存在しません。");
			return mapping.findForward("success");
		}

		recursive(directory, 0, list);

		// An empty listing leaves any earlier "workIndataList" in the session unchanged.
		if (list != null && 0 < list.size()) {
			request.getSession().setAttribute("workIndataList", list);
		}

		return mapping.findForward("success");
	}

	/**
	 * For each directory, subdirectories come first and then files, each group sorted by name, and
	 * every directory entry is immediately followed by its own contents at depth+1. For example, a
	 * root holding b.txt and a/x.csv yields [Dir] a at 0, [File] x.csv at 1, then [File] b.txt at
	 * 0.
	 */
	static void recursive(File dir, int depth, List<FileParam> list) {
		String[] listDir = dir.list();

		List<String> dirList = new ArrayList<String>();
		List<String> fileList = new ArrayList<String>();

		for (int cnt = 0; cnt < listDir.length; cnt++) {
			File f = new File(dir, listDir[cnt]);
			if (f.isDirectory()) {
				dirList.add(listDir[cnt]);
			} else {
				fileList.add(listDir[cnt]);
			}
		}

		Collections.sort(dirList);
		Collections.sort(fileList);

		dirList.addAll(fileList);

		listDir = dirList.toArray(new String[] {});

		for (int cnt = 0; cnt < listDir.length; cnt++) {

			File f = new File(dir, listDir[cnt]);

			FileParam dto = new FileParam();
			if (f.isDirectory()) {

				dto.setType("[Dir]");
				dto.setFileNm(f.getName());
				// Directory entries keep their full path, while file entries below have tmpPath
				// removed, so "/data/in/a/x.csv" with tmpPath "/data/in" becomes "/a/x.csv".
				dto.setPathNm(f.getPath());
				dto.setKaisoLv(depth);

				list.add(dto);

				recursive(f, depth + 1, list);

			} else {

				String fPath = f.getPath();
				dto.setType("[File]");
				dto.setFileNm(f.getName());
				dto.setPathNm(fPath.replace(tmpPath, ""));
				dto.setKaisoLv(depth);

				list.add(dto);
			}
		}
	}

}
