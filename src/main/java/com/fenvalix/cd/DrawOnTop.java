/*
 * Draws a speedometer needle bitmap near the top-right of the canvas, rotated in proportion to the
 * speed set through setSpeed. BlackSensorActivity sets that speed in km/h and calls postInvalidate
 * on each location fix.
 */
package com.fenvalix.cd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class DrawOnTop extends View {

    private final String TAG = "DrawOnTop";
    private final float SPEED_DEFAULT_ANGLE = -132;
    /**
     * Degrees per km/h: the needle turns 66 degrees for every 55 km/h, starting from -132 at zero.
     * For example, 0 gives -132, 55 gives -66 and 110 gives 0.
     */
    private final float SPEED_ANGLE_RATE = 66f/55f;
    
	private float mAzimuth, mPitch, mRoll, mSpeed;
	private Bitmap mCompassNeedle, mSpeedNeedle;

	public DrawOnTop(Context context) {
		super(context);
		mAzimuth = 0;
		mPitch = 0;
		mRoll = 0; 
		mSpeed = 0;
		// compass
		mCompassNeedle = BitmapFactory.decodeResource(this.getResources(), R.drawable.compass_niddel);
		// speed
		mSpeedNeedle = BitmapFactory.decodeResource(this.getResources(), R.drawable.km_needle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the speed needle is drawn; the stored orientation angles are not used here.
		updateSpeed(canvas);
		
		super.onDraw(canvas);
	}

	private void updateOrientation(Canvas canvas) {
		int width = canvas.getWidth(); 
		
		Paint paint = new Paint();
		paint.setTextSize(16);
		paint.setColor(0xFFC10C0C);
		paint.setAntiAlias(true);
		
		int cx = width - 160;
		int cy = 315;
		
		Matrix m = new Matrix();
		m.postRotate(-mAzimuth, (mCompassNeedle.getWidth()/2), (mCompassNeedle.getHeight()/2));
		m.postTranslate(cx, cy);
		
		canvas.drawBitmap(mCompassNeedle, m, paint);
	}
	
	private void updateSpeed(Canvas canvas) {
		int width = canvas.getWidth();
		
		Paint paint = new Paint();
		paint.setTextSize(16);
		paint.setColor(0xFFC10C0C);
		paint.setAntiAlias(true);
		
		int cx = width - 160;
		int cy = 5;
		
		Matrix m = new Matrix();
		// The needle is rotated about its own centre first, and then its top-left is moved to
		// (width - 160, 5), so the rotation does not shift its position.
		m.postRotate(SPEED_DEFAULT_ANGLE + (mSpeed * SPEED_ANGLE_RATE), (mSpeedNeedle.getWidth()/2), (mSpeedNeedle.getHeight()/2));
		m.postTranslate(cx, cy);
		
		canvas.drawBitmap(mSpeedNeedle, m, paint);
	}
	
    public void setAzimuth(float angle){ mAzimuth = angle; }
    public void setPitch(float angle)  { mPitch = angle; }
    public void setRoll(float angle)   { mRoll = angle; } 
    public void setSpeed(float speed) { mSpeed = speed; }
}
