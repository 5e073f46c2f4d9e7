/*
 * Login screen that signs the user in with Facebook and opens Main on success. Pressing the button
 * registers a fresh callback with the shared LoginManager and starts a read-permission login. The
 * result comes back through onActivityResult, which hands it to the CallbackManager; that in turn
 * calls onSuccess, onCancel or onError. Success moves on only with a current, unexpired access
 * token. Errors show an alert whose request code is routed away from the Facebook manager.
 */
package com.lansavex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lansavex.android.networking.Audit;
import com.lansavex.android.utils.Utils;

import java.util.Arrays;

public class Login  extends MyActivity  {
	/**
	 * Request code given to the error alert. onActivityResult catches it before the Facebook
	 * manager sees it.
	 */
	private static final int POPUP_DO_NOTHING = 1;

	private CallbackManager callbackManager;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_login);
		// A login result can reach a screen recreated while Facebook's login was open, before any
		// press made a manager.
		callbackManager = CallbackManager.Factory.create();
		Button btnLoginWithFB = (Button)findViewById(R.id.btnLoginWithFB);
		btnLoginWithFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnLoginWithFacebookPressed();		
			}
		});

		Audit.AuditReportOpenScreen(this, "Login Screen");
	}

	private void btnLoginWithFacebookPressed() {
		// Each press replaces the manager, and the callback is registered on it. onActivityResult
		// must forward to this latest manager for the callback below to run.
		callbackManager = CallbackManager.Factory.create();

		// Callback registration
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				DLog.MyLogI("dbg: ### Login: onSuccess(" + loginResult.toString() + ")");
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				boolean valid = false;
				// A null or expired current token makes success do nothing beyond the log line.
				if (accessToken != null) {
					if (!accessToken.isExpired()) {
						valid = true;
					}
				}
				if (valid) {
					GotoMain(accessToken);
				}
			}

			@Override
			public void onCancel() {
				DLog.MyLogI("dbg: ### Login: onCancel ###");
			}

			@Override
			public void onError(FacebookException exception) {
				DLog.MyLogI("dbg: ### Login: onError: " + exception.getMessage());
				Utils.ShowAlert(Login.this, getString(R.string.error_connecting_facebook), getString(R.string.ok), POPUP_DO_NOTHING);
			}
		});
		// Opens Facebook's login. Its result arrives later through onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
	}

	private void GotoMain(AccessToken accessToken) {
		startActivity(new Intent(Login.this, Main.class));
		// finish drops the login screen, so Back from Main does not return here.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			case POPUP_DO_NOTHING:
				btnYesOnRetryPressed();
				return;
			default:
				// Every other request code, including the one Facebook login uses, goes to the
				// CallbackManager, which dispatches to the registered FacebookCallback.
				callbackManager.onActivityResult(requestCode, resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
				return;
		}
	}
	
	private void btnYesOnRetryPressed() {}
}
