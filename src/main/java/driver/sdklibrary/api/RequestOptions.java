/*
 * Holds per-request settings for a network call: the Context used for dialogs and toasts, plus
 * switches for the login-check dialog, failure toasts, logic-error toasts and response handling.
 * All switches default to on, and setters return this so calls can be chained.
 */
package driver.sdklibrary.api;

import android.content.Context;

public class RequestOptions {

	private Context context;

	private boolean checkLogin = true;

	private boolean showFailureToast = true;

	private boolean showLogicErrorToast = true;

	private boolean handleResponse = true;

	public RequestOptions(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public boolean isCheckLogin() {
		return checkLogin;
	}

	public RequestOptions setCheckLogin(boolean checkLogin) {
		this.checkLogin = checkLogin;
		return this;
	}

	public boolean isShowFailureToast() {
		return showFailureToast;
	}

	public RequestOptions setShowFailureToast(boolean showFailureToast) {
		this.showFailureToast = showFailureToast;
		return this;
	}

	public boolean isShowLogicErrorToast() {
		return showLogicErrorToast;
	}

	public boolean isHandleResponse() {
		return handleResponse;
	}
}
