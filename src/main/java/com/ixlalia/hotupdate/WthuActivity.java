/*
 * Runs a launch screen that checks a server version manifest against a cached or bundled ver.json,
 * downloads changed client, config and per-file resource packages, and then opens the main
 * activity given to init. Control runs from checkVer to reqRemoteVer, then to two sub-list
 * requests whose replies are counted before checkCacheVer compares versions and fills
 * mDownloadJson with sizes and counts. startUpdateVer then asks the user, downloads, or launches.
 * Downloads run on their own thread, report to the UI through runOnUiThread, and rewrite the
 * cached ver.json after each item. init must run first, since mCfg is read unguarded.
 */
package com.ixlalia.hotupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalia.base.Unzip;
import com.ixlalia.base.WtFile;
import com.ixlalia.base.WtLog;
import com.ixlalia.base.WtUtil;
import com.ixlalia.download.Download;
import com.ixlalia.download.DownloadConfig;
import com.ixlalia.download.DownloadListener;
import com.ixlalia.http.OKHttp;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WthuActivity extends Activity {

	String TAG = "WthuActivity";
	/**
	 * Static, so the class set by init, the config and every listener are shared by all instances
	 * of this activity and outlive any one of them.
	 */
	static Class<?> mMainClass;
	static WthuConfig mCfg;
	static WthuVersionListener mVersionListener;
	static WthuProgressListener mProgressListener;
	static WthuRealTimeListener mRealTimeListener;
	static WthuFirstLaunchListener mFirstLaunchListener;
	/**
	 * Realtime flags for the four manifest sections. Entries in a realtime section are not counted
	 * into mDownloadSize or mDownloadCount, and for client and config they are not downloaded
	 * here.
	 */
	boolean mIsClientRemoteRealTime = false;
	boolean mIsClientRealTime = false;
	boolean mIsConfigRealTime = false;
	boolean mIsRemoteRealTime = false;
	/**
	 * Set when startGame is asked for while the activity is paused. restartGame then does the
	 * launch on the next resume, and showNetLowTips is suppressed once it is set.
	 */
	boolean mIsStartGame = false;
	boolean mIsOnPause = false;
	/**
	 * Count of sub-lists requested and of replies received. checkCacheVer(int) compares the two to
	 * know when every reply is in.
	 */
	int mRemoteKeysNum = 0;
	int mRemoteDoneNum = 0;
	Notification.Builder mNotificationBuilder = null;
	NotificationManager mNotificationManager = null;
	LinearLayout mProgressView = null;
	ProgressBar mWthuFileBar = null;
	ProgressBar mWthuSizeBar = null;
	TextView mProgressTips = null;
	TextView mWthuFileNum = null;
	TextView mWthuSizeNum = null;
	TextView mWthuSpeed = null;
	TextView mWthuTips = null;
	/**
	 * Temp download paths, kept in memory and mirrored to mTempPathFilePath one per line. Paths
	 * left over from an interrupted run are deleted on the next launch of the game.
	 */
	ArrayList<String> mTempPathList = null;
	String mTempPathFilePath = null;
	String mNewClientVer = null;
	String mRemotePath = null;
	String mVerPath = null;
	String mResDir = null;
	String mVerUrl = null;
	Timer mTimer = null;
	TimerTask mTimerTask = null;
	JSONObject mOldVerJson = null;
	JSONObject mNewVerJson = null;
	JSONObject mDownloadJson = null;
	JSONObject mNewClientJson = null;
	/**
	 * Last file and byte counters. They are kept here so setNotificationProgress can rebuild the
	 * notification from whichever of the two was updated most recently.
	 */
	int mProgressFileMaxNum = 0;
	int mProgressFileCurNum = 0;
	int mProgressSizeMaxNum = 0;
	int mProgressSizeCurNum = 0;
	/**
	 * mCurSize grows with each download chunk. mOldSize is its value at the previous timer tick,
	 * so their difference is the bytes received in one tick.
	 */
	int mOldSize = 0;
	int mCurSize = 0;
	/**
	 * 0 means no connection, 1 means mobile, 2 means wifi, as set by checkNet. Only the value 1
	 * makes startUpdateVer ask before downloading.
	 */
	int mNetState = 0;
	/**
	 * Bytes and item count still to download, summed only over sections that are not realtime.
	 */
	int mDownloadSize = 0;
	int mDownloadCount = 0;
	boolean mIsNetLow = false;
	long mStartGameDelay = 2000;
	long mNetSpeedDelay = 1000;
	long mNetTimeCount = 0;
	long mNetTimeOutSecond = 60;
	/**
	 * 60 * 1000 = 60000 ms. It is used both as the download timeout and as the stretch of zero
	 * speed that triggers the network dialog.
	 */
	long mNetTimeOutMilliSecond = mNetTimeOutSecond * 1000;
	/**
	 * A one-element array, so the anonymous DownloadListener can read the flag that onDestroy sets
	 * to stop a running download.
	 */
	final boolean[] mIsBreak = {false};

	/**
	 * Must be called before this activity starts. checkVer, the notification code and unzip all
	 * dereference mCfg without a null check.
	 */
	public static void init (Class<?> cls, WthuConfig cfg) {
		mMainClass = cls;
		mCfg = cfg;
	}

	public static void setVersionListener (WthuVersionListener listener) {
		mVersionListener = listener;
	}

	public static void setProgressListener (WthuProgressListener listener) {
		mProgressListener = listener;
	}

	public static void setRealTimeListener (WthuRealTimeListener listener) {
		mRealTimeListener = listener;
	}

	public static void setFirstLaunchListener (WthuFirstLaunchListener listener) {
		mFirstLaunchListener = listener;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Progress type 1 marks activity creation. The other types are 2 on destroy, 3 when the
		// download starts, 4 when it ends, and 5 for counter updates.
		callProgress(1);
		initTempPathList();
		// When a first-launch listener exists and says this is not the first launch, the version
		// check is skipped and the game starts at once. The layout is never set in that case.
		if (mFirstLaunchListener != null && !mFirstLaunchListener.isFirstLaunch()) {
			startGame();
		} else {
			// WthuRes must be initialised before setContentView and before any lookup by WthuRes
			// ids.
			WthuRes.init(this);
			// 隐藏状态栏和导航栏
			WtUtil.hideBar(this);
			// 点亮屏幕配置
			WtUtil.setLightNormallyOn(this);
			// 设置显示UI
			setContentView(WthuRes.layout.ixlalia_wthu_activity);
			// 开始检查版本
			startCheckVer();
		}
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		// 隐藏底部导航栏
		WtUtil.hideBar(this);
		mIsOnPause = false;
		// Both onRestart and onResume reach restartGame, but mIsStartGame is cleared before the
		// first launch, so a deferred start happens only once.
		restartGame();
	}

	@Override
	protected void onResume () {
		super.onResume();
		// 隐藏底部导航栏
		WtUtil.hideBar(this);
		mIsOnPause = false;
		restartGame();
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		stopNetSpeed();
		callProgress(2);
		hideUpdateNotification();
		// Checked by the Download listener's isBreak, so a transfer in progress can stop after the
		// activity is gone.
		mIsBreak[0] = true;
	}

	@Override
	protected void onPause () {
		super.onPause();
		mIsOnPause = true;
	}

	@Override
	protected void onStop () {
		super.onStop();
		mIsOnPause = true;
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
		// After the default back handling, the exit confirmation is still shown.
		endGame();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean result = false;

		// The back key is consumed here and replaced by the exit confirmation. Other keys return
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			endGame();
			result = true;
		}

		return result;
	}

	/**
	 * Only the positive button exits, through end(), which finishes and kills the process. The
	 * negative button just closes the dialog.
	 */
	public void endGame () {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(WthuRes.string.ixlalia_wthu_exit_tips)
					.setPositiveButton(
							WthuRes.string.ixlalia_wthu_sure,
							(dialog, which) -> end()
					)
					.setNegativeButton(WthuRes.string.ixlalia_wthu_cancel, null)
					.show();
		} catch (Exception err) {
			loge("endGame error: ", err);
		}
	}

	/**
	 * Resets the per-check counters and hides the progress view. findViewById needs the layout
	 * already set, which onCreate does before startCheckVer.
	 */
	void initData () {
		mOldSize = 0;
		mCurSize = 0;
		mNetState = 0;
		mIsNetLow = false;
		mNetTimeCount = 0;
		mDownloadSize = 0;
		mDownloadCount = 0;
		mNewVerJson = null;
		mDownloadJson = null;
		showProgressView(false);
	}

	void startCheckVer () {
		initData();
		// checkNet also records mNetState, which startUpdateVer later uses to decide whether to
		// ask before downloading.
		if (checkNet()) {
			checkVer();
		} else {
			showNetLowTips();
		}
	}

	/**
	 * Posts to a Handler created on the calling thread. downloadEnd calls this from the UI thread,
	 * so the start runs on the main looper after the delay.
	 */
	void delayStart (long delay) {
		if (delay > 0) {
			new Handler().postDelayed(this::startGame, delay);
		} else {
			startGame();
		}
	}

	void startGame () {
		// While paused, only the intent to launch is recorded. restartGame does the launch on
		// resume.
		if (!mIsOnPause) {
			gotoGameActivity();
		} else {
			mIsStartGame = true;
		}
	}

	void restartGame () {
		if (mIsStartGame) {
			mIsStartGame = false;
			gotoGameActivity();
		}
	}

	void gotoGameActivity () {
		// Temp files from unfinished downloads are deleted before leaving the update screen for
		// good.
		clearTempPathList();
		Intent intent = new Intent(this, mMainClass);
		startActivity(intent);
		// Zero resource ids turn off the transition animation between this screen and the main
		// activity.
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Rebuilds the temp path list from the text file left by the previous run, so gotoGameActivity
	 * can delete files from an earlier, interrupted download.
	 */
	void initTempPathList () {
		String tempPathListText = "";
		String documentRemotePath = WtFile.getInteriorPath("");
		mTempPathFilePath = documentRemotePath + "/oldText.txt";
		boolean hasTempPathFile = WtFile.exists(mTempPathFilePath);

		if (hasTempPathFile) {
			String text = WtFile.readText(mTempPathFilePath);

			if (text != null) {
				tempPathListText = text;
			}
		}

		// With no file, splitting the empty string still gives a one-element array holding an
		// empty string, so the list is never empty after this.
		String[] tempPathArr = tempPathListText.split("\n");
		mTempPathList = new ArrayList<>(Arrays.asList(tempPathArr));
	}

	void saveTempPathList () {
		if (mTempPathList != null) {
			if (mTempPathList.size() > 0) {
				String[] tempPathArr = new String[mTempPathList.size()];
				mTempPathList.toArray(tempPathArr);
				String text = WtUtil.jointStrArr(tempPathArr, "\n");
				WtFile.saveText(text, mTempPathFilePath);
			} else {
				// An empty list removes the file instead of writing an empty one.
				WtFile.delete(mTempPathFilePath);
			}
		}
	}

	void addTempPath (String tempPath) {
		// Duplicates are skipped, and the file is rewritten on each new path, so a crash right
		// after this still leaves the path on record.
		if (mTempPathList != null && !mTempPathList.contains(tempPath)) {
			mTempPathList.add(tempPath);
			saveTempPathList();
		}
	}

	void delTempPath (String tempPath) {
		if (mTempPathList != null) {
			mTempPathList.remove(tempPath);
			saveTempPathList();
		}
	}

	/**
	 * Deletes every listed file and then the list file itself, even when the list is already
	 * empty.
	 */
	void clearTempPathList () {
		if (mTempPathList != null) {
			if (mTempPathList.size() > 0) {
				for (String tempPath : mTempPathList) {
					WtFile.delete(tempPath);
				}
				mTempPathList.clear();
			}
			WtFile.delete(mTempPathFilePath);
		}
	}

	void setWthuFileBar (int curNum, int maxNum) {
		if (mWthuFileBar == null) {
			mWthuFileBar = findViewById(WthuRes.id.ixlalia_wthu_file_bar);
		}
		// Example: 3 of 8 gives 3f / 8 * 100 = 37.5, which truncates to 37. With a max of 0, 0/0
		// is NaN and the int cast yields 0.
		int progressNum = (int)((float)curNum / maxNum * 100);
		mWthuFileBar.setProgress(progressNum);
	}

	void setWthuFileNum (int curNum, int maxNum) {
		if (mWthuFileNum == null) {
			mWthuFileNum = findViewById(WthuRes.id.ixlalia_wthu_file_num);
		}
		String text = curNum + " / " + maxNum;
		mWthuFileNum.setText(text);
	}

	void setWthuSizeBar (int curNum, int maxNum) {
		if (mWthuSizeBar == null) {
			mWthuSizeBar = findViewById(WthuRes.id.ixlalia_wthu_size_bar);
		}
		int progressNum = (int)((float)curNum / maxNum * 100);
		mWthuSizeBar.setProgress(progressNum);
	}

	void setWthuSizeNum (int curNum, int maxNum) {
		if (mWthuSizeNum == null) {
			mWthuSizeNum = findViewById(WthuRes.id.ixlalia_wthu_size_num);
		}
		// Byte counts over 1024 are shortened by changeLoadSizeNum. For example, 1536 / 204800
		// shows as "1kb / 200kb".
		String text = changeLoadSizeNum(curNum) + " / " + changeLoadSizeNum(maxNum);
		mWthuSizeNum.setText(text);
	}

	void setWthuSpeed (String text) {
		if (mWthuSpeed == null) {
			mWthuSpeed = findViewById(WthuRes.id.ixlalia_wthu_speed);
		}
		mWthuSpeed.setText(text);
	}

	void setWthuTips (int tipsId) {
		if (mWthuTips == null) {
			mWthuTips = findViewById(WthuRes.id.ixlalia_wthu_tips);
		}
		mWthuTips.setText(tipsId);
	}

	/**
	 * The counters are stored on the caller's thread, which may be the download thread. Only the
	 * view updates and listener callback are posted to the UI thread.
	 */
	void setWthuFileProgress (int curNum, int maxNum) {
		mProgressFileCurNum = curNum;
		mProgressFileMaxNum = maxNum;
		runOnUiThread(() -> {
			setWthuFileBar(curNum, maxNum);
			setWthuFileNum(curNum, maxNum);
			callProgressNum();
		});
		// Called outside runOnUiThread, so on a background caller the notification is rebuilt from
		// that thread.
		setNotificationProgress();
	}

	void setWthuSizeProgress (int curNum, int maxNum) {
		mProgressSizeCurNum = curNum;
		mProgressSizeMaxNum = maxNum;
		runOnUiThread(() -> {
			setWthuSizeBar(curNum, maxNum);
			setWthuSizeNum(curNum, maxNum);
			callProgressNum();
		});
		setNotificationProgress();
	}

	/**
	 * INVISIBLE rather than GONE keeps the layout space.
	 */
	void showProgressView (boolean isShow) {
		if (mProgressView == null) {
			mProgressView = findViewById(WthuRes.id.ixlalia_wthu_progress_view);
		}
		mProgressView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		// The update notification is created only when the view is shown, so a hidden progress
		// view gets no notification.
		if (isShow) showUpdateNotification();
	}

	void setProgressTips (int tipsId) {
		if (mProgressTips == null) {
			mProgressTips = findViewById(WthuRes.id.ixlalia_wthu_progress_tips);
		}
		mProgressTips.setText(tipsId);
	}

	void setProgressTips (String text) {
		if (mProgressTips == null) {
			mProgressTips = findViewById(WthuRes.id.ixlalia_wthu_progress_tips);
		}
		mProgressTips.setText(text);
	}

	/**
	 * Does nothing until showUpdateNotification has built the builder and fetched the manager.
	 */
	void setNotificationProgress () {
		if (mNotificationBuilder != null && mNotificationManager != null) {
			// The size counters start at 0 of 0, which already counts as done. For example, with 0
			// of 3 files the file check fails and the in-progress text is shown; at 3 of 3 files
			// and bytes all done, the finished text is shown.
			if (mProgressFileCurNum >= mProgressFileMaxNum && mProgressSizeCurNum >= mProgressSizeMaxNum) {
				String title = getString(WthuRes.string.ixlalia_wthu_update_notification_finish);
				mNotificationBuilder.setContentTitle(title);
				String text = getString(WthuRes.string.ixlalia_wthu_update_notification_touch_start);
				mNotificationBuilder.setContentText(text);
			} else {
				String numStr = mProgressFileCurNum + " / " + mProgressFileMaxNum;
				String title = getString(WthuRes.string.ixlalia_wthu_update_notification_file_num);
				mNotificationBuilder.setContentTitle(title + "(" + numStr + ")");
				String size = changeLoadSizeNum(mProgressSizeCurNum) + " / " + changeLoadSizeNum(mProgressSizeMaxNum);
				String text = getString(WthuRes.string.ixlalia_wthu_update_notification_size_num);
				mNotificationBuilder.setContentText(text + "(" + size + ")");
			}
			// The bar tracks files, not bytes.
			mNotificationBuilder.setProgress(mProgressFileMaxNum, mProgressFileCurNum, false);
			mNotificationManager.notify(mCfg.NotificationId, mNotificationBuilder.build());
		}
	}

	void showUpdateNotification () {
		// A NotificationId of 0 or less turns the notification off entirely. The builder is made
		// once and reused by setNotificationProgress.
		if (mCfg.NotificationId > 0) {
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			}
			if (mNotificationBuilder == null) {
				// The channel id is the package name plus this class's tag, so it is stable across
				// launches.
				String channelId = getPackageName() + "." + TAG;
				String channelName = getString(WthuRes.string.ixlalia_wthu_update_notification_channel_name);
				// Notification channels exist only from API level 26. Older versions use the
				// builder without a channel id.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
					mNotificationManager.createNotificationChannel(channel);
					mNotificationBuilder = new Notification.Builder(this, channelId);
				} else {
					mNotificationBuilder = new Notification.Builder(this);
				}
				if (mCfg.IconId > 0) {
					mNotificationBuilder.setSmallIcon(mCfg.IconId);
				}
				mNotificationBuilder.setOngoing(true);
				mNotificationBuilder.setAutoCancel(false);
				mNotificationBuilder.setWhen(System.currentTimeMillis());
				// Tapping the notification opens this activity again as a launcher-style main
				// intent in a new task.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClass(this, WthuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With FLAG_UPDATE_CURRENT, an existing pending intent with request code 0 has its
				// extras replaced rather than a second one being created.
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mNotificationBuilder.setContentIntent(pIntent);
				mNotificationManager.notify(mCfg.NotificationId, mNotificationBuilder.build());
			}
		}
	}

	/**
	 * Also drops the builder, so a later showProgressView(true) would build a fresh notification.
	 */
	void hideUpdateNotification () {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(mCfg.NotificationId);
			mNotificationManager = null;
		}
		mNotificationBuilder = null;
	}

	/**
	 * A new info object is created on every call. Only the type is set, and the counters keep
	 * their defaults.
	 */
	void callProgress (int type) {
		if (mProgressListener != null) {
			WthuProgressInfo info = new WthuProgressInfo();
			info.type = type;
			mProgressListener.onProgress(info);
		}
	}

	void callProgressNum () {
		if (mProgressListener != null) {
			WthuProgressInfo info = new WthuProgressInfo();
			info.type = 5;
			info.maxFile = mProgressFileMaxNum;
			info.curFile = mProgressFileCurNum;
			info.maxSize = mProgressSizeMaxNum;
			info.curSize = mProgressSizeCurNum;
			mProgressListener.onProgress(info);
		}
	}

	/**
	 * Mobile is checked before wifi, so a device with both connected reports state 1 and will be
	 * asked before a download.
	 */
	boolean checkNet () {
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
				isConnected = true;
				mNetState = 1;
			} else {
				NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
					isConnected = true;
					mNetState = 2;
				} else {
					mNetState = 0;
				}
			}
		} else {
			mNetState = 0;
		}

		return isConnected;
	}

	void showNetSpeed () {
		// Only one timer runs at a time. It ticks immediately and then every mNetSpeedDelay ms on
		// the Timer's own thread.
		if (mTimer == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run () {
					updateNetSpeed();
				}
			};
			mTimer = new Timer();
			// The first run comes at delay 0, so the speed label is filled right away.
			mTimer.schedule(mTimerTask, 0, mNetSpeedDelay);
		}
	}

	void updateNetSpeed () {
		// Runs on the Timer thread. It reads mCurSize, which the download thread updates, and it
		// posts only the label change to the UI.
		double netSpeed = mCurSize - mOldSize;
		// 计算网速
		netSpeed = netSpeed / (mNetSpeedDelay / 1000.0);
		// 记录上一次流量大小
		mOldSize = mCurSize;
		// 把byte转化为kb/s mb/s gb/s
		String bigSize = getFlowSize(netSpeed, new String[]{"kb/s", "mb/s", "gb/s"}, "b/s");
		loge("updateNetSpeed: bigSize = " + bigSize);
		// 切割出值和标识
		String[] bigSizeArr = bigSize.split(" ");
		// Example: 3000 bytes in one 1000 ms tick gives 3000 / 1.0 = 3000, then "2 kb/s", then
		// 2.00. For 500 bytes the result is "500.0 b/s", shown as 500.00.
		double bigSizeNum = Double.parseDouble(bigSizeArr[0]);
		String bigSizeTag = bigSizeArr[1];
		DecimalFormat decimalFormat = new DecimalFormat("0.00");// 构造方法的字符格式这里如果小数不足两位,会以0补足
		// 保留两位小数
		String numStr = decimalFormat.format(bigSizeNum);
		// 检测网速过低提示
		checkNetLow(numStr);
		// 拼接显示
		String showText = " (" + numStr + " " + bigSizeTag + ") ";
		runOnUiThread(() -> setWthuSpeed(showText));
	}

	/**
	 * Without a default tag, sizes under 1024 come back as the bare double text.
	 */
	String getFlowSize (double size, String[] tags) {
		return getFlowSize(size, tags, null);
	}

	String getFlowSize (double size, String[] tags, String defTag) {
		// Divides by 1024 per tag until the value drops under 1024, then truncates to a long.
		// Example: 5000000 becomes 4882.8, then 4.77, then "4 MB". Values under 1024 keep their
		// fractional part, such as "500.0".
		String result = size + (defTag != null ? " " + defTag : "");
		// If the value still exceeds 1024 after the last tag, the loop ends and the last tag's
		// value is returned.
		if (size >= 1024) {
			for (String tag : tags) {
				size = size / 1024;
				result = (long)size + " " + tag;
				if (size < 1024) {
					return result;
				}
			}
		}
		return result;
	}

	String changeLoadSizeNum (int size) {
		String result = String.valueOf(size);
		if (size > 1024) {
			String bigSize = getFlowSize(size, new String[]{"kb/s", "mb/s", "gb/s"}, "kb/s");
			String[] bigSizeArr = bigSize.split(" ");
			// Takes the truncated number and the unit before "/". For example, "1 kb/s" becomes
			// "1kb". Exactly 1024 does not exceed the limit and stays "1024".
			result = (int)Double.parseDouble(bigSizeArr[0]) + bigSizeArr[1].split("/")[0];
		}
		return result;
	}

	/**
	 * Both the timer and its task are cancelled and cleared, so showNetSpeed can start a new one
	 * later.
	 */
	void stopNetSpeed () {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Once the network dialog has been shown, the counter stops accumulating.
	 */
	void checkNetLow (String numStr) {
		if (!mIsNetLow) {
			String reg = "\\.";
			// DecimalFormat uses the default locale, so the separator may be a comma. For example,
			// "0,00" is split on the comma instead of the dot.
			if (!numStr.contains(".")) {
				reg = ",";
			}
			String[] curBigSizeArr = numStr.split(reg);
			int netSpeedBigNum = Integer.parseInt(curBigSizeArr[0]);
			int netSpeedSmallNum = Integer.parseInt(curBigSizeArr[1]);
			// Only an exact 0.00 counts as stalled. Any nonzero tick resets the stall time to
			// zero.
			if (netSpeedBigNum == 0 && netSpeedSmallNum == 0) {
				mNetTimeCount += mNetSpeedDelay;
				// With 1000 ms ticks and a 60000 ms limit, 60 straight zero ticks bring up the
				// network dialog.
				if (mNetTimeCount >= mNetTimeOutMilliSecond) {
					runOnUiThread(this::showNetLowTips);
				}
			} else {
				mNetTimeCount = 0;
			}
		}
	}

	void loge (String msg) {
		loge(msg, null);
	}

	/**
	 * Goes through WtLog with the config tag, or a fixed fallback tag before init has run.
	 */
	void loge (String msg, Exception err) {
		String tag = (mCfg != null) ? mCfg.TAG : "IxlaLia";
		WtLog.e(tag, TAG + ": " + msg, err);
	}

	void error (String msg) {
		error(msg, null);
	}

	/**
	 * Unlike loge, this always calls Android's Log.e directly.
	 */
	void error (String msg, Exception err) {
		String tag = (mCfg != null) ? mCfg.TAG : "IxlaLia";
		Log.e(tag, TAG + ": " + msg, err);
	}

	void checkVer () {
		// 获取资源文件夹所在路径
		mRemotePath = WtFile.createInteriorPath(this, "remote");
		loge("checkVer: mRemotePath = " + mRemotePath);
		// 获取资源文件夹中版本文件所在路径
		mVerPath = mRemotePath + "/ver.json";
		loge("checkVer: mVerPath = " + mVerPath);
		// 获取资源文件夹所在路径
		mResDir = mRemotePath + "/res/" + mCfg.Res;
		loge("checkVer: mResDir = " + mResDir);
		// 获取安装包版本号
		Activity act = mCfg.RealVer ? this : null;
		// With RealVer set, the installed version name is used. Otherwise the configured PackVer
		// is used, or WtUtil.getVersionName(null) when PackVer is null. The v parameter is the
		// current time in ms, so each request URL differs.
		String packName = (mCfg.RealVer || mCfg.PackVer == null) ? WtUtil.getVersionName(act) : mCfg.PackVer;
		loge("checkVer: verName = " + packName);
		// 获取当前时间
		String nowTime = String.valueOf(new Date().getTime());
		// 拼接完整的地址
		mVerUrl = mCfg.VerHost + "/login/?appver=android" + mCfg.Test + packName +
				"&module=Notice&func=appversion&gid=" + mCfg.Gid + "&v=" + nowTime;
		loge("checkVer: verUrl = " + mVerUrl);
		reqRemoteVer();
	}

	void reqRemoteVer () {
		// The response is handed to the UI thread before it is parsed, so all version state below
		// is touched only there.
		OKHttp.getText(mVerUrl, mNetTimeOutSecond, res -> {
			runOnUiThread(() -> reqRemoteVerRes(res));
		});
	}

	void reqRemoteVerRes (String res) {
		try {
			// Turns the JSON-escaped "\/" into "/" before parsing, which keeps the logged text and
			// the URLs readable.
			res = res.replace("\\/", "/");
			loge("reqRemoteVerRes res =  " + res);
			mNewVerJson = new JSONObject(res);
			try {
				// 获取请求成功或失败
				boolean result = mNewVerJson.getBoolean("result");
				loge("reqRemoteVerRes result =  " + result);
				// An explicit result of false shows the network dialog. A manifest with no result
				// field throws in getBoolean and carries on in the catch.
				if (!result) {
					// 无网络提示
					showNetLowTips();
				} else {
					checkRemoteVerUrl();
				}
			} catch (Exception err) {
				// A missing or non-boolean result is treated the same as success.
				checkRemoteVerUrl();
			}
		} catch (Exception err) {
			loge("reqRemoteVerRes error: ", err);
			showNetLowTips();
		}
	}

	void checkRemoteVerUrl () {
		// The counter is reset before any request is sent, and every branch of checkRemoteUrl ends
		// in checkCacheVer(num). Without that, the comparison would never run.
		String[] keys = new String[]{"clientremote", "remote"};
		mRemoteKeysNum = keys.length;
		mRemoteDoneNum = 0;
		for (int num = 0; num < mRemoteKeysNum; num++) {
			checkRemoteUrl(num, keys[num]);
		}
	}

	void checkRemoteUrl (int num, String key) {
		try {
			// A missing section or a missing url still counts as answered, so the other list can
			// finish the check.
			JSONObject newJson = mNewVerJson.getJSONObject(key);
			try {
				String newUrl = newJson.getString("url");
				reqRemoteJson(num, key, newUrl);
			} catch (Exception err) {
				checkCacheVer(num);
			}
		} catch (Exception err) {
			loge("checkRemoteUrl error: ", err);
			checkCacheVer(num);
		}
	}

	void reqRemoteJson (int num, String key, String newUrl) {
		OKHttp.getText(newUrl, mNetTimeOutSecond, res -> {
			runOnUiThread(() -> reqRemoteJsonRes(num, key, res));
		});
	}

	void reqRemoteJsonRes (int num, String key, String res) {
		try {
			JSONObject resJson = new JSONObject(res);
			// Replaces the section's url object with the fetched file list. If parsing fails, the
			// url object stays in place.
			mNewVerJson.put(key, resJson);
		} catch (Exception err) {
			loge("reqRemoteJson " + key + " error: ", err);
		}
		checkCacheVer(num);
	}

	void checkCacheVer (int num) {
		// The lists answer in any order: the versions are compared once all of them are in.
		if (++mRemoteDoneNum == mRemoteKeysNum) {
			checkCacheVer();
		}
	}

	void checkCacheVer () {
		// The ver.json read through the activity context is the copy that ships with the app. The
		// one at mVerPath is the cache written after downloads.
		JSONObject localVerJson = WtFile.readJson("ver.json", this);
		if (localVerJson != null && WtLog.mIsLog) loge("checkCacheVer localVerJson = " + localVerJson.toString().replace("\\/", "/"));
		// 获得本地缓存版本文件
		JSONObject cacheVerJson = WtFile.readJson(mVerPath);
		if (cacheVerJson != null && WtLog.mIsLog) loge("checkCacheVer cacheVerJson = " + cacheVerJson.toString().replace("\\/", "/"));
		// 缓存客户端版本
		mNewClientJson = getVerJson("client", mNewVerJson, "mNewVerJson");
		mNewClientVer = getVer("client", mNewClientJson, "mNewClientJson");
		// 获取新版本中各模块版本信息
		if (checkOldApp(cacheVerJson, localVerJson)) {
			callVerInfo();
			// 获取新版本中各模块实时更新状态
			checkRealTime();
			// The cache takes priority over the bundled ver.json. With neither present, every
			// section and file is queued.
			if (cacheVerJson != null) {
				checkVerJson(cacheVerJson);
			} else if (localVerJson != null) {
				checkVerJson(localVerJson);
			} else {
				loge("checkCacheVer updateNewVer");
				updateNewVer();
			}
		}
	}

	boolean checkOldApp (JSONObject cacheVerJson, JSONObject localVerJson) {
		// The comparison runs only when both cached and bundled manifests exist and each has an
		// app version.
		if (cacheVerJson != null && localVerJson != null) {
			// 获取本地版本
			JSONObject localAppJson = getVerJson("app", localVerJson, "localVerJson");
			String localAppVer = getVer("app", localAppJson, "localAppJson");
			loge("checkOldApp localAppVer: " + localAppVer);
			// 获取缓存版本
			JSONObject cacheAppJson = getVerJson("app", cacheVerJson, "cacheVerJson");
			String cacheAppVer = getVer("app", cacheAppJson, "cacheAppJson");
			loge("checkOldApp cacheAppVer: " + cacheAppVer);
			if (cacheAppVer != null && localAppVer != null) {
				int compare = WtUtil.compareVersion(cacheAppVer, localAppVer);
				// Any compare result other than 0 or 1 removes the whole remote folder. If the
				// delete succeeds, the check is redone from the bundled file only.
				if (compare != 0 && compare != 1) {
					boolean res = WtFile.delete(mRemotePath);
					if (res) {
						checkCacheVer();
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Each flag defaults to false when its section or its realtime field is missing.
	 */
	void checkRealTime () {
		mIsClientRealTime = checkRealTime("client");
		mIsConfigRealTime = checkRealTime("config");
		mIsRemoteRealTime = checkRealTime("remote");
		mIsClientRemoteRealTime = checkRealTime("clientremote");
	}

	/**
	 * The listener hears every section's flag, whether the field was present or not.
	 */
	boolean checkRealTime (String key) {
		boolean realtime = false;
		try {
			realtime = mNewVerJson.getJSONObject(key).getBoolean("realtime");
		} catch (Exception err) {
		}
		if (mRealTimeListener != null) {
			mRealTimeListener.onRealTime(key, realtime);
		}
		return realtime;
	}

	/**
	 * Reports the client and config versions from the new manifest. Either may be null.
	 */
	void callVerInfo () {
		setUpdateVersion("client", mNewClientVer);
		JSONObject newConfigJson = getVerJson("config", mNewVerJson, "mNewVerJson");
		String newConfigVer = getVer("config", newConfigJson, "newConfigJson");
		setUpdateVersion("config", newConfigVer);
	}

	void setUpdateVersion (String key, String ver) {
		if (mVersionListener != null) {
			mVersionListener.onVersion(key, ver);
		}
	}

	void checkVerJson (JSONObject cacheVerJson) {
		try {
			// From here on, mOldVerJson is the object that gets changed and saved. Downloads write
			// their new entries into it.
			mOldVerJson = cacheVerJson;
			// A changed app version shows the store dialog and stops the update. No download list
			// is built in that case.
			if (!checkAppVer()) {
				mDownloadJson = new JSONObject();
				checkClientVer();
				checkConfigVer();
				checkRemoteVer();
				startUpdateVer();
			}
		} catch (Exception err) {
			error("checkVerJson error: ", err);
			// Any failure while building the list ends the process.
			System.exit(0);
		}
	}

	boolean checkAppVer () {
		// Example: old app "1.0" and new app "1.1" show the store dialog. When the new manifest
		// has no app version, newVer.equals throws and the update carries on.
		JSONObject oldAppJson = getVerJson("app", mOldVerJson, "mOldVerJson");
		String oldVer = getVer("app", oldAppJson, "oldAppJson");
		JSONObject newAppJson = getVerJson("app", mNewVerJson, "mNewVerJson");
		String newVer = getVer("app", newAppJson, "newAppJson");
		loge("checkAppVer newVer = " + newVer + " oldVer = " + oldVer);
		if (newAppJson != null) {
			try {
				if (!newVer.equals(oldVer)) {
					String newUrl = newAppJson.getString("url");
					loge("checkAppVer newUrl = " + newUrl);
					showNewVerTips(newUrl);
					return true;
				}
			} catch (Exception err) {
				error("checkAppVer error: ", err);
			}
		}
		return false;
	}

	void checkClientVer () {
		JSONObject clientRemoteJson = getVerJson("clientremote", mNewVerJson, "mNewVerJson");
		if (clientRemoteJson != null) {
			if (mNewClientJson != null) {
				try {
					// When the manifest carries per-file clientremote lists, the new client entry
					// is copied straight into the old manifest. The client zip is then never
					// queued, and its files come from clientremote instead.
					mOldVerJson.put("client", mNewClientJson);
				} catch (Exception err) {
					error("checkClientVer: replace client ver error: ", err);
				}
			}
			// Without an old clientremote list, every file in the new list is queued.
			clientRemoteJson = getVerJson("clientremote", mOldVerJson, "mOldVerJson");
			if (clientRemoteJson != null) {
				checkClientRemoteVer();
			} else {
				setClientRemoteUpdateVer();
			}
		} else {
			if (mNewClientJson != null) {
				// Without clientremote, the client zip is compared by version like config.
				checkNewVer("client", mIsClientRealTime);
			}
		}
	}

	void checkConfigVer () {
		checkNewVer("config", mIsConfigRealTime);
	}

	void checkRemoteVer () {
		checkRemoteVer("remote", mIsRemoteRealTime);
	}

	void checkClientRemoteVer () {
		checkRemoteVer("clientremote", mIsClientRemoteRealTime);
	}

	/**
	 * Each file entry is an array of [version, size]. The realtime key is skipped, and a missing
	 * new section leaves mDownloadJson without this key.
	 */
	void checkRemoteVer (String key, boolean isRealTime) {
		JSONObject remoteJson = getVerJson(key, mNewVerJson, "mNewVerJson");
		if (remoteJson != null) {
			try {
				JSONObject downloadRemoteJson = new JSONObject();
				Iterator<String> remoteKeys = remoteJson.keys();
				JSONObject oldJson = getVerJson(key, mOldVerJson, "mOldVerJson");
				while (remoteKeys.hasNext()) {
					String remotePath = remoteKeys.next();
					if (!remotePath.equals("realtime")) {
						JSONArray remotePathJsonArr = remoteJson.getJSONArray(remotePath);
						String remoteVer = remotePathJsonArr.getString(0);
						int remoteSize = remotePathJsonArr.getInt(1);
						// clientremote files live under remote/web/, remote files under remote/res/<Res>/
						boolean isMissingLocally = !WtFile.exists((key.equals("clientremote") ? mRemotePath + "/web/" : mResDir + "/") + remotePath);
						// A file is queued outright only when it is absent both on disk and in
						// assets. A present file is queued when its version differs from the old
						// manifest's.
						boolean isMissingInAssets = !WtFile.exists("assets:///" + mCfg.Res + "/" + remotePath);
						if (isMissingLocally && isMissingInAssets) {
							downloadRemoteJson.put(remotePath, remotePathJsonArr);
							if (!isRealTime) {
								mDownloadSize += remoteSize;
								mDownloadCount ++;
							}
						} else {
							try {
								JSONArray localJsonArr = null;
								// With no old section, oldVer stays null and the file is queued. A
								// file missing from the old section makes getJSONArray throw, and
								// the catch queues it too.
								if (oldJson != null) {
									localJsonArr = oldJson.getJSONArray(remotePath);
								}
								String oldVer = null;
								if (localJsonArr != null) {
									oldVer = localJsonArr.getString(0);
								}
								if (!remoteVer.equals(oldVer)) {
									downloadRemoteJson.put(remotePath, remotePathJsonArr);
									if (!isRealTime) {
										mDownloadSize += remoteSize;
										mDownloadCount ++;
									}
								}
							} catch (Exception err) {
								downloadRemoteJson.put(remotePath, remotePathJsonArr);
								if (!isRealTime) {
									mDownloadSize += remoteSize;
									mDownloadCount ++;
								}
							}
						}
					}
				}
				mDownloadJson.put(key, downloadRemoteJson);
			} catch (Exception err) {
				error("checkRemoteVer " + key + " error: ", err);
			}
		}
	}

	/**
	 * First install, or no manifest at all: the app entry is copied so checkAppVer has nothing to
	 * compare, and every section is queued in full.
	 */
	void updateNewVer () {
		try {
			mOldVerJson = new JSONObject();
			setAppUpdateVer();
			mDownloadJson = new JSONObject();
			setClientUpdateVer();
			setConfigUpdateVer();
			setRemoteUpdateVer();
			startUpdateVer();
		} catch (Exception err) {
			error("updateNewVer error: ", err);
			System.exit(0);
		}
	}

	void setClientUpdateVer () {
		// Mirrors checkClientVer. With clientremote present, its files are queued and the client
		// version is recorded as if already applied.
		JSONObject clientRemoteJson = getVerJson("clientremote", mNewVerJson, "mNewVerJson");
		if (clientRemoteJson != null) {
			setClientRemoteUpdateVer();
			if (mNewClientJson != null) {
				try {
					mOldVerJson.put("client", mNewClientJson);
				} catch (Exception err) {
					error("checkClientVer: replace client ver error: ", err);
				}
			}
		} else {
			setUpdateNewVer("client", mIsClientRealTime);
		}
	}

	void setConfigUpdateVer () {
		setUpdateNewVer("config", mIsConfigRealTime);
	}

	void setRemoteUpdateVer () {
		setRemoteUpdateVer("remote", mIsRemoteRealTime);
	}

	void setClientRemoteUpdateVer () {
		setRemoteUpdateVer("clientremote", mIsClientRemoteRealTime);
	}

	/**
	 * Queues every file of the section without looking at disk. A missing section is logged and
	 * leaves the key out of mDownloadJson.
	 */
	void setRemoteUpdateVer (String key, boolean isRealTime) {
		try {
			JSONObject downloadRemoteJson = new JSONObject();
			JSONObject remoteJson = mNewVerJson.getJSONObject(key);
			Iterator<String> remoteKeys = remoteJson.keys();
			while (remoteKeys.hasNext()) {
				String remotePath = remoteKeys.next();
				if (!remotePath.equals("realtime")) {
					JSONArray remotePathJsonArr = remoteJson.getJSONArray(remotePath);
					int remoteSize = remotePathJsonArr.getInt(1);
					downloadRemoteJson.put(remotePath, remotePathJsonArr);
					if (!isRealTime) {
						mDownloadSize += remoteSize;
						mDownloadCount ++;
					}
				}
			}
			mDownloadJson.put(key, downloadRemoteJson);
		} catch (Exception err) {
			error("setRemoteUpdateVer error: ", err);
		}
	}

	/**
	 * Used for the client and config sections, which are objects holding ver, size and related
	 * fields.
	 */
	void checkNewVer (String key, boolean isRealTime) {
		JSONObject oldJson = getVerJson(key, mOldVerJson, "mOldVerJson");
		String oldVer = getVer(key, oldJson, "oldJson");
		JSONObject newJson = getVerJson(key, mNewVerJson, "mNewVerJson");
		String newVer = getVer(key, newJson, "newJson");
		if (newJson != null) {
			try {
				// Queued when there is no old version, or when the new version differs. A null new
				// version with an old one present is not queued.
				if (oldVer == null || (newVer != null && !newVer.equals(oldVer))) {
					String newSizeStr = newJson.getString("size");
					int newSize = 0;
					// A size given as the text "null" means 0. A zero or negative size is never
					// queued, even when the version changed.
					if (!newSizeStr.equals("null")) {
						newSize = Integer.parseInt(newSizeStr);
					}
					if (newSize > 0) {
						mDownloadJson.put(key, newJson);
						if (!isRealTime) {
							mDownloadSize += newSize;
							mDownloadCount ++;
						}
					}
				}
			} catch (Exception err) {
				error("checkNewVer error: key = " + key, err);
			}
		}
	}

	void setUpdateNewVer (String key, boolean isRealTime) {
		try {
			JSONObject newJson = mNewVerJson.getJSONObject(key);
			String newSizeStr = newJson.getString("size");
			int newSize = 0;
			if (!newSizeStr.equals("null")) {
				newSize = Integer.parseInt(newSizeStr);
			}
			if (newSize > 0) {
				mDownloadJson.put(key, newJson);
				if (!isRealTime) {
					mDownloadSize += newSize;
					mDownloadCount ++;
				}
			}
		} catch (Exception err) {
			error("setUpdateVer error: key = " + key, err);
		}
	}

	void setAppUpdateVer () {
		try {
			JSONObject newAppJson = mNewVerJson.getJSONObject("app");
			mOldVerJson.put("app", newAppJson);
		} catch (Exception err) {
			error("setAppUpdateVer get newAppJson error: ", err);
		}
	}

	/**
	 * Returns null on any failure, including a null verJson, which lets the callers chain lookups
	 * safely.
	 */
	JSONObject getVerJson (String key, JSONObject verJson, String msg) {
		try {
			return verJson.getJSONObject(key);
		} catch (Exception err) {
			loge(msg + " getVerJson error: key = " + key, err);
		}
		return null;
	}

	/**
	 * Returns null when verJson is null or has no ver. The failure is logged through error.
	 */
	String getVer (String key, JSONObject verJson, String msg) {
		try {
			return verJson.getString("ver");
		} catch (Exception err) {
			error(msg + " getVer error: key = " + key, err);
		}
		return null;
	}

	/**
	 * Realtime entries are never counted, so when only they changed the game starts here without
	 * startDownload, and the realtime listener is not called.
	 */
	void startUpdateVer () {
		if (mDownloadCount > 0) {
			// Example: on mobile with 5000000 bytes pending, the user is asked first. On wifi the
			// download starts directly.
			if (mNetState == 1 && mDownloadSize > 0) {
				showDownloadTips(mDownloadSize);
			} else {
				startDownload();
			}
		} else {
			startGame();
		}
	}

	void startDownload () {
		callProgress(3);
		JSONArray downloadList = new JSONArray();
		// Realtime client and config are left out. The remote lists always run, because they
		// report each entry to the realtime listener before checking their own flag.
		if (!mIsClientRealTime) setDownloadClientList(downloadList);
		if (!mIsConfigRealTime) setDownloadConfigList(downloadList);
		setDownloadRemoteList(downloadList);
		setDownloadClientRemoteList(downloadList);
		// onFinish fires after every entry has been reported, before any download begins.
		if (mRealTimeListener != null) {
			mRealTimeListener.onFinish();
		}
		runDownloadList(downloadList);
	}

	void setDownloadClientList (JSONArray downloadList) {
		setDownloadList(downloadList, "client");
	}

	void setDownloadConfigList (JSONArray downloadList) {
		setDownloadList(downloadList, "config");
	}

	/**
	 * A section missing from mDownloadJson throws on the first line and is skipped quietly. The
	 * catch logs only when the key was present.
	 */
	void setDownloadList (JSONArray downloadList, String key) {
		try {
			JSONObject newJsonContent = mDownloadJson.getJSONObject(key);
			String newVer = newJsonContent.getString("ver");
			// Example: config version 12 gives "/config/12.zip", fetched from ResHost +
			// "/Download/config/12.zip" and saved under mRemotePath.
			String verPath = "/" + key + "/" + newVer + ".zip";
			String clientPath = mRemotePath + verPath;
			// A version that would resolve outside the remote folder is not queued.
			if (!isInsideDir(mRemotePath, clientPath)) {
				loge("setDownloadList skip: clientPath = " + clientPath);
				return;
			}
			String newUrl = mCfg.ResHost + "/Download" + verPath;
			JSONObject downloadJson = new JSONObject();
			downloadList.put(downloadJson);
			downloadJson.put("url", newUrl);
			downloadJson.put("dir", clientPath);
			// parentJson and childKey tell download() where to record childVal once the item
			// finishes.
			downloadJson.put("parentJson", mOldVerJson);
			downloadJson.put("childKey", key);
			downloadJson.put("childVal", newJsonContent);
			String sizeStr = newJsonContent.getString("size");
			int size = sizeStr.equals("null") ? 0 : Integer.parseInt(sizeStr);
			downloadJson.put("size", size);
		} catch (Exception err) {
			if (mDownloadJson != null && mDownloadJson.has(key)) loge("setDownloadList " + key + " error: ", err);
		}
	}

	void setDownloadRemoteList (JSONArray downloadList) {
		try {
			String remotePath = mRemotePath + "/res";
			// Remote file URLs use ResDir, while the local path uses Res.
			String remoteUrl = mCfg.ResHost + "/jx_res/" + mCfg.ResDir;
			JSONObject remoteJson = mDownloadJson.getJSONObject("remote");
			Iterator<String> remoteKeys = remoteJson.keys();
			JSONObject oldRemoteJson = null;
			try {
				oldRemoteJson = mOldVerJson.getJSONObject("remote");
			} catch (Exception err) {
			}
			// An empty remote object is added to mOldVerJson, so finished downloads have a place
			// to be recorded.
			if (oldRemoteJson == null) {
				oldRemoteJson = new JSONObject();
				mOldVerJson.put("remote", oldRemoteJson);
			}
			while (remoteKeys.hasNext()) {
				String key = remoteKeys.next();
				JSONArray remotePathJsonArr = remoteJson.getJSONArray(key);
				if (mRealTimeListener != null) {
					mRealTimeListener.onVersion("remote", key, remotePathJsonArr);
				}
				// In realtime mode, entries are only reported to the listener and not queued.
				if (!mIsRemoteRealTime) {
					String newUrl = remoteUrl + "/" + key;
					String clientPath = remotePath + "/" + mCfg.Res + "/" + key;
					// A key that canonicalises outside res/<Res>, such as one with "../", is
					// skipped.
					if (!isInsideDir(remotePath + "/" + mCfg.Res, clientPath)) {
						loge("setDownloadRemoteList skip: key = " + key);
						continue;
					}
					JSONObject downloadJson = new JSONObject();
					downloadList.put(downloadJson);
					downloadJson.put("url", newUrl);
					downloadJson.put("dir", clientPath);
					downloadJson.put("parentJson", oldRemoteJson);
					downloadJson.put("childKey", key);
					downloadJson.put("childVal", remotePathJsonArr);
					// The entry's version is used as the temp file name in download().
					downloadJson.put("tempName", remotePathJsonArr.getString(0));
					downloadJson.put("size", remotePathJsonArr.getInt(1));
				}
			}
		} catch (Exception err) {
			error("setDownloadRemoteList error: ", err);
		}
	}

	void setDownloadClientRemoteList (JSONArray downloadList) {
		try {
			String remotePath = mRemotePath + "/web";
			// clientremote files are fetched from a folder named after the new client version.
			String remoteUrl = mCfg.ResHost + "/H5Res/" + mNewClientVer + "/web";
			JSONObject remoteJson = mDownloadJson.getJSONObject("clientremote");
			Iterator<String> remoteKeys = remoteJson.keys();
			JSONObject oldRemoteJson = null;
			try {
				oldRemoteJson = mOldVerJson.getJSONObject("clientremote");
			} catch (Exception err) {
			}
			if (oldRemoteJson == null) {
				oldRemoteJson = new JSONObject();
				mOldVerJson.put("clientremote", oldRemoteJson);
			}
			while (remoteKeys.hasNext()) {
				String key = remoteKeys.next();
				// Files whose last path segment is on the config's ignore list are neither
				// reported nor downloaded.
				if (!isClientIgnoreFiles(key)) {
					JSONArray remotePathJsonArr = remoteJson.getJSONArray(key);
					if (mRealTimeListener != null) {
						mRealTimeListener.onVersion("clientremote", key, remotePathJsonArr);
					}
					if (!mIsClientRemoteRealTime) {
						String newUrl = remoteUrl + "/" + key;
						String clientPath = remotePath + "/" + key;
						if (!isInsideDir(remotePath, clientPath)) {
							loge("setDownloadClientRemoteList skip: key = " + key);
							continue;
						}
						JSONObject downloadJson = new JSONObject();
						downloadList.put(downloadJson);
						downloadJson.put("url", newUrl);
						downloadJson.put("dir", clientPath);
						downloadJson.put("parentJson", oldRemoteJson);
						downloadJson.put("childKey", key);
						downloadJson.put("childVal", remotePathJsonArr);
						downloadJson.put("tempName", remotePathJsonArr.getString(0));
						downloadJson.put("size", remotePathJsonArr.getInt(1));
					}
				}
			}
		} catch (Exception err) {
			error("setDownloadClientRemoteList error: ", err);
		}
	}

	private boolean isInsideDir (String baseDir, String path) {
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			// The separator is added so that a sibling such as "/a/webx" doesn't match base
			// "/a/web", and the base itself is rejected. Any I/O error also rejects the path.
			return filePath.startsWith(basePath + File.separator);
		} catch (Exception err) {
			return false;
		}
	}

	boolean isClientIgnoreFiles (String path) {
        String lastName = path;
        if (path.contains(File.separator)) {
            // Splits by File.separator. For example, "js/lib/a.js" is matched on "a.js".
            String[] segments = path.split(File.separator);
            lastName = segments[segments.length - 1];
        }
        for (String ignoreName : mCfg.ClientIgnoreFiles) {
			if (lastName.equals(ignoreName)) {
				loge("path = " + path + "      lastName = " + lastName + "     ignoreName = " + ignoreName);
				return true;
			}
		}
        return false;
	}

	/**
	 * With nothing queued, the game starts at once and no progress UI or timer is set up.
	 */
	void runDownloadList (JSONArray downloadList) {
		int downloadCount = downloadList.length();
		if (downloadCount > 0) {
			setWthuTips(WthuRes.string.ixlalia_wthu_update_tips);
			setWthuFileProgress(0, downloadCount);
			showNetSpeed();
			setShowProgressView();
			// The whole queue runs sequentially on one background thread.
			new Thread(() -> download(downloadList)).start();
		} else {
			startGame();
		}
	}

	/**
	 * The manifest's progress object may hide the bars and show a tip text instead. Without that
	 * object the bars are shown.
	 */
	void setShowProgressView () {
		try {
			JSONObject progressJson = mNewVerJson.getJSONObject("progress");
			boolean isHide = progressJson.getBoolean("hide");
			showProgressView(!isHide);
			if (isHide) {
				try {
					String tips = progressJson.getString("tips");
					setProgressTips(tips);
				} catch (Exception err) {
					setProgressTips(WthuRes.string.ixlalia_wthu_update_progress_tips);
				}
			}
		} catch (Exception err) {
			showProgressView(true);
			error("setAppUpdateVer get newAppJson error: ", err);
		}
	}

	/**
	 * Writes mOldVerJson to the cache path. A failed save is only logged.
	 */
	void saveVerJson () {
		boolean res = WtFile.saveJson(mOldVerJson, mVerPath);
		if (!res) {
			loge("saveVerJson fail");
		}
	}

	/**
	 * Items run in order. A failure stops the loop and shows the network dialog, and the items
	 * already saved keep their new versions in the cached ver.json.
	 */
	void download (JSONArray downloadList) {
		try {
			int downloadCount = downloadList.length();
			int num = 0;
			while (num < downloadCount) {
				JSONObject downloadJson = downloadList.getJSONObject(num);
				String url = downloadJson.getString("url");
				String dir = downloadJson.getString("dir");
				// The parent folder of the target. For example, ".../res/R/img/a.png" gives
				// ".../res/R/img".
				String dirPath = dir.substring(0, dir.lastIndexOf(File.separator));
				File dirFile = new File(dirPath);
				if (!dirFile.exists()) {
					boolean res = dirFile.mkdirs();
					if (!res) loge("download mkdirs error: dirPath = " + dirPath);
				}
				// succ starts true and is read right after the Download constructor returns.
				boolean[] succ = {true};
				String tempName = null;
				try {
					tempName = downloadJson.getString("tempName");
				} catch (Exception err) {
				}
				// Per-file entries use their version as the temp name, plus the format that
				// OKHttp.getUrlInfo reports for the target path.
				String temp = dirPath + "/" + tempName + "." + OKHttp.getUrlInfo(dir).get("info").get("format") + ".wttemp";
				// Client and config entries have no tempName, so their temp path is the target
				// plus ".wttemp".
				if (tempName == null) temp = dir + ".wttemp";
                // The temp path is recorded before the transfer starts, so an interrupted
                // transfer's leftover is removed on the next launch of the game.
                addTempPath(temp);
				DownloadConfig cfg = new DownloadConfig();
				cfg.url = url;
				cfg.dir = dir;
				cfg.temp = tempName;
				cfg.size = downloadJson.getInt("size");
				cfg.timeout = (int) mNetTimeOutMilliSecond;
				new Download(cfg, new DownloadListener() {
					@Override
					public boolean isBreak() {
						if (mIsBreak != null) return mIsBreak[0];
						return true;
					}
					@Override
					public void onProgress(int progress, int downloadSize, int allSize) {
						// Adds the chunk size for the speed timer. downloadSize and allSize
						// describe the current file only.
						mCurSize += progress;
						setWthuSizeProgress(downloadSize, allSize);
					}
					@Override
					public void onFinish() {
						succ[0] = true;
					}
					@Override
					public void onFail() {
						succ[0] = false;
					}
				});
				if (succ[0]) {
                	delTempPath(temp);
					// Client zips unpack into the remote root, and config zips unpack into
					// res/<Res>.
					if (url.contains("/Download/client/")) unzip(dir, mRemotePath);
					if (url.contains("/Download/config/")) unzip(dir, mResDir);
					num ++;
					setWthuFileProgress(num, downloadCount);
					// childVal is an object for client and config and an array for per-file
					// entries, so the array form is tried when the object read throws.
					JSONObject parentJson = downloadJson.getJSONObject("parentJson");
					String childKey = downloadJson.getString("childKey");
					try {
						JSONObject childJson = downloadJson.getJSONObject("childVal");
						parentJson.put(childKey, childJson);
					} catch (Exception err) {
						JSONArray childArr = downloadJson.getJSONArray("childVal");
						parentJson.put(childKey, childArr);
					}
					// Saved after every item, so finished work survives a crash.
					saveVerJson();
				} else {
					runOnUiThread(this::showNetLowTips);
					return;
				}
			}
			// Reached only when every item succeeded.
			runOnUiThread(this::downloadEnd);
		} catch (Exception err) {
			error("download error: ", err);
			runOnUiThread(this::showNetLowTips);
		}
	}

	void unzip (String zipPath, String unzipPath) {
		try {
			// Entries named comp.tif and import.tif are given mResDir as their output folder.
			Map<String, String> specialOutDir = new HashMap<String, String>() {{
			    put("comp.tif", mResDir);
			    put("import.tif", mResDir);
			}};
			new Unzip(zipPath, unzipPath, mCfg.ClientIgnoreFiles, specialOutDir);
			// The zip is deleted once it has been extracted. A failed extract ends the process.
			WtFile.delete(zipPath);
		} catch (Exception err) {
			error("unzip error: ", err);
			System.exit(0);
		}
	}

	/**
	 * Type 4 is reported right away, while the game launch waits mStartGameDelay ms.
	 */
	void downloadEnd () {
		setWthuTips(WthuRes.string.ixlalia_wthu_update_end_tips);
		delayStart(mStartGameDelay);
		callProgress(4);
	}

	/**
	 * finish() alone would leave the process and its static state running. System.exit ends both.
	 */
	void end () {
		finish();
		System.exit(0);
	}

	void showNetLowTips () {
		// The dialog is shown once at most, and never after a game start has been deferred. Both
		// its button and a cancel exit the app.
		if (!mIsNetLow && !mIsStartGame) {
			mIsNetLow = true;
			stopNetSpeed();
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(WthuRes.string.ixlalia_wthu_net_tips)
						.setPositiveButton(
								WthuRes.string.ixlalia_wthu_sure,
								(dialog, which) -> end()
						)
						.setOnCancelListener(dialog -> end())
						.show();
			} catch (Exception err) {
				loge("showNetLowTips error: ", err);
			}
		}
	}

	/**
	 * Play Store detail links open the store app. Anything else, or a device without the store,
	 * opens the browser.
	 */
	void toGooglePlay (String strUrl) {
		if (strUrl == null) return;
		if (strUrl.contains("https://play.google.com/store/apps/details/?id=")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Takes the text after the first "=". For example, "...details/?id=abc" gives "abc".
			String packName = strUrl.split("=")[1];
			intent.setData(Uri.parse("market://details/?id=" + packName));
			if(intent.resolveActivity(getPackageManager()) != null){
				intent.setPackage("com.android.vending");
				try {
					startActivity(intent);
				} catch (Exception e) {
					toBrowser(strUrl);
				}
			} else {
				toBrowser(strUrl);
			}
		} else {
			toBrowser(strUrl);
		}
	}

	void toBrowser (String strUrl) {
		if (strUrl == null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strUrl));
		// With no app able to open the link, a short toast is shown instead.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(
					WthuActivity.this,
					"You don't have an app market installed, not even a browser!",
					Toast.LENGTH_SHORT
			).show();
		}
	}

	/**
	 * Only sizes over 1024 bytes get the confirmation. Smaller downloads start without asking.
	 */
	void showDownloadTips (int downloadSize) {
		if (downloadSize > 1024) {
			try {
				String formatSize = getFlowSize(downloadSize, new String[]{"KB", "MB", "GB"});
				String describe = getString(WthuRes.string.ixlalia_wthu_update_describe);
				// The ${num} placeholder in the text gets the formatted size. For example, 5000000
				// bytes gives "4 MB".
				describe = describe.replace("${num}", formatSize);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(describe)
						.setPositiveButton(
								WthuRes.string.ixlalia_wthu_sure,
								(dialog, which) -> startDownload()
						)
						.setNegativeButton(
								WthuRes.string.ixlalia_wthu_cancel,
								(dialog, which) -> end()
						)
						.setOnCancelListener(dialog -> end())
						.show();
			} catch (Exception err) {
				loge("showDownloadTips error: ", err);
				startDownload();
			}
		} else {
			startDownload();
		}
	}

	/**
	 * Every path out of this dialog, whether confirm, cancel or a failure to show it, opens the
	 * store link and exits.
	 */
	void showNewVerTips (String verUrl) {
		loge("showNewVerTips verUrl = " + verUrl);
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(WthuRes.string.ixlalia_wthu_ver_tips)
					.setPositiveButton(
							WthuRes.string.ixlalia_wthu_sure,
							(dialog, which) -> endToGooglePlay(verUrl)
					)
					.setOnCancelListener(dialog -> endToGooglePlay(verUrl))
					.show();
		} catch (Exception err) {
			loge("showNewVerTips error: ", err);
			endToGooglePlay(verUrl);
		}
	}

	/**
	 * The store or browser is opened first, and then the process ends.
	 */
	void endToGooglePlay (String verUrl) {
		toGooglePlay(verUrl);
		end();
	}
}
