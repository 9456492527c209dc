/*
 * Runs the main screen: it inflates the layout, lays a DrawOnTop gauge over it, asks for GPS and
 * network location updates, and shows a start dialog. A delayed handler message dismisses that
 * dialog and turns on preview updates five seconds after each resume. Each location fix is turned
 * into km/h and passed to the CDProjectView, the gauge and the speed text. A sound checkbox
 * mirrors the sound preference that CDSoundManager reads before playing. The finish button and the
 * Back key both stop location updates and then kill the app's own process from a background
 * thread.
 */
package com.fenvalix.cd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvalix.cd.util.CDUtil;
import com.fenvalix.cd.util.GlobalVariables;

import java.util.Iterator;
import java.util.List;

public class BlackSensorActivity extends Activity {

	private VideoView videoView;
	private Preview mPreview;
	private CDProjectView mProjectView; 
	private DrawOnTop mDraw;

	// location
	private final long LOCATION_MIN_TIME = 1000;
	/**
	 * Location updates arrive at most once per LOCATION_MIN_TIME milliseconds and only after at
	 * least this many metres of movement.
	 */
	private final float LOCATION_MIN_DISTANCE = 2;
	private LocationManager mLocationManager = null;
	private TextView mTextSpeed;

	static {
		// Runs once, when the class is first initialized, so the native library is loaded before
		// any instance exists.
		System.loadLibrary("detection");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// create draw view
		mDraw = new DrawOnTop(this);
		// Added after setContentView, so the gauge is drawn over the inflated layout.
		addContentView(mDraw, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mTextSpeed = (TextView) findViewById(R.id.text_speed);
		mTextSpeed.setText("0");

		// Sounds are registered here, before any view can ask CDSoundManager to play them.
		initSound();
		initSensor();

		// fullcpu wake lock 
		WakeLock.fullCpuWakeLock(this);

		videoView = (VideoView) findViewById(R.id.preview);
		mProjectView = (CDProjectView) findViewById(R.id.project_view);

		// power button
		Button powBtn = (Button) findViewById(R.id.btn_finish);
		powBtn.setOnClickListener(mClickListener);

		// sound 
		boolean bSoundEnable = CDUtil.getBoolPreferences(getApplicationContext(),
				GlobalVariables.PREF_SOUND_ENABLE);
		CheckBox checkSound = (CheckBox) findViewById(R.id.btn_sound_off);
		checkSound.setOnCheckedChangeListener(mCheckChangeListener);
		// The listener is attached first. If the stored value is true, this call fires
		// onCheckedChanged, which writes the same value back.
		checkSound.setChecked(bSoundEnable);

		// alert start !!
		AlertDialog.Builder start_bld = new AlertDialog.Builder(this);
		start_bld.setMessage(getString(R.string.running_noti));
		// Kept in a field so the handler can dismiss it later.
		mStartAlert = start_bld.create();
		mStartAlert.setTitle("Black Sensor");
		mStartAlert.setIcon(R.drawable.ic_launcher);
		mStartAlert.show();
	}

	private AlertDialog mStartAlert;
	private final int HANDLER_MSG_START = 0;
	/**
	 * Bound to the looper of the thread that constructs the activity, so its messages run on the
	 * main thread.
	 */
	private Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLER_MSG_START) {
				if (mStartAlert != null) {
					mStartAlert.dismiss();
				}
				// mPreview is non-null here because onResume creates it before it posts this
				// message.
				mPreview.setUpdatePrev(true);
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// The preview is built only on the first resume. Every resume still posts a new start
		// message, so the dismiss and the preview switch run again 5000 ms after each resume.
		if (mPreview == null) {
			mPreview = new Preview(this, videoView, mProjectView);
		}
		mHandle.sendEmptyMessageDelayed(HANDLER_MSG_START, 5000);
	}

	@Override
	public void onDestroy() {
		// Stops location callbacks before the views are torn down.
		releaseSensor();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				close();
			}
		}
		// Returns false for every key, including Back after close() has begun.
		return false;
	}

	private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			switch (buttonView.getId()) {
			case R.id.btn_sound_off:
				if (isChecked) {
					CDUtil.setBoolPreferences(getApplicationContext(),
							GlobalVariables.PREF_SOUND_ENABLE, true);
				} else {
					CDUtil.setBoolPreferences(getApplicationContext(),
							GlobalVariables.PREF_SOUND_ENABLE, false);
				}
				break;
			}
		}
	};
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_finish:
				close();
				break;
			}
		}
	};

	private void initSound() {
		CDSoundManager soundManager = CDSoundManager.getInstance(getApplicationContext());
		// These are the indices CDProjectView passes to playSound.
		soundManager.addSound(GlobalVariables.SOUND_INDEX_NUM1, R.raw.alarm);
		soundManager.addSound(GlobalVariables.SOUND_INDEX_NUM2, R.raw.noti1); 
	}
	
	private void initSensor() {
		// gps init
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Both providers feed the same listener, so a fix from either one updates the speed.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, mLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, mLocationListener);
	}
	
	private void releaseSensor() {
		// gps release
		if(mLocationManager != null) {
			// Nulling the manager makes a second call, from close() and then onDestroy, do
			// nothing.
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
	}
	
	private void close() {
		releaseSensor();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				ActivityManager actMng = (ActivityManager) BlackSensorActivity.this
						.getSystemService(ACTIVITY_SERVICE);

				String strProcessName = BlackSensorActivity.this
						.getApplicationInfo().processName;

				List<RunningAppProcessInfo> list = null;

				// Scans the running processes for one whose name matches this app's process name
				// and kills it by pid. The outer loop keeps rescanning until that kill ends this
				// thread together with the process.
				while (true) {
					list = actMng.getRunningAppProcesses();
					Iterator<RunningAppProcessInfo> iter = list.iterator();
					RunningAppProcessInfo rap;
					while (iter.hasNext()) {
						rap = iter.next();
						if (rap.processName.equals(strProcessName)) {
							android.os.Process.killProcess(rap.pid);
							Thread.yield();
							break;
						}
					}
				}

			}
		}, "Process Killer").start();

	}

	LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			
			// getSpeed gives metres per second, and 3.6 converts that to km/h; for example, 10 m/s
			// becomes 36 km/h.
			float speed =  (location.getSpeed() * 3.6f); 
			Log.d("onLocationChanged", "speed: "+speed);
			
			// Anything under 3 km/h counts as stopped; for example, 0.5 m/s is 1.8 km/h and shows
			// as 0.
			if(speed < 3.0f) {
				speed = 0;
			}

			// CDProjectView reads this speed on its next draw. The gauge is redrawn at once
			// through postInvalidate.
			mProjectView.setSpeed(speed);
			mDraw.setSpeed(speed);
			mDraw.postInvalidate();
			
			// "%.0f" rounds to whole km/h, so 36.4 shows as 36.
			String strSpeed = String.format("%.0f", speed);
			mTextSpeed.setText(strSpeed);
		}
	};
}
