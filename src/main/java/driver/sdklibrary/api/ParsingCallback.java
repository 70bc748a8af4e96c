/*
 * Turns an OkHttp response body into the callback's result type. The body is read once as text and
 * logged with the request id. It is then returned as is when the type argument is String, or
 * handed to JsonParser for that class. Checked exceptions from reading or parsing are rethrown
 * unchecked.
 */
package driver.sdklibrary.api;

import android.util.Log;

import driver.sdklibrary.api.http.callback.BaseRequestCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class ParsingCallback<T> extends BaseRequestCallback<T> {

	@Override
	public T parseNetworkResponse(Response response, int id) {
		try {
			String responseStr = response.body().string();
			Log.d("OkHttpRequest", id + "__" + responseStr);

			// T is read from the runtime class's direct generic superclass, so that superclass
			// must carry a concrete class argument; a bare type variable or a parameterized type
			// fails the cast to Class.
			Type type = ((ParameterizedType) this.getClass()
					.getGenericSuperclass()).getActualTypeArguments()[0];
			Class c = (Class) type;
			return (T) (type == String.class ? responseStr
					: JsonParser.getInstance().fromJson(responseStr, c));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
		throw (E) t;
	}
}
