/*
 * Shows the camera preview on the surface of a given VideoView, runs each accepted preview frame
 * through native detection routines, and passes the 50-int result to a CDProjectView overlay for
 * redraw. The surface callbacks drive the camera's life. Creation opens the camera, attaches the
 * display and frame callback, and starts native detection. A change sets a 320x240 preview with
 * zoom at 30% of maximum and starts it. Destruction ends detection and releases the camera. Frames
 * are only processed after setUpdatePrev(true).
 */
package com.fenvalix.cd;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.VideoView;

import java.io.IOException;
import java.util.List;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private final String TAG = "PREVIEW";
	private static final int CAMERA_MAIN_ID = 0;
	private static final int CAMERA_FRONT_ID = 1;
	/**
	 * Static, so it is shared by every instance; the constructor sets it back to the main camera
	 * (id 0).
	 */
	private static int mCurrentCameraID = CAMERA_MAIN_ID;
	SurfaceHolder mHolder;
	Camera mCamera = null;
	private Context mCtx;
	/**
	 * Filled only by setSize with the preview size in effect before it is replaced; cameraReset
	 * passes them on, but surfaceChanged ignores width and height.
	 */
	int sizew = 0, sizeh = 0;
	int half_size, mid_point_x, mid_point_y;
	public int zoom_level = 0;
	private CDProjectView mOverlay;
	/**
	 * Output buffer that Detection_Return fills on each processed frame and that is handed to the
	 * overlay.
	 */
	public int[] return_val;
	private boolean onetime = false;
	private static boolean processFlag = false;
	private boolean mBUpdate = false;
	public static final int SCREEN_WIDTH = 320;
	public static final int SCREEN_HEIGHT = 240;

	public Preview(Context context, VideoView cd_camera, View camera_overlay) {
		super(context);
		mCtx = context;

		// Callbacks are registered on the VideoView's holder, so this class follows that view's
		// surface, not its own.
		mHolder = cd_camera.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mOverlay = (CDProjectView) camera_overlay;

		if (!onetime) {
			return_val = new int[50];
			onetime = true;
		}
		mCurrentCameraID = CAMERA_MAIN_ID;
	}

	public void setOverlay(View camera_overlay) {
		mOverlay = (CDProjectView) camera_overlay;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		onPreviewCreated();
	}

	/**
	 * Opens the camera, attaches the display and frame callback, then starts native detection; the
	 * preview itself is only started by surfaceChanged.
	 */
	public void onPreviewCreated() {
		try {
			mCamera = Camera.open(mCurrentCameraID);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
			Detection_Start();
		} catch (IllegalStateException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If no camera is open yet, this call only opens it and does not start the preview.
		if (mCamera == null)
			onPreviewCreated();
		else {
			Camera.Parameters params = mCamera.getParameters();

			params.setPreviewSize(SCREEN_WIDTH, SCREEN_HEIGHT);

			// Integer arithmetic, e.g. a maximum zoom of 60 gives 60 * 3 / 10 = 18; a maximum of 0
			// gives 0.
			zoom_level = params.getMaxZoom() * 3 / 10;
			params.setZoom(zoom_level);
			mCamera.setParameters(params);
			mCamera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			Detection_end();
			mCamera.stopPreview();
			mCamera.release();
			// Clearing the field lets a later surfaceChanged or cameraReset reopen the camera.
			mCamera = null;
		}
	}

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] yuvdata, Camera camera) {

			// processFlag is static, so frames arriving while any instance is still processing
			// are dropped, as are all frames until setUpdatePrev(true).
			if (yuvdata != null && !processFlag && mBUpdate) {
				processFlag = true;
				Detection_Processing(yuvdata);
				// The native side writes its results into return_val, which the overlay then
				// reads; postInvalidate asks for a redraw from outside the UI thread.
				Detection_Return(return_val);
				mOverlay.updateCoord(return_val, null);
				mOverlay.postInvalidate();
				processFlag = false;
			}
		}
	};

	/**
	 * Releases the camera, opens it again, then sets its parameters and starts the preview.
	 */
	public void cameraReset() {
		surfaceDestroyed(mHolder);
		onPreviewCreated();
		// Runs the full teardown, open and configure sequence so the camera ends up previewing
		// again.
		surfaceChanged(mHolder, PixelFormat.RGB_565, sizew,
				sizeh);
	}

	/**
	 * Reduces the picture size to its ratio, then picks the first supported preview size with the
	 * same reduced ratio; on a match it saves the old preview size and sets 320x240, otherwise the
	 * parameters are returned unchanged.
	 */
	private Camera.Parameters setSize(Camera.Parameters parameters) {
		int currentResolutionWidth = parameters.getPictureSize().width;
		int currentResolutionHeight = parameters.getPictureSize().height;
		int factor = 2;
		int Result = 0;
		int Result2 = 0;
		int pictureRatioWidth = 0;
		int pictureRatioHeight = 0;
		int previewRatioWidth = 0;
		int previewRatioHeight = 0;

		// Repeatedly divides both sides by their smallest common factor, e.g. 640x480 ends at 4x3;
		// if none divides, pictureRatioWidth stays 0.
		while (true) {
			if (currentResolutionWidth < factor || currentResolutionHeight < factor)
				break;
			Result = currentResolutionWidth % factor;
			Result2 = currentResolutionHeight % factor;
			if (Result == 0 && Result2 == 0) {
				pictureRatioWidth = currentResolutionWidth / factor;
				pictureRatioHeight = currentResolutionHeight / factor;
				currentResolutionWidth = pictureRatioWidth;
				currentResolutionHeight = pictureRatioHeight;
				continue;
			} else {
				factor++;
			}
		}
		List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
		for (Camera.Size size : previewSizeList) {
			factor = 2;
			previewRatioWidth = 0;
			previewRatioHeight = 0;
			currentResolutionWidth = size.width;
			currentResolutionHeight = size.height;
			// Same reduction for each preview size, e.g. 320x240 ends at 4x3 and so matches a
			// 640x480 picture.
			while (true) {
				if (currentResolutionWidth < factor
						|| currentResolutionHeight < factor)
					break;
				Result = currentResolutionWidth % factor;
				Result2 = currentResolutionHeight % factor;
				if (Result == 0 && Result2 == 0) {
					previewRatioWidth = currentResolutionWidth / factor;
					previewRatioHeight = currentResolutionHeight / factor;
					currentResolutionWidth = previewRatioWidth;
					currentResolutionHeight = previewRatioHeight;
					continue;
				} else {
					factor++;
				}
			}
			if (pictureRatioWidth == previewRatioWidth && pictureRatioHeight == previewRatioHeight) {
				sizew = parameters.getPreviewSize().width;
				sizeh = parameters.getPreviewSize().height;

				parameters.setPreviewSize(SCREEN_WIDTH, SCREEN_HEIGHT);

				break;
			}
		}
		return parameters;
	}

	public void releaseResource() {
		Detection_end();
	}

	/**
	 * Gate for the frame callback: with false, every frame is dropped.
	 */
	public void setUpdatePrev(boolean bupdate) {
		mBUpdate = bupdate;
	}

	/**
	 * Called from onPreviewCreated; Detection_Processing and Detection_Return run per frame, and
	 * Detection_end runs on surface destruction or releaseResource.
	 */
	public native void Detection_Start();

	public native void Detection_Processing(byte[] yuv);

	public native void Detection_Return(int[] outbuffer);

	public native void Detection_end();

	public native void Detection_Return_Image(int[] outbuffer);

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {

		}
	};

	Camera.PictureCallback jpgPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {

		}
	};

	/**
	 * After a successful focus it takes a picture, using shutter and picture callbacks that do
	 * nothing.
	 */
	Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean focused, Camera camera) {
			if (focused && camera != null) {
				mCamera.takePicture(shutterCallback, rawPictureCallback,
						jpgPictureCallback);
			}
		}
	};

}
