/*
 * Carries a log's lines to a page; it extends ActionForm directly, so unlike the other forms it
 * has no message property.
 */
package jp.ac.fenrevio.form;

import java.util.List;

import org.apache.struts.action.ActionForm;

/***
 * ログ表示のForm
 */
public class DisplayLogForm extends ActionForm {

	// ログの各行
	private List<String> messageList;

	public List<String> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<String> messageList) {
		this.messageList = messageList;
	}
}
