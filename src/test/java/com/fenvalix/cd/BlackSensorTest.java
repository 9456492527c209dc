/*
 * Robolectric tests that drive the app as a user would, through the shared helpers in Start. Each
 * test opens the main screen behind the intro, and most then raise the camera surface. They push
 * synthetic road pictures through the camera preview callback and feed speeds in as GPS fixes.
 * They then check the detector's raw result in preview.return_val, the overlay's coord array, the
 * drawn pixels and the sounds played. The fields main and preview belong to the running test, and
 * the sound manager's static instance is cleared before each one.
 */
package com.fenvalix.cd;

import static com.fenvalix.cd.Start.createSurface;
import static com.fenvalix.cd.Start.idle;
import static com.fenvalix.cd.Start.openMain;
import static com.fenvalix.cd.Start.sendFrame;
import static com.fenvalix.cd.Start.sendSpeed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlackSensorTest {

	/**
	 * The road is mid grey, lighter than the near-black vehicle box and darker than the white lane
	 * lines, so the detector can tell the three apart.
	 */
	private static final int ROAD = 0xFF646464;
	private BlackSensorActivity main;
	private Preview preview;

	@Before
	public void newProcess() {
		// Each test is a new process: the sound manager of an earlier one must not carry over.
		ReflectionHelpers.setStaticField(CDSoundManager.class, "mSoundManager", null);
	}

	/** The main screen from the launcher, its camera surface up and the start's 5 s over. */
	private void start() {
		// openMain already lets the intro's 3 s pass, so main is the activity that the intro
		// started.
		main = openMain();
		preview = createSurface(main);
		// Frame updates begin 5 s after the surface is ready, as the main-screen test shows at 4.9
		// s and 5 s; without this wait the frames sent would leave the overlay at zero.
		idle(5000);
	}

	/** A 320x240 road: a white line for each upper x, lower x pair (rows 120 to 239) and a dark box. */
	private static Bitmap frame(Rect vehicle, int... lines) {
		// The picture has the preview's own size, so nv21 scales it 1:1 and no pixel moves.
		Bitmap frame = Bitmap.createBitmap(Preview.SCREEN_WIDTH, Preview.SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
		frame.eraseColor(ROAD);
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(5);
		// The values are read in pairs, so an odd count fails on lines[i + 1]; frame(null, 145,
		// 40) draws one line from (145,120) down to (40,239).
		for (int i = 0; i < lines.length; i += 2) {
			canvas.drawLine(lines[i], 120, lines[i + 1], 239, paint);
		}
		if (vehicle != null) {
			paint.setColor(0xFF141414);
			canvas.drawRect(vehicle, paint);
		}
		return frame;
	}

	private static Bitmap road(Rect vehicle) {
		// Two lines that widen toward the bottom: the left runs from x 145 to 40 and the right
		// from 175 to 280, around centre column 160.
		return frame(vehicle, 145, 40, 175, 280);
	}

	/** The car has drifted over the left line: its lower end is near the centre column. */
	private static Bitmap crossingLeft() {
		// The first pair is a vertical line at x 150; the second runs from 190 to 310.
		return frame(null, 150, 150, 190, 310);
	}

	private CDProjectView overlay() {
		// The overlay's coord array uses the same layout as return_val, in screen pixels.
		return (CDProjectView) main.findViewById(R.id.project_view);
	}

	private static Bitmap draw(View view) {
		// The view is drawn at its laid-out size, so pixel positions match those the overlay uses.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	private static ShadowSoundPool sounds() {
		// The pool is a private field, read by reflection so its shadow can report which sound
		// resources were played.
		return shadowOf((SoundPool) ReflectionHelpers.getField(CDSoundManager.getInstance(null), "mSoundPool"));
	}

	private static void assertNear(int expected, int actual) {
		// A tolerance of 2 either way: expecting 145 accepts any value from 143 to 147.
		assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 2);
	}

	// The intro

	@Test
	public void introShowsItsLayoutAndStartsTheMainScreenAfterThreeSeconds() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		assertNotNull(intro.findViewById(R.id.gowebsite));
		// At 2.9 s nothing has started yet; the next 100 ms crosses the 3 s mark.
		idle(2900);
		assertNull(shadowOf(intro).getNextStartedActivity());
		idle(100);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertTrue(intro.isFinishing());
		assertEquals(BlackSensorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
	}

	// The main screen

	@Test
	public void mainScreenOpensAndStartsFrameUpdatesFiveSecondsAfterResume() {
		main = openMain();
		assertTrue(main.findViewById(R.id.preview) instanceof VideoView);
		assertTrue(main.findViewById(R.id.btn_sound_off) instanceof CheckBox);
		assertTrue(main.findViewById(R.id.btn_finish) instanceof Button);
		assertEquals("0", ((TextView) main.findViewById(R.id.text_speed)).getText().toString());
		ViewGroup content = main.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof DrawOnTop);
		// The wake lock Robolectric saw last must still be held after start-up.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(main.getString(R.string.running_noti), shadowOf(alert).getMessage().toString());
		assertEquals("Black Sensor", shadowOf(alert).getTitle().toString());

		preview = createSurface(main);
		// At 4.9 s a frame still leaves coord[49] at 0, and the notice is still showing; after 100
		// ms more the notice is gone and the next frame reaches the overlay.
		idle(4900);
		sendFrame(preview, road(null));
		assertEquals(0, overlay().coord[49]);
		idle(100);
		assertFalse(alert.isShowing());
		sendFrame(preview, road(null));
		assertEquals(1, overlay().coord[49]);
	}

	// Camera frames through the native library into the overlay

	@Test
	public void cameraFramesBecomeLaneLinesAndABlueFill() {
		start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera camera = preview.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Parameters params = camera.getParameters();
		// max-zoom is raised to 60 before surfaceChanged, so the zoom of 18 checked below is set
		// against a maximum of 60.
		params.set("max-zoom", 60);
		camera.setParameters(params);
		preview.surfaceChanged(preview.mHolder, PixelFormat.RGBA_8888, 640, 480);
		params = camera.getParameters();
		assertEquals(320, params.getPreviewSize().width);
		assertEquals(240, params.getPreviewSize().height);
		assertEquals(18, params.getZoom());

		sendFrame(preview, road(null));
		int[] found = preview.return_val;
		// The expected layout of indexes 40 to 48: left line upper x and y, then lower x and y, a
		// 0 at 44, then the right line's four values.
		int[] drawn = { 145, 120, 40, 239, 0, 175, 120, 280, 239 };
		for (int i = 40; i <= 48; i++) {
			assertNear(drawn[i - 40], found[i]);
		}
		assertEquals(1, found[49]);
		int[] coord = overlay().coord;
		// The overlay holds each value doubled, matching the 320x240 frame to the 640x480 surface.
		assertEquals(2 * found[40], coord[40]);
		assertEquals(2 * found[41], coord[41]);
		assertEquals(2 * found[48], coord[48]);
		assertEquals(1, coord[49]);
		// Point (320,440) is near the bottom of the centre column, inside the lanes whose doubled
		// lower ends lie at about 80 and 560; the fill there is blue at about half alpha.
		int fill = draw(overlay()).getPixel(320, 440);
		assertEquals(0xFF, Color.blue(fill));
		assertEquals(0, Color.red(fill));
		assertNear(128, Color.alpha(fill));

		// A reset releases the old camera and opens a new one, which must already be previewing.
		preview.cameraReset();
		assertTrue(shadowOf(camera).isReleased());
		camera = preview.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		preview.surfaceDestroyed(preview.mHolder);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.mCamera);
	}

	// Lane-departure warning

	@Test
	public void laneChangeTurnsTheFillRedAndPlaysSoundTwoAtMostOnceASecond() {
		start();
		sendFrame(preview, crossingLeft());
		// coord[1] flags a crossing of the left line; coord[2], the right, stays 0.
		assertEquals(1, overlay().coord[1]);
		assertEquals(0, overlay().coord[2]);
		int fill = draw(overlay()).getPixel(320, 440);
		assertEquals(0xFF, Color.red(fill));
		assertEquals(0, Color.blue(fill));
		assertTrue(sounds().wasResourcePlayed(R.raw.noti1));

		sounds().clearPlayed();
		// The sound is played while the overlay draws: a redraw 0.9 s after the first alarm plays
		// nothing, and one at 1 s plays it again.
		idle(900);
		draw(overlay());
		assertFalse(sounds().wasResourcePlayed(R.raw.noti1));
		idle(100);
		draw(overlay());
		assertTrue(sounds().wasResourcePlayed(R.raw.noti1));
	}

	// The native side's rules

	@Test
	public void framesWithoutTwoLinesFindNoLanesNoVehiclesAndKeepNoStaleEnds() {
		start();
		sendFrame(preview, road(null));
		// A frame with no lines gives all 50 values as zero, so the line ends found in the
		// previous frame are not kept.
		sendFrame(preview, frame(null));
		assertArrayEquals(new int[50], preview.return_val);
		// With only one line, even a dark box finds no vehicle, and the lane flags and right line
		// ends stay 0.
		sendFrame(preview, frame(new Rect(140, 140, 180, 170), 145, 40));
		int[] found = preview.return_val;
		assertEquals(0, found[49]);
		assertEquals(0, found[0]);
		for (int i = 45; i <= 48; i++) {
			assertEquals(0, found[i]);
		}
	}

	@Test
	public void aDarkShapeBetweenTheLinesIsOneVehicleWithItsCentreAndHalfSize() {
		start();
		// The box spans x 140 to 180 and y 140 to 170: 40 wide, so the expected half-size is 20,
		// centred near x 159 and y 154.
		sendFrame(preview, road(new Rect(140, 140, 180, 170)));
		int[] found = preview.return_val;
		assertEquals(1, found[0]);
		assertNear(159, found[10]);
		assertNear(154, found[20]);
		assertNear(20, found[30]);
		assertEquals(2 * found[10], overlay().coord[10]);
		assertEquals(2 * found[30], overlay().coord[30]);
	}

	// Vehicle warning

	@Test
	public void aVehicleIsBoxedAndAlarmed() {
		start();
		sendSpeed(main, 10);
		// This box is 65 pixels wide. The check below needs a doubled half-size of at least 30,
		// which is a frame half-size of at least 15.
		sendFrame(preview, road(new Rect(125, 150, 190, 215)));
		int[] coord = overlay().coord;
		assertEquals(1, coord[0]);
		assertTrue(4 * coord[30] >= 120);
		// The box's centre pixel is drawn in opaque red.
		assertEquals(0xFFFF0000, draw(overlay()).getPixel(coord[10], coord[20]));
		assertTrue(sounds().wasResourcePlayed(R.raw.alarm));
	}

	/** Draws one vehicle of the given half-size (frame pixels) at the given speed; returns its colour. */
	private int drawVehicle(float kmh, int halfSize) {
		main = openMain();
		// The raw array skips the camera and the native side: one vehicle centred at (160,160)
		// whose half-size is given. The pixel read is at (320,320), twice that centre.
		int[] raw = new int[50];
		raw[0] = 1;
		raw[10] = 160;
		raw[20] = 160;
		raw[30] = halfSize;
		overlay().updateCoord(raw, null);
		overlay().setSpeed(kmh);
		return draw(overlay()).getPixel(320, 320);
	}

	@Test
	public void standingStillDrawsBlueWithoutAlarm() {
		// At 0 km/h, even a large vehicle with half-size 40 is blue and silent.
		assertEquals(0xFF0000FF, drawVehicle(0, 40));
		assertFalse(sounds().wasResourcePlayed(R.raw.alarm));
	}

	@Test
	public void aboveEightyASmallVehicleIsRed() {
		// At 81 km/h, a vehicle with half-size 10 is red and alarmed.
		assertEquals(0xFFFF0000, drawVehicle(81, 10));
		assertTrue(sounds().wasResourcePlayed(R.raw.alarm));
	}

	@Test
	public void aSmallVehicleAtModerateSpeedIsBlueAndAlarmed() {
		// At 50 km/h, half-size 29 draws blue and still sounds the alarm.
		assertEquals(0xFF0000FF, drawVehicle(50, 29));
		assertTrue(sounds().wasResourcePlayed(R.raw.alarm));
	}

	// Speed

	@Test
	public void gpsSpeedMovesTheTextNeedleAndOverlay() {
		main = openMain();
		ViewGroup content = main.findViewById(android.R.id.content);
		View needle = content.getChildAt(content.getChildCount() - 1);
		// The needle turns about (width - 85, 80): at 36 km/h it points left.
		int left = needle.getWidth() - 85 - 50;
		// Before any fix, the pixel 50 to the left of the pivot is not the needle's colour.
		assertNotEquals(0xFFFF1744, draw(needle).getPixel(left, 80));
		// 10 m/s times 3.6 is 36 km/h.
		sendSpeed(main, 10);
		assertEquals("36", ((TextView) main.findViewById(R.id.text_speed)).getText().toString());
		assertEquals(0xFFFF1744, draw(needle).getPixel(left, 80));
		assertEquals(36f, (float) ReflectionHelpers.getField(overlay(), "mSpeed"), 0.01f);
	}

	@Test
	public void aSpeedUnderThreeKmhShowsZero() {
		main = openMain();
		sendSpeed(main, 10);
		// 0.8 m/s is 2.88 km/h, which falls below 3 km/h, so both the text and the overlay speed
		// drop back to 0.
		sendSpeed(main, 0.8f);
		assertEquals("0", ((TextView) main.findViewById(R.id.text_speed)).getText().toString());
		assertEquals(0f, (float) ReflectionHelpers.getField(overlay(), "mSpeed"), 0f);
	}

	// The sound switch

	@Test
	public void theSoundSwitchIsKeptInPreferences() {
		main = openMain();
		CheckBox sound = main.findViewById(R.id.btn_sound_off);
		assertTrue(sound.isChecked());
		sound.performClick();
		assertFalse(main.getSharedPreferences("BlackSensorPref", Context.MODE_PRIVATE)
				.getBoolean("pref_sound_enable", true));
		// A fresh main screen reads the saved preference, so the switch starts unchecked.
		main = openMain();
		assertFalse(((CheckBox) main.findViewById(R.id.btn_sound_off)).isChecked());
	}

	@Test
	public void theSoundSwitchOffKeepsEverySoundSilent() {
		start();
		((CheckBox) main.findViewById(R.id.btn_sound_off)).performClick();
		sendSpeed(main, 10);
		sendFrame(preview, crossingLeft());
		draw(overlay());
		assertEquals(1, overlay().coord[1]);
		sendFrame(preview, road(new Rect(140, 140, 180, 170)));
		draw(overlay());
		assertEquals(1, overlay().coord[0]);
		assertFalse(sounds().wasResourcePlayed(R.raw.noti1));
		assertFalse(sounds().wasResourcePlayed(R.raw.alarm));
	}

	// Exit

	private void assertClosed() throws InterruptedException {
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// On exit, every location listener must have been removed.
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
		int pid = android.os.Process.myPid();
		// The kill comes from another thread, so this polls up to 100 times at 20 ms, about 2 s,
		// before failing.
		for (int i = 0; i < 100 && !ShadowProcess.wasKilled(pid); i++) {
			Thread.sleep(20);
		}
		assertTrue(ShadowProcess.wasKilled(pid));
	}

	/**
	 * Lists the app's process as running, as Android does. Robolectric empties the list after the
	 * test, and the killer thread then stops on a null list in place of the process's death.
	 */
	private void runningAsTheSystemLists() {
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
				main.getApplicationInfo().processName, android.os.Process.myPid(), null);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(self));
	}

	@Test
	public void thePowerButtonEndsTheApp() throws InterruptedException {
		main = openMain();
		// This must come before the click, or the killer thread finds no process to end.
		runningAsTheSystemLists();
		main.findViewById(R.id.btn_finish).performClick();
		assertClosed();
	}

	@Test
	public void theBackKeyEndsTheApp() throws InterruptedException {
		main = openMain();
		runningAsTheSystemLists();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertClosed();
	}
}
