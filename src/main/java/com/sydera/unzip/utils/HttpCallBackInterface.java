/*
 * Two-outcome callback; PermissionUtils passes the permission name to either method.
 */
package com.sydera.unzip.utils;

public interface HttpCallBackInterface {
	void onSuccess(String message);

	void onFailure(String errorCode);
}
