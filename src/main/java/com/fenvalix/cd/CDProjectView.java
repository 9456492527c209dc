/*
 * Draws lane-detection results and detected cars over the preview. updateCoord copies a raw
 * integer array into coord and the lane fields, doubling every position and shifting some lane x
 * values first. onDraw then paints the lane lines, a filled lane area and one scaled car bitmap
 * per detected object. The fill colour depends on the lane-change flags, and the car colours
 * depend on the speed set through setSpeed. The car alarm plays for each object on every draw
 * while the speed is above zero. The lane-change sound plays at most once per second, through a
 * handler that re-arms a flag.
 */
package com.fenvalix.cd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenvalix.cd.util.GlobalVariables;

public class CDProjectView extends View{

	/**
	 * Latest lane values from updateCoord. lane_detection_check and the two change flags are
	 * compared to 1; the other fields are the scaled pixel endpoints of the left and right lane
	 * lines.
	 */
	int lane_detection_check, left_lane_change, right_lane_change, 
        left_upper_x, left_upper_y, left_lower_x, left_lower_y, 
        right_upper_x, right_upper_y, right_lower_x, right_lower_y;

	/**
	 * Last positive endpoint seen for each lane while detection was on. These persist across
	 * frames, so the lane fill keeps drawing after detection drops. They start at 0, which keeps
	 * the fill off until all eight have been set.
	 */
	int draw_left_upper_x=0, draw_left_upper_y, draw_left_lower_x, draw_left_lower_y,
			draw_right_upper_x, draw_right_upper_y, draw_right_lower_x, draw_right_lower_y;
	
	private Paint lane_right_paint, lane_left_paint, paint, fpaint;
    private Context mContext;

    private final String TAG = "CDProjectView";
    private final float mRateval = 2f;

    private int object_size;
    /**
     * Slots as filled by updateCoord: [0] object count; [1] and [2] left and right lane-change
     * flags; [10+i], [20+i] and [30+i] the centre x, centre y and half-size of object i; [40..43]
     * and [45..48] the left and right lane endpoints; [49] the detection flag. All positions are
     * already scaled.
     */
    public int[] coord = new int[50];
    private Bitmap mCarBlue, mCarRed;

