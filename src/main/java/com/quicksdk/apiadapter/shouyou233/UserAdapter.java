/*
 * Bridges the framework's user calls to the SYAPI SDK by registering a single login callback whose
 * events become framework notifications. A successful login or account switch builds a framework
 * UserInfo from the SDK's uid, nickname and token and hands it to Connect with the matching
 * notifier, while logout clears that record. Failure and cancel paths forward to whichever
 * notifier QuickSDK holds and are skipped when none is set.
 */
package com.quicksdk.apiadapter.shouyou233;

import android.app.Activity;
import android.util.Log;

import cn.sy233.sdk.SYAPI;
import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.sdkcallback.UserInfo;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.net.Connect;

public class UserAdapter implements IUserAdapter {

	public static boolean authenticated = false;
	/**
	 * Raw SDK user from the latest login or switch callback, kept alongside the framework record
	 * built from it.
	 */
	public static UserInfo sdkUserInfo;
	/**
	 * Framework-side user record; null until a login or switch succeeds, and reset to null by
	 * logoutSuccessed.
	 */
	private com.quicksdk.entity.UserInfo userInfo = null;
	String logTag = ActivityAdapter.logTag;

	/**
	 * The holder class is loaded only on the first call, so the single instance is created lazily
	 * by class initialization.
	 */
	public static UserAdapter getInstance() {
		return AdapterHolder.instance;
	}

	/***********************************************************
	 * 
	 * 用户相关接口
	 * 
	 **********************************************************/
	/*
	 * getUserInfo 获得用户信息
	 */
	@Override
	public com.quicksdk.entity.UserInfo getUserInfo(Activity activity) {
		return userInfo;
	}

	/*
	 * login 发起登录
	 */
	@Override
	public void login(final Activity activity) {
		Log.d(logTag, "login");
		try {
			// All four SDK session events arrive through this one callback, so logouts and account
			// switches reported by the SDK are handled here too.
			SYAPI.login(activity, new ILoginCallback() {

				// Combines the SDK message and code into one failure text, for example msg timeout
				// with code 1001 becomes "timeout, code = 1001".
				@Override
				public void loginError(int code, String msg) {
					// 登录错误
					loginFailed(msg+", code = "+code);
				}

				@Override
				public void loginSuccess(UserInfo user) {
					Log.d(logTag,"isAuth"+user.isAuth+"age:"+user.age);
					// The framework record is built and passed to Connect before the static fields
					// change, so Connect receives the new uid, nickname and token.
					loginSuccessed(activity, user.uid, user.nickName, user.token);
					authenticated = true;
					sdkUserInfo = user;
				}

				@Override
				public void onLogout() {
					// 退出登录成功
					logoutSuccessed();
				}

				@Override
				public void switchAccount(UserInfo user) {
					Log.d(logTag,"isAuth"+user.isAuth+"age:"+user.age);
					switchAccountSuccessed(activity, user.uid, user.nickName, user.token);
					authenticated = true;
					sdkUserInfo = user;
				}

			});
		} catch (Exception e) {
			// An exception thrown synchronously by SYAPI.login is reported and then surfaced to
			// the game as a login failure.
			ExCollector.reportError(e, ExNode.LOGIN);
			loginFailed(e);
		}
	}

	@SuppressWarnings("unused")
	public void loginCanceled() {
		Log.d(logTag, "login canceled");
		if(QuickSDK.getInstance().getLoginNotifier() != null){
			QuickSDK.getInstance().getLoginNotifier().onCancel();
		}
	}
	
	public void loginFailed(String code) {
		Log.e(logTag, "login failed content：" + code);
		if(QuickSDK.getInstance().getLoginNotifier() != null){
			QuickSDK.getInstance().getLoginNotifier().onFailed(code == null ? "" : code, "");
		}
	}

	public void loginFailed(Throwable t) {
		Log.e(logTag, "login failed");
		SdkAdapter.printThrowableInfo(t);
		if(QuickSDK.getInstance().getLoginNotifier() != null){
			// getMessage may be null here, unlike the String overload, which substitutes an empty
			// string.
			QuickSDK.getInstance().getLoginNotifier().onFailed(t.getMessage(), "");
		}
	}

