/*
 * Holds one process-wide SoundPool, created by the first getInstance call, and maps indices chosen
 * by callers to loaded sound IDs. Callers register raw resources with addSound under an index and
 * later play them by that index. playSound plays only while the stored sound-enable preference is
 * true; playLoopedSound ignores that preference.
 */
package com.fenvalix.cd;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.fenvalix.cd.util.CDUtil;
import com.fenvalix.cd.util.GlobalVariables;

import java.util.ArrayList;
import java.util.HashMap;

public class CDSoundManager { 

	private static CDSoundManager mSoundManager = null;
	
	private final int MAX_STREAM_COUNT = 7;
	
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private Context mContext;
 
	public CDSoundManager(Context context) {
		mContext = context;
		// Allows up to 7 sounds at once on the music stream.
		mSoundPool = new SoundPool(MAX_STREAM_COUNT, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. Only the first
	 * caller's Context is kept; later arguments are ignored.
	 */
	public static synchronized CDSoundManager getInstance(Context context) {
		if (mSoundManager == null) {
			mSoundManager = new CDSoundManager(context);
		}
		return mSoundManager;
	}
	
	/**
	 * Releases the pool and replaces it and the map, so every sound added before is gone and must be
	 * added again.
	 */
	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool.release();
		// The replacement pool allows 4 streams at once, fewer than the constructor's 7.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int Index, int SoundID) {
		// A repeated index replaces its mapping, and the earlier sound stays loaded in the pool.
		// load returns an ID at once while decoding continues in the background.
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}

	public boolean addSound(int[] index, int[] soundID) {
        // Pairs entries by position. If the lengths differ, nothing is added and false is
        // returned.
        if(index.length == soundID.length) {
            for(int i=0; i<index.length; i++) {
                addSound(index[i], soundID[i]);
            }
            return true;
        }
        return false;
	}
	
    public boolean addSound(ArrayList<Integer> index, ArrayList<Integer> soundID) {
        if(index.size() == soundID.size()) {
            for(int i=0; i<index.size(); i++) {
                addSound(index.get(i), soundID.get(i));
            }
            return true;
        }
        return false;
    }
	
	public void playSound(int index) {
		boolean bSoundEnable = CDUtil.getBoolPreferences(mContext, GlobalVariables.PREF_SOUND_ENABLE);
		
		if(bSoundEnable) {
			int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The index must have been added, or the lookup returns null, which fails on unboxing.
			// The current music stream volume index is passed as both left and right volume, with
			// priority 1, no loop and normal rate.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
		}
	}
	
	public void playLoopedSound(int index) {
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A loop value of -1 repeats until stopped. This method does not check the sound
		// preference.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1,	1f);
	}
}
