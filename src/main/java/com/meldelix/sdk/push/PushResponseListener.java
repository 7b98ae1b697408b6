package com.meldelix.sdk.push;

/**
 * Called back once with the result of a push call, or with its error.
 */
public interface PushResponseListener<T> {
	void onSuccess(T response);

	void onError(String error);
}