	public void loginSuccessed(Activity activity, String uin, String userName,
			String token) {
		Log.d(logTag, "login successed");
		userInfo = new com.quicksdk.entity.UserInfo();
		userInfo.setUID(uin);
		userInfo.setUserName(userName);
		userInfo.setToken(token);
		Connect.getInstance().login(activity, userInfo,QuickSDK.getInstance().getLoginNotifier());
	}

	/*
	 * logout 注销用户
	 */
	@Override
	public void logout(final Activity activity) {
		Log.d(logTag, "logout");
		try {
			// Only failures are reported here; logoutSuccessed is reached through the onLogout
			// callback registered in login.
			SYAPI.logout(activity);
		} catch (Exception e) {
			ExCollector.reportError(e, ExNode.LOGOUT);
			logoutFailed(e);
		}
	}

	
	@SuppressWarnings("unused")
	public void logoutFailed(String code) {
		Log.e(logTag, "logout failed content：" + code);
		if (QuickSDK.getInstance().getLogoutNotifier() != null) {
			QuickSDK.getInstance().getLogoutNotifier().onFailed(code == null ? "" : code, "");
		}
	}

	public void logoutFailed(Throwable t) {
		Log.e(logTag, "logout failed");
		SdkAdapter.printThrowableInfo(t);
		if (QuickSDK.getInstance().getLogoutNotifier() != null) {
			QuickSDK.getInstance().getLogoutNotifier().onFailed(t.getMessage(), "");
		}
	}

	public void logoutSuccessed() {
		Log.d(logTag, "logout successed");
		// Clearing the record first means getUserInfo already returns null when the notifier runs.
		userInfo = null;
		if (QuickSDK.getInstance().getLogoutNotifier() != null) {
			QuickSDK.getInstance().getLogoutNotifier().onSuccess();
		}
	}

	/*
	 * setGameRoleInfo 设置游戏角色信息
	 */
	@Override
	public void setGameRoleInfo(final Activity activity, GameRoleInfo gameRoleInfo,
			boolean isCreate) {
		Log.d(logTag, "setGameRoleInfo");
		// Must run first, because the getters below read back the values stored by this call.
		CheckGameRoleInfo.setGameRoleInfo(gameRoleInfo);
		
		SYAPI.setRoleData(activity,
				CheckGameRoleInfo.getGameRoleID(),
				CheckGameRoleInfo.getGameRoleName(),
				CheckGameRoleInfo.getGameRoleLevel(),
				CheckGameRoleInfo.getServerID(),
				CheckGameRoleInfo.getServerName()
				);
	}

	@SuppressWarnings("unused")
	public void switchAccountCanceled() {
		Log.d(logTag, "switchAccount canceled");
		if(QuickSDK.getInstance().getSwitchAccountNotifier() != null){
			QuickSDK.getInstance().getSwitchAccountNotifier().onCancel();
		}
	}

	public void switchAccountFailed(String code) {
		Log.e(logTag, "switchAccount failed content：" + code);
		if(QuickSDK.getInstance().getSwitchAccountNotifier() != null){
			QuickSDK.getInstance().getSwitchAccountNotifier().onFailed(code == null ? "" : code, "");
		}
	}

	public void switchAccountSuccessed(Activity activity, String uin,
			String userName, String token) {
		Log.d(logTag, "switchAccount successed");
		userInfo = new com.quicksdk.entity.UserInfo();
		userInfo.setUID(uin);
		userInfo.setUserName(userName);
		userInfo.setToken(token);
		// Same mapping as loginSuccessed, but Connect receives the switch-account notifier instead
		// of the login one.
		Connect.getInstance().login(activity, userInfo,QuickSDK.getInstance().getSwitchAccountNotifier());
	}

	private static class AdapterHolder {
		private AdapterHolder() {
		}

		static UserAdapter instance = new UserAdapter();
	}

}
