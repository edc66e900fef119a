/*
 * Records itself as the static instance and builds the one AppModel when the process starts.
 * getInstance and getModel return null before onCreate. Also keeps a launched flag that
 * DialogMessagingActivity reads.
 */
package jp.co.dranorix.habapp.main;

import android.app.Application;

public class CustomApplication extends Application {

	static final String TAG = "CustomApplication";

	static final boolean DEBUG = false;

	private static CustomApplication instance;
	public static CustomApplication getInstance() { return instance; }

	private Boolean launchedApp = false;

	private AppModel mModel;
	public AppModel getModel() { return mModel; }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mModel = new AppModel(this);
	}

	// 起動中のAppを判定する
	public void setLaunchedApp(Boolean flag) {
		launchedApp = flag;
	}
	public Boolean getLaunchedApp() {
		return launchedApp;
	}
}