    public CDProjectView(Context context) {
    	super(context);
    	mContext = context;
    	// car bitmap
		mCarBlue = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_blue);
		mCarRed = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_red);
    	// paint
    	paint = new Paint();
    	paint.setColor(Color.BLACK);
    	paint.setTextSize(15);
    	paint.setAntiAlias(true);
    	// right paint
    	lane_right_paint = new Paint();
    	lane_right_paint.setColor(Color.BLUE);
	    lane_right_paint.setStyle(Paint.Style.STROKE);
    	lane_right_paint.setStrokeWidth(7);
    	// left paint
    	lane_left_paint = new Paint();
    	lane_left_paint.setColor(Color.RED);
	    lane_left_paint.setStyle(Paint.Style.STROKE);
    	lane_left_paint.setStrokeWidth(7);
    	// full paint
    	fpaint = new Paint();
    }
    

    /**
     * Used when the view is inflated from a layout with attributes, as the activity does. It sets
     * up the same bitmaps and paints as the other two constructors.
     */
    public CDProjectView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
    	mCarBlue = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_blue);
		mCarRed = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_red);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(15);
        paint.setAntiAlias(true);
        lane_right_paint = new Paint();
        lane_right_paint.setColor(Color.BLUE);
	    lane_right_paint.setStyle(Paint.Style.STROKE);
        lane_right_paint.setStrokeWidth(7);
    	// left paint
    	lane_left_paint = new Paint();
    	lane_left_paint.setColor(Color.RED);
	    lane_left_paint.setStyle(Paint.Style.STROKE);
    	lane_left_paint.setStrokeWidth(7);
        
        fpaint = new Paint();
    }

    public CDProjectView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	mContext = context;
    	mCarBlue = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_blue);
		mCarRed = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_red);
		
    	paint = new Paint();
    	paint.setColor(Color.BLACK);
    	paint.setTextSize(15);
    	paint.setAntiAlias(true);
    	lane_right_paint = new Paint();
    	lane_right_paint.setColor(Color.BLUE);
	    lane_right_paint.setStyle(Paint.Style.STROKE);
    	lane_right_paint.setStrokeWidth(7);
    	// left paint
    	lane_left_paint = new Paint();
    	lane_left_paint.setColor(Color.RED);
	    lane_left_paint.setStyle(Paint.Style.STROKE);
    	lane_left_paint.setStrokeWidth(7);
    	
    	fpaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lanes are painted first, so the car bitmaps end up on top of them.
        drawCarLine(canvas);
        drawCarDetection(canvas);
        super.onDraw(canvas);
    }
    
    private void drawCarDetection(Canvas canvas) {
        // Example: an object with centre (200,150) and half-size 50 gives a 100 by 100 bitmap at
        // (150,100), with its size label at x 190, y 85.
        for (int i = 0; i < coord[0]; i++) {
        	object_size = (coord[i+30]*2);
            float left = (coord[i+10]-coord[i+30]);
            float top = (coord[i+20]-coord[i+30]);
            float textLeft = left + (coord[i + 30] - 10);
            float textTop = top - 15;
            // Above 80 km/h every object is red. At 0 or below, every object is blue and silent.
            // In between, objects under 120 pixels are blue and larger ones are red. Every branch
            // except the stopped one plays the alarm, once per object per draw.
            if (mSpeed > 80) {
                // A new scaled copy is made on every draw. createScaledBitmap needs object_size
                // above 0.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(mCarRed, object_size, object_size, false);
            	canvas.drawBitmap(scaledBitmap, left, top, lane_left_paint);
            	canvas.drawText("" + object_size, textLeft, textTop, paint);
                CDSoundManager.getInstance(mContext).playSound(GlobalVariables.SOUND_INDEX_NUM1);
            } else if(mSpeed <= 0) {
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(mCarBlue, object_size, object_size, false);
            	canvas.drawBitmap(scaledBitmap, left, top, lane_left_paint);
            	canvas.drawText("" + object_size, textLeft, textTop, paint);
            } else {
               if (object_size < 120) {
                   final Bitmap scaledBitmap = Bitmap.createScaledBitmap(mCarBlue, object_size, object_size, false);
            	   canvas.drawBitmap(scaledBitmap, left, top, lane_left_paint);
            	   canvas.drawText("" + object_size, textLeft, textTop, paint);
            	   CDSoundManager.getInstance(mContext).playSound(GlobalVariables.SOUND_INDEX_NUM1);
               } else {
            	   final Bitmap scaledBitmap = Bitmap.createScaledBitmap(mCarRed, object_size, object_size, false);
            	   canvas.drawBitmap(scaledBitmap, left, top, lane_left_paint);
            	   canvas.drawText("" + object_size, textLeft, textTop, paint);
            	   CDSoundManager.getInstance(mContext).playSound(GlobalVariables.SOUND_INDEX_NUM1);
               }
            }
        }

    }
    private void drawCarLine(Canvas canvas) { 	
    	
        // Raw lines are drawn only while detection is on. Only positive coordinates replace the
        // retained ones, so a 0 or negative value keeps the previous endpoint.
        if(lane_detection_check ==1){ 
		
        	canvas.drawLine(left_upper_x, left_upper_y, left_lower_x, left_lower_y, lane_left_paint);
    		canvas.drawLine(right_upper_x, right_upper_y, right_lower_x, right_lower_y, lane_right_paint);
    
    		if (left_upper_x > 0) draw_left_upper_x = left_upper_x;
    		if (left_upper_y > 0) draw_left_upper_y = left_upper_y;
    		if (left_lower_x > 0) draw_left_lower_x = left_lower_x;
    		if (left_lower_y > 0) draw_left_lower_y = left_lower_y;
    		if(right_upper_x > 0) draw_right_upper_x = right_upper_x;
    		if (right_upper_y > 0) draw_right_upper_y = right_upper_y;
    		if (right_lower_x > 0) draw_right_lower_x = right_lower_x;
    		if(right_lower_y > 0) draw_right_lower_y = right_lower_y;

        }

        if((draw_left_upper_x > 0 && draw_left_upper_y > 0 && draw_left_lower_x > 0 && draw_left_lower_y > 0)&&
        	(draw_right_upper_x >0 && draw_right_upper_y >0 && draw_right_lower_x >0 && draw_right_lower_y > 0)){
     	
        	// Each lane is extended from its upper point to the canvas bottom through its slope.
        	// Example: upper (100,200), lower (50,300) and height 600 give la = -2 and lx = 100 +
        	// 400 / -2 = -100. A vertical lane (equal x) gives an infinite slope, so lx equals the
        	// upper x.
        	float la=(float)(draw_left_lower_y - draw_left_upper_y)/(draw_left_lower_x - draw_left_upper_x);
        	float lx= draw_left_upper_x + (canvas.getHeight()-draw_left_upper_y)/la;
        	float ra=(float)(draw_right_lower_y - draw_right_upper_y)/(draw_right_lower_x - draw_right_upper_x);
        	float rx= draw_right_upper_x + (canvas.getHeight()-draw_right_upper_y)/ra;
	   		
        	// The path runs from the left upper point down to the bottom, across to the right
        	// lane's bottom and back up to the right upper point. The fill closes it between the
        	// two upper points.
        	Path path = new Path();
        	path.moveTo(draw_left_upper_x, draw_left_upper_y);
        	path.lineTo(lx, canvas.getHeight());
        	path.lineTo(rx, canvas.getHeight());
        	path.lineTo(draw_right_upper_x, draw_right_upper_y);
           	// A change flag on either lane gives a half-transparent red fill; detection with no
           	// change gives a half-transparent blue fill.
           	if(left_lane_change ==1 || right_lane_change ==1){
        		fpaint.setColor(Color.RED);
        		fpaint.setAlpha(128);
        		canvas.drawPath(path, fpaint);
        	}else if(left_lane_change !=1 && right_lane_change !=1 && lane_detection_check ==1){
    			fpaint.setColor(Color.BLUE);
    	   		fpaint.setAlpha(128);
        		canvas.drawPath(path, fpaint);
        	}else{
        		// Reached when detection is off and no lane is changing. fpaint keeps the colour
        		// and alpha of the last fill, or the Paint defaults before any fill.
        		canvas.drawPath(path, fpaint);
        	}
        }
            
        if(left_lane_change ==1 || right_lane_change ==1){ 
        Log.d(TAG, "__-----------------");
            // The flag is cleared here and set again by the handler 1000 ms later, so the
            // lane-change sound plays at most once per second however often onDraw runs.
            if (mPlaySound) {
            	mPlaySound = false;
            	CDSoundManager.getInstance(mContext).playSound(GlobalVariables.SOUND_INDEX_NUM2);
            	mHandle.sendEmptyMessageDelayed(HANDLER_MSG_SOUNDTIME, 1000);
            }
        }
    }
    
    private int HANDLER_MSG_SOUNDTIME = 0;
    private boolean mPlaySound = true;
    /**
     * Created on the thread that builds the view. Its only job is to re-arm mPlaySound when the
     * sound-time message arrives.
     */
    private Handler mHandle = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if(msg.what == (HANDLER_MSG_SOUNDTIME)) {
    			mPlaySound = true;
    		}
    	}
    	
    };
    
    /**
     * Doubles each position. The left lower x, right upper x and right lower x are first reduced
     * by 12, 17 and 26, unless that makes them negative. Example: rawCoord[42] = 100 gives 176,
     * while rawCoord[42] = 5 gives -14 and falls back to 10. result_image is not read.
     */
    public void updateCoord(int[] rawCoord, int[] result_image) {
        coord[40] = left_upper_x = (int) (rawCoord[40]*mRateval);
        coord[41] = left_upper_y = (int) (rawCoord[41]*mRateval);
        coord[42] = left_lower_x =  (int) ((rawCoord[42] - 12) * mRateval);
        if (left_lower_x < 0) coord[42] = left_lower_x = (int) (rawCoord[42] * mRateval);
        coord[43] = left_lower_y = (int) (rawCoord[43] * mRateval);
        coord[45] = right_upper_x =  (int) ((rawCoord[45] - 17) * mRateval);
        if (right_upper_x < 0) coord[45] = right_upper_x = (int) (rawCoord[45] * mRateval);
                
        coord[46] = right_upper_y = (int) (rawCoord[46] * mRateval);
        coord[47] = right_lower_x = (int) ((rawCoord[47] - 26) * mRateval);
        if (right_lower_x < 0) coord[47] = right_lower_x = (int) (rawCoord[47] * mRateval);
                
        coord[48] = right_lower_y = (int) (rawCoord[48] * mRateval);
        coord[49] = lane_detection_check = rawCoord[49];
        coord[1]=left_lane_change = rawCoord[1];
        coord[2]=right_lane_change = rawCoord[2];
        // The count and the two change flags are copied unscaled.
        coord[0] = rawCoord[0];
        // Only slots 10 to 39, the object block, are copied and scaled here. Slots 3 to 9 and 44
        // keep their earlier values.
        for (int i = 10; i < 40; i++) coord[i] = (int) (rawCoord[i] * mRateval);
}
    private float mSpeed;
	/**
	 * Stored only; it takes effect on the next draw.
	 */
	public void setSpeed(float speed) { 
		mSpeed = speed;		
	}
    
}
