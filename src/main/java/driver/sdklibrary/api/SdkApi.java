/*
 * Maps each server call to an endpoint path and a set of named form fields, then hands it to
 * HttpRequestManager through post, or straight to postMultipart for the avatar and feedback calls
 * that upload files. form packs alternating name, value arguments into a LinkedHashMap, so fields
 * go out in the order they are written. Calls with no tag argument use the Context as the tag, so
 * cancel(context) on the manager also stops them. buildPayCategoryUrl sends nothing; it only
 * builds an address with URL-encoded query values.
 */
package driver.sdklibrary.api;

import android.content.Context;

import driver.sdklibrary.R;
import driver.sdklibrary.api.http.HttpRequestManager;
import driver.sdklibrary.api.http.callback.BaseRequestCallback;
import driver.sdklibrary.api.http.callback.Callback;
import driver.sdklibrary.bean.BaseNetBean;
import driver.sdklibrary.bean.ForgetPasswordBean;
import driver.sdklibrary.bean.HTTPBean;
import driver.sdklibrary.bean.MessageCount;
import driver.sdklibrary.bean.NoticeListBack;
import driver.sdklibrary.bean.OlderRecordBack;
import driver.sdklibrary.bean.ServerVersionBean;
import driver.sdklibrary.bean.ValidateCode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK server calls. Each one is a POST to the base URL plus its path, tagged so the caller can
 * cancel it. The base URL is the system property "sdk.server.url", read at every call.
 */
public class SdkApi {

	private static final String DEFAULT_SERVER_URL = "https://sdk.vendor.example/api/";

	public static void getServerVersion(Context context, ResultCallback<ServerVersionBean> callback) {
		// form() with no arguments yields an empty map, which becomes an empty form body.
		post("version", context, form(), callback);
	}

	public static void checkFirstValidate(Context context, ResultCallback<BaseNetBean> callback) {
		// The app key comes from the string resources, so this call needs a Context that can read
		// them.
		post("init_check", context, form("key", context.getString(R.string.app_key)), callback);
	}

	public static void quickPlay(Context context, Object tag, String deviceId, ResultCallback<HTTPBean> callback) {
		post("quick_play", tag, form("device_id", deviceId), callback);
	}

	public static void loginWithAccount(Context context, Object tag, String account, String password,
			ResultCallback<HTTPBean> callback) {
		post("login", tag, form("account", account, "password", password), callback);
	}

	public static void registerWithTwitter(Context context, Object tag, String twitterId, String name, String avatar,
			ResultCallback<HTTPBean> callback) {
		post("login_twitter", tag, form("twitter_id", twitterId, "nickname", name, "avatar", avatar), callback);
	}

	public static void registerWithFacebook(Context context, Object tag, String facebookId, String name, String avatar,
			ResultCallback<HTTPBean> callback) {
		post("login_facebook", tag, form("facebook_id", facebookId, "nickname", name, "avatar", avatar), callback);
	}

	/**
	 * @param type "reg" for a registration code, "res" for a password reset code
	 */
	public static void sendEmailValidateCode(Context context, Object tag, String email, String type,
			ResultCallback<ValidateCode> callback) {
		post("send_code", tag, form("email", email, "type", type), callback);
	}

	public static void resetPassword(Context context, Object tag, String email, String code, String password,
			ResultCallback<ForgetPasswordBean> callback) {
		post("reset_password", tag, form("email", email, "code", code, "password", password), callback);
	}

	public static void registerWithEmail(Context context, Object tag, String email, String code, String password,
			ResultCallback<HTTPBean> callback) {
		post("register", tag, form("email", email, "code", code, "password", password), callback);
	}

	/**
	 * Upgrades the guest account playerId to an email account.
	 */
	public static void registerWithEmailFull(Context context, Object tag, String email, String code, String password,
			String playerId, ResultCallback<HTTPBean> callback) {
		// player_id names the guest account being upgraded; the other three fields match
		// registerWithEmail.
		post("upgrade", tag, form("email", email, "code", code, "password", password, "player_id", playerId),
				callback);
	}

