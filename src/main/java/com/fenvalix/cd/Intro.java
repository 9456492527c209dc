package com.fenvalix.cd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Intro extends Activity {
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        
        Handler jstartHandler = new Handler();
		Runnable jstart_r = new Runnable() {
         	public void run() {
    			try {					
    				if (isFinishing()) return;
    				// Finishing first takes the intro off the back stack, so back from the main
    				// screen does not return here.
    				finish();	
    				
    				Intent i = new Intent();									//--- 인텐트를 생성
    				i.setClass(Intro.this, BlackSensorActivity.class);					//--- 인텐트 객체에 대한 클래스 설정
    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);	//--- 인텐트 플래그 설정
    				Intro.this.startActivity(i);							//--- 액티비티 시작
    				
    			} catch(Exception e) {
    				e.printStackTrace();
    			}				
            }

         };
         // Fires after 3 seconds; does nothing if the intro was left earlier.
         jstartHandler.postDelayed(jstart_r, 3000);
    }
}
