package com.fenvalix.cd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric hosts the app here, and this class does the host's part and no more. It
 * launches Intro, lets 3 s pass, starts the activity Intro asked for, creates and sizes the
 * preview surface, lets 5 s pass, sends each PNG of -Dframes to the camera's preview callback and
 * each speed of -Dspeeds (m/s) as a GPS fix, printing the screen's values after each, and draws
 * the window into target/screen.png. Left out of the plain test run:
 * mvn -q test -Dtest=Start -Dframes=road1.png,road2.png -Dspeeds=10,25
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches Intro and, 3 s later, the activity it started. */
	static BlackSensorActivity openMain() {
		Activity intro = Robolectric.buildActivity(Intro.class).setup().get();
		idle(3000);
		Intent next = shadowOf(intro).getNextStartedActivity();
		return Robolectric.buildActivity(BlackSensorActivity.class, next).setup().get();
	}

	/** Creates and sizes the preview surface, as the window system does; returns the Preview. */
	static Preview createSurface(Activity main) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((VideoView) main.findViewById(R.id.preview))
				.getFakeSurfaceHolder();
		Preview preview = null;
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
			if (callback instanceof Preview) {
				preview = (Preview) callback;
			}
		}
		return preview;
	}

	/** Scales a picture to the 320x240 preview and turns it into an NV21 frame for the camera. */
	static byte[] nv21(Bitmap picture) {
		int w = Preview.SCREEN_WIDTH, h = Preview.SCREEN_HEIGHT;
		int[] argb = new int[w * h];
		Bitmap.createScaledBitmap(picture, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) {
			int r = argb[i] >> 16 & 255, g = argb[i] >> 8 & 255, b = argb[i] & 255;
			yuv[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
			if (i / w % 2 == 0 && i % 2 == 0) {
				int vu = w * h + i / w / 2 * w + i % w;
				yuv[vu] = (byte) ((500 * r - 419 * g - 81 * b) / 1000 + 128);
				yuv[vu + 1] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000 + 128);
			}
		}
		return yuv;
	}

	/** Sends a frame through the camera's preview callback and lets the overlay redraw. */
	static void sendFrame(Preview preview, Bitmap picture) {
		shadowOf(preview.mCamera).invokePreviewCallback(nv21(picture));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a GPS fix with the given speed in m/s, a second and some metres after the last one. */
	static void sendSpeed(Activity main, float metresPerSecond) {
		idle(1000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5 + SystemClock.uptimeMillis() / 1e7);
		fix.setLongitude(127);
		fix.setSpeed(metresPerSecond);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String values(Activity main) {
		int[] c = ((CDProjectView) main.findViewById(R.id.project_view)).coord;
		StringBuilder s = new StringBuilder(String.format(
				"speed %s | vehicles %d | lane change left %d right %d | left line (%d,%d)-(%d,%d)"
						+ " | right line (%d,%d)-(%d,%d) | lanes detected %d",
				((TextView) main.findViewById(R.id.text_speed)).getText(), c[0], c[1], c[2],
				c[40], c[41], c[42], c[43], c[45], c[46], c[47], c[48], c[49]));
		for (int i = 0; i < c[0]; i++) {
			s.append(String.format(" | vehicle %d at (%d,%d) half-size %d", i + 1, c[10 + i], c[20 + i], c[30 + i]));
		}
		return s.toString();
	}

	@Test
	public void run() throws Exception {
		BlackSensorActivity main = openMain();
		Preview preview = createSurface(main);
		idle(5000);
		Bitmap frame = null;
		for (String name : System.getProperty("frames", "").split(",")) {
			if (!name.isEmpty()) {
				frame = BitmapFactory.decodeFile(name);
				sendFrame(preview, frame);
				System.out.println(name + ": " + values(main));
			}
		}
		for (String speed : System.getProperty("speeds", "").split(",")) {
			if (!speed.isEmpty()) {
				sendSpeed(main, Float.parseFloat(speed));
				System.out.println(speed + " m/s: " + values(main));
			}
		}
		// The camera shows on the preview's surface, under the window's content: it is drawn first.
		View content = main.findViewById(android.R.id.content);
		Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		View video = main.findViewById(R.id.preview);
		if (frame != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, video.getWidth(), video.getHeight()), null);
		}
		content.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