	public static void getMessageCount(Context context, Object tag, ResultCallback<MessageCount> callback) {
		post("message_count", tag, form(), callback);
	}

	public static void editNickname(Context context, Object tag, String playerId, String nickname, String token,
			ResultCallback<HTTPBean> callback) {
		post("edit_nickname", tag, form("player_id", playerId, "nickname", nickname, "token", token), callback);
	}

	public static void editAvatar(Context context, Object tag, String playerId, File avatar, String token,
			ResultCallback<HTTPBean> callback) {
		// Sent as multipart because of the file: the text fields become form parts and the image
		// one part named avatar.
		HttpRequestManager.getInstance().postMultipart(baseUrl() + "edit_avatar", tag,
				form("player_id", playerId, "token", token), "avatar", Collections.singletonList(avatar), callback);
	}

	public static void getNoticeList(Context context, Object tag, String page, ResultCallback<NoticeListBack> callback) {
		post("notice_list", tag, form("page", page), callback);
	}

	public static void getOrderList(Context context, Object tag, String page, String playerId,
			ResultCallback<OlderRecordBack> callback) {
		post("order_list", tag, form("page", page, "player_id", playerId), callback);
	}

	/**
	 * Sends the feedback form with one "images[]" part per file.
	 */
	public static void sendFeedback(Context context, Object tag, String email, String playerId, String server,
			String ign, String orderNo, String content, Map<String, File> files, ResultCallback<BaseNetBean> callback) {
		// Only the map's values are uploaded, in the map's iteration order; its keys are never
		// sent.
		HttpRequestManager.getInstance().postMultipart(baseUrl() + "feedback", tag,
				form("email", email, "player_id", playerId, "server", server, "ign", ign, "order_number", orderNo,
						"content", content),
				"images[]", new ArrayList<File>(files.values()), callback);
	}

	/**
	 * Creates an order; the answer text is handed to the callback as it is.
	 */
	public static void recharge(Context context, String payParams, String sign, String timestamp, Callback callback) {
		// Callback fixes the result type to String; the generic post accepts it because Callback
		// extends BaseRequestCallback<String>.
		post("recharge", context, form("params", payParams, "sign", sign, "timestamp", timestamp), callback);
	}

	public static void checkGooglePlayBilling(Context context, String payType, String orderNumber,
			ResultCallback<BaseNetBean> callback) {
		post("google_pay_check", context, form("pay_type", payType, "order_number", orderNumber), callback);
	}

	/**
	 * Address of the web-pay page for an order.
	 */
	public static String buildPayCategoryUrl(String key, String playerId, String orderNumber) {
		// Each value is URL-encoded, e.g. a key of "a&b c" becomes "a%26b+c", so it cannot split
		// or end a query parameter.
		return baseUrl() + "pay?key=" + encode(key) + "&player_id=" + encode(playerId)
				+ "&order_number=" + encode(orderNumber);
	}

	private static String baseUrl() {
		// Changing the property at run time takes effect from the next request on; nothing caches
		// the address.
		return System.getProperty("sdk.server.url", DEFAULT_SERVER_URL);
	}

	private static <T> void post(String path, Object tag, Map<String, String> params, BaseRequestCallback<T> callback) {
		// Shared by every form call; the generic T carries each bean type through to the callback.
		HttpRequestManager.getInstance().postForm(baseUrl() + path, tag, params, callback);
	}

	// builds the form fields from name, value pairs, keeping their order
	private static Map<String, String> form(String... namesAndValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Walks the arguments two at a time: form("a","1","b","2") puts a=1 then b=2. An odd count
		// makes namesAndValues[i + 1] run past the array and throw ArrayIndexOutOfBoundsException;
		// a repeated name keeps its first position but takes the last value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}

	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
