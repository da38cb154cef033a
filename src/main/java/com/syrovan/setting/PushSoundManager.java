/*
 * Keeps one shared choice of push alarm sound and plays it. The single instance is built on first
 * use. It loads the sound names from a string array, preloads the sounds into a SoundPool keyed by
 * list index, and restores the chosen index from preferences. Choosing a sound stores the index
 * and plays it at once. Each play first stops the stream it is tracking, so at most one tracked
 * stream sounds at a time.
 */
package com.syrovan.setting;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.syrovan.app.YunApplication;
import com.syrovan.utility.SPHelper;
import com.witeyes.client.R;

import java.io.File;
import java.util.HashMap;

/**
 *  推送报警声管理类。
 */
 
public class PushSoundManager {
	
	/**
	 * Preference key under which the chosen list index is stored and read back.
	 */
	private static final String PUSH_MUSIC_SELECT_INDEX = "push_music_select_index";
	
	private static PushSoundManager mPushSoundManager = null;
	
	/**
	 * Display names from the push_sounds array; a name's index is also its key in soundIds and the
	 * value kept as the selection.
	 */
	private String mPushSoundList[];
	private int mSelectedPosition = 0;
	SoundPool soundPool;
	/**
	 * Maps a list index to its SoundPool sample id; keys 1 to 3 are filled at once, key 0 later or
	 * not at all.
	 */
	HashMap<Integer, Integer> soundIds;  
	/**
	 * Stream id of the sound now playing, or -1 when none is tracked; stopSound resets it.
	 */
	int currStreamId;
	
	private PushSoundManager()
	{
		initSoundPool();
		currStreamId = -1;
		mSelectedPosition = readFromFile();
	}
	
	/**
	 * Synchronized so two threads calling it first cannot build two managers, each with its own
	 * SoundPool.
	 */
	public synchronized static PushSoundManager getInstance()
	{
		if(mPushSoundManager == null)
		{
			mPushSoundManager = new PushSoundManager();
		}
		
		return mPushSoundManager;
	}
	
	/**
	 * Rereads the stored index so that a value written to preferences elsewhere takes effect here.
	 */
	public void updateSetting(){
		mSelectedPosition = readFromFile();
	}
	
	private int readFromFile() {
		return SPHelper.getIntValue(PUSH_MUSIC_SELECT_INDEX);
	}

	/*
	 *  引用传递，慎用
	 */
	public String[] getPushSoundList()
	{
		return mPushSoundList;
	}
	
	public int getSelectedPosition()
	{
		return mSelectedPosition;
	}
	
	/**
	 * The stored index is used directly as an array index, so it must lie within the bounds of the
	 * names array.
	 */
	public String getCurrentSoundName()
	{
		return mPushSoundList[mSelectedPosition];
	}
	
	/**
	 * Indexes 1 to 3 map to the bundled raw sounds; index 0, the system notification sound, and
	 * any other index give 0, as no bundled resource backs them.
	 */
	public int getCurrentSoundResourceId(){
		return mSelectedPosition == 1 ? R.raw.push_sound_alarm : 
				mSelectedPosition == 2 ? R.raw.push_sound_smalldog_bark : 
					mSelectedPosition == 3 ? R.raw.push_sound_bigdog_bark : 0;
	}

	@SuppressLint("UseSparseArrays")
	public void initSoundPool()
	{
		mPushSoundList = YunApplication.mContext.getResources().getStringArray(R.array.push_sounds);
        
        // Allows one stream fewer than there are names, e.g. four names give a pool of three
        // simultaneous streams.
        soundPool = new SoundPool(mPushSoundList.length - 1, AudioManager.STREAM_MUSIC, 0);  
		soundIds = new HashMap<Integer, Integer>();
		
		// Index 0 is the system notification sound. It is loaded on the main looper and only when
		// its URI resolves to an existing file path. Until then, or if that fails, key 0 is
		// missing from soundIds and playing it does nothing.
		new Handler(YunApplication.mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
		        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(YunApplication.mContext, RingtoneManager.TYPE_NOTIFICATION);
		        if (uri != null) {
		            String path = getRealPathFromURI(uri);
		            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
		                soundIds.put(0, soundPool.load(path, 1));
		            }
		        }
            }
        });
		
		soundIds.put(1, soundPool.load(YunApplication.mContext, R.raw.push_sound_alarm, 1));
		soundIds.put(2, soundPool.load(YunApplication.mContext, R.raw.push_sound_smalldog_bark, 1));
		soundIds.put(3, soundPool.load(YunApplication.mContext, R.raw.push_sound_bigdog_bark, 1));
	}
	
	/**
	 * The index is saved before the preview plays, so the sound heard matches the stored choice.
	 */
	public void selectOne(int position)
	{
		mSelectedPosition = position;
		saveToFile(mSelectedPosition);
		playSelectedSound();
	}

	private void saveToFile(int position){
		SPHelper.putIntValue(PUSH_MUSIC_SELECT_INDEX,position);
	}
	
	public void playSelectedSound()
	{
		playSound(mSelectedPosition);
	}

	public void playSound(int position)
	{
		playSound(position, 0);
	}
	
	/**
	 * Volume follows the music stream's current level as a fraction of its maximum, e.g. level 5
	 * of 15 plays at about 0.33 on both channels. A negative position only stops the current
	 * sound, and an index with no loaded sample plays nothing. A loop value of 0 plays the sample
	 * once.
	 */
	private void playSound(int position, int loop)
	{
		stopSound();
		
		if(position >= 0){
			AudioManager am = (AudioManager) YunApplication.mContext.getSystemService(YunApplication.mContext.AUDIO_SERVICE);  
			float streamVolumeCurrent = am.getStreamVolume( AudioManager.STREAM_MUSIC );  
			float streamVolumeMax = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );  
			float volume = streamVolumeCurrent/streamVolumeMax;
			
			if(soundIds.get(position) != null){
				currStreamId = soundPool.play(soundIds.get(position), volume, volume, 1, loop, 1);
			}
		}
	}

	private void stopSound()
	{
		if(currStreamId >= 0)
			soundPool.stop(currStreamId);
		
		currStreamId = -1;
	}
	
	/**
	 * Reads the DATA column of the URI's first row. It returns null when there is no resolver, no
	 * cursor or no row, or when the query or the column lookup throws. The cursor is closed in
	 * every case.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
        	ContentResolver cr = YunApplication.mContext.getContentResolver();
        	if(cr != null){
        		cursor = cr.query(contentUri, proj, null, null, null);
        	}
            if(cursor != null && cursor.moveToFirst()){;
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (column_index >= 0) {
                    res = cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            Log.e("", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }
}
