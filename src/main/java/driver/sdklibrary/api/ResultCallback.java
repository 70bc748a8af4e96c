/*
 * Adds UI handling around a parsed network result, steered by a RequestOptions. A dialog is shown
 * before the request when checkLogin is on and dismissed afterwards. Errors other than
 * cancellation or a closed socket show a failure toast. A BaseNetBean result is sent to
 * onSuccess2, to a token or server-message toast, or to onLogicError, and subclasses override
 * those two hooks.
 */
package driver.sdklibrary.api;

import android.util.Log;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.BaseNetBean;
import driver.sdklibrary.util.AlertDialogManager;

import okhttp3.Call;
import okhttp3.Request;

public class ResultCallback<T> extends ParsingCallback<T> {

	private RequestOptions options;

	public ResultCallback(RequestOptions options) {
		this.options = options;
	}

	@Override
	public void onBefore(Request request, int id) {
		super.onBefore(request, id);
		if (options.isCheckLogin()) {
			AlertDialogManager.showAlert(options.getContext());
		}
	}

	@Override
	public void onError(Call call, Exception e, int id) {
		Log.d("OkHttpRequest", id + "___" + e.getMessage());
		e.printStackTrace();
		// The error is matched by exact message text, so a cancel or closed-socket error with any
		// other wording still shows the failure toast.
		if ("Canceled!".equals(e.getMessage())) {
			// 请求已取消
		} else if ("Socket closed".equals(e.getMessage())) {
			// 连接已关闭
		} else {
			if (options.isShowFailureToast())
				ToastUtil.show(options.getContext(), R.string.net_requestfailed);
		}
	}

	@Override
	public void onResponse(final T r, int id) {
		// The cast requires T to be a BaseNetBean subclass; any other non-null result type throws
		// ClassCastException here, before any option is checked.
		BaseNetBean netBean = (BaseNetBean) r;
		if (options.isHandleResponse()) {
			if (r != null) {
				if (netBean.isSucess()) {
					onSuccess2(r, id);
				} else {
					if (netBean.isTokenUnable()) {
						ToastUtil.show(options.getContext(), R.string.net_tokenfailed);
					} else if (options.isShowLogicErrorToast()) {
						ToastUtil.show(options.getContext(), netBean.getStatus().getMessage());
					} else onLogicError(r, id);
				}
			} else {
				if (options.isShowFailureToast()) {
					ToastUtil.show(options.getContext(), R.string.net_server_exception);
				}
			}
		}
	}

	/**
	 * 成功，自己实现逻辑
	 *
	 */
	public void onSuccess2(T r, int id) {

	}

	/**
	 * 逻辑错误，自己实现逻辑
	 *
	 * @param id
	 */
	public void onLogicError(T r, int id) {

	}

	@Override
	public void onAfter(int id) {
		super.onAfter(id);
		AlertDialogManager.dismissAlert();
	}
}
