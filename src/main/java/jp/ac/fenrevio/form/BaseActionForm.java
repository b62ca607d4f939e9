/*
 * Gives subclasses one message property for carrying text from an action to its page.
 */
package jp.ac.fenrevio.form;

import org.apache.struts.action.ActionForm;

/***
 * メッセージを持つFormの基底クラス
 */
public class BaseActionForm extends ActionForm {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
