/*
 * Struts form for choosing a script. It carries a numeric script ID, which reads 0 until set, plus
 * a message string and a string property named test.
 */
package jp.ac.fenrevio.form;

import org.apache.struts.action.ActionForm;

public class SelectScriptForm extends ActionForm {

	private String message;
    // スクリプトID
    private int scriptId;

    private String test;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getScriptId() {
		return scriptId;
	}

	public void setScriptId(int scriptId) {
		this.scriptId = scriptId;
	}

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}
}
