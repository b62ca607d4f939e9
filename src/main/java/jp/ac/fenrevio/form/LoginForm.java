/*
 * Carries the submitted user id and password of the sign-in form, plus the message inherited from
 * BaseActionForm.
 */
package jp.ac.fenrevio.form;

/***
 * ログインのForm
 */
public class LoginForm extends BaseActionForm {

	private String usrId;
	private String password;

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
