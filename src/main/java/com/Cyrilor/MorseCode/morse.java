/*
 * Runs a one-button Morse keyboard as an Android input method: touches on the main button build a
 * string of dots and dashes, and a countdown started on release turns that string into committed
 * text. The touch handlers append symbols to word and cancel pending timers. GapTimer.onFinish
 * later looks the pattern up in array, commits the character, then keeps restarting itself to
 * count idle periods until it commits a space. All timings derive from Settings.speed, which
 * setSettings reloads each time the input view starts, rebuilding the timers afterwards. The
 * backspace button deletes characters and drops any pending pattern.
 */
package com.Cyrilor.MorseCode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class morse extends InputMethodService
{

	/**
	 * Gap state shared with GapTimer: 0 means a pattern may still be pending, and a positive value
	 * counts finished gap periods since the last commit; any touch resets it to 0.
	 */
	long time = 0;
	/**
	 * Dots and dashes entered since the last commit or reset, used as the lookup key into array.
	 */
	String word = "";
	Context context = this;
	GapTimer gapTimer = new GapTimer();
	int emptydots = 0;
	LinearLayout rootLayout = null;
	SoundPool soundPool;
	AudioManager mAudioManager;
	int streamID; 
	/**
	 * -1 marks the tone as not yet loaded, so onCreate loads it only once.
	 */
	int soundId = -1;
	float vol;
	long time2=0;
	Button backspaceButton;
	Button settingsButton;
	Button morseButton;
	CountDownTimer dashTimer;

	/**
	 * Stops the tone after one GapTimer span of speed*3 ms even if the key is still held;
	 * setSettings replaces it so that a changed speed applies.
	 */
	GapTimer toneTimer = new GapTimer()
	{
		@Override
		public void onFinish()
		{
			soundPool.pause(streamID);
			cancel();
		}
	};

	/**
	 * Maps Morse patterns to the text they commit; init fills it once.
	 */
	HashMap<String, String> array = new HashMap<String, String>();

	@Override
	public void onCreate() 
	{
		//*******************SOUND**************************
		Settings.noise = false;
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		vol = 0.9f;
		

		

		if (soundId == -1) 
		{                                 
			soundId = soundPool.load(context, R.raw.mhz, 1);
		}                     

		

		//*************************Create layout************************************************


		if (rootLayout==null)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootLayout = (LinearLayout)inflater.inflate(R.layout.main, null);
			rootLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));

			//get the pointers to the buttons
			RelativeLayout row1=(RelativeLayout)rootLayout.getChildAt(0);
			// Buttons are found by child position, so reordering children in R.layout.main breaks
			// these casts or swaps the buttons.
			backspaceButton = (Button)row1.getChildAt(1);
			settingsButton = (Button)row1.getChildAt(0);
			morseButton=(Button)rootLayout.getChildAt(1);
		}

		if (array.isEmpty()) {
			init();
		}
		//******************************SET BUTTONS************************************************

		// settings button
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {

				Intent i = new Intent(context, settingsDialog.class);
				// Needed because the activity is started from a service context rather than from
				// an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});

		//backspace button
		backspaceButton.setOnTouchListener(new View.OnTouchListener()
		{
			long lastDelete=0;
			public boolean onTouch(View v, MotionEvent event)
			{
				// The first event of a press clears the pending pattern and deletes one character.
				// Later events, except the release, delete again once 100 ms have passed since the last delete.
				if (event.getEventTime()==event.getDownTime())
				{
					time = 0;
					word="";
					gapTimer.cancel();
					lastDelete = event.getDownTime();
					InputConnection ic = getCurrentInputConnection();
					ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
				}
				else if (event.getAction() != MotionEvent.ACTION_UP && (event.getEventTime()-lastDelete)>100)
				{
					InputConnection ic = getCurrentInputConnection();
					lastDelete=event.getEventTime();
					ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
				}
				return true;
			}
		});

		morseButton.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

				// Every touch event cancels the pending letter commit and any delayed gap, so
				// while the user keeps keying, symbols keep adding to the same pattern.
				if (gapTimer != null)
				{
					time = 0;
					gapTimer.cancel();
					if (dashTimer != null)
						dashTimer.cancel();
					Log.d("TIMER", "CANCEL");
				}	

				if (Settings.iambic == false)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						Log.d("KEYS", "KEYDOWN!");

						// The buzz lasts exactly as long as the dash threshold, so it stops when
						// the press turns into a dash.
						if (Settings.vibrate)
							vib.vibrate(Settings.speed*3);

						if (Settings.noise)
							soundPool.resume(streamID);

						toneTimer.start();
					}
					if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						toneTimer.cancel();
						time2=0;

						if (Settings.vibrate)
							vib.cancel();
						
						if (Settings.noise)
							soundPool.pause(streamID);

						// Press length decides the symbol: at speed 100, a 350 ms hold exceeds 300
						// and adds '-', while exactly 300 ms adds '.'.
						if ((event.getEventTime()-event.getDownTime()) > (Settings.speed*3))
							word = word + "-";
						else
							word = word + ".";

						time = 0;
						// Starts the countdown that commits the letter if no touch arrives within
						// speed*3 ms.
						gapTimer.start();

						return true;
					}
				}
				else
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						// Acts only on the first event of the gesture, so each tap adds exactly
						// one symbol.
						if (event.getDownTime() == event.getEventTime())
						{
							// The left half of the button keys a dot and the right half keys a
							// dash.
							if (event.getX()<v.getWidth()/2)
							{	
								if (Settings.vibrate)
									vib.vibrate(Settings.speed);

								word = word + ".";
							}
							else 
							{
								if (Settings.vibrate)
									vib.vibrate(Settings.speed*3);

								word = word + "-";

							}
						}
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) 
					{	
						time=0;
						// After a dash, the gap countdown starts only after an extra speed*3 ms,
						// so the letter is committed later; at speed 100 that is 600 ms in total
						// instead of 300.
						if (word.substring(word.length()-1).compareTo("-") != 0)
							gapTimer.start();
						else (dashTimer = new CountDownTimer(Settings.speed*3, Settings.speed*3) 
						{
							public void onTick(long millisUntilFinished) {}
							public void onFinish() {
								gapTimer.start();
							}
						}).start();
					}

					return true;
				}

				return false;
			}
		});

		Log.d("MISC", "create!");
		super.onCreate();
	}

	@Override public void onDestroy()
	{
		// Stops the looping tone before the pool is released.
		soundPool.stop(streamID);
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public View onCreateInputView()
	{
		// Reuses the single inflated layout; if it is missing, onCreate builds it and wires the
		// buttons.
		if (rootLayout !=null)
			return rootLayout;
		else 
		{
			onCreate();
			return rootLayout;
		}
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting)
	{	
		// Reloaded each time the keyboard appears, so preference changes take effect here.
		setSettings();		
		Log.d("MISC", "vibrate?:" + Settings.vibrate + ", Sound?=" + Settings.noise);
	}

	void init()
	{
		array.put(".-", "a");
		array.put("-...", "b");
		array.put("-.-.", "c");
		array.put("-..", "d");
		array.put(".", "e");
		array.put("..-.", "f");
		array.put("--.", "g");
		array.put("....", "h");
		array.put("..", "i");
		array.put(".---", "j");
		array.put("-.-", "k");
		array.put(".-..", "l");
		array.put("--", "m");
		array.put("-.", "n");
		array.put("---", "o");
		array.put(".--.", "p");
		array.put("--.-", "q");
		array.put(".-.", "r");
		array.put("...", "s");
		array.put("-", "t");
		array.put("..-", "u");
		array.put("...-", "v");
		array.put(".--", "w");
		array.put("-..-", "x");
		array.put("-.--", "y");
		array.put("--..", "z");

		array.put(".-.-.-", ".");    //period
		array.put(".----", "1");     //number 1
		array.put("..---", "2");
		array.put("...--", "3");
		array.put("....-", "4");
		array.put(".....", "5");
		array.put("-....", "6");
		array.put("--...", "7");
		array.put("---..", "8");
		array.put("----.", "9");
		array.put("-----", "0");    //number 0
		array.put("--..--", ",");   //comma		
		array.put("..--..", "?");   //question mark
		array.put("..--.", "!");    //exclamation point
		array.put("---...", ":");   //colon		
		array.put(".-..-.", "\"");  //quotation mark
		array.put(".----.", "'");   //apostrophe
		array.put("-...-", "=");    //equal sign
		array.put("-.--.", "(");    //open parentheses
		array.put("-.--.-", ")");   //close parentheses
		array.put(".-...", "&");    
		array.put("-.-.-.", ";"); 
		array.put(".-.-.", "+");
		array.put("..--.-", "_"); 
		array.put("...-..-", "$"); 
		array.put(".--.-.", "@"); 
		

	}

	/**
	 * Returns the outputs of every pattern that starts with word; for ".-" that includes "a", "l"
	 * and "p", and an empty word matches every entry.
	 */
	ArrayList<String> findMatches(String word) 
	{
		ArrayList<String> pos = new ArrayList<String>(24);

		for (String entry : array.keySet()) 
		{
			if (entry.startsWith(word)) {
				pos.add(array.get(entry));
			}
		}

		return pos;
	}

	public void onStartInput(EditorInfo attribute, boolean restarting)
	{
		if (Settings.noise)
		{
			// Loops the tone indefinitely (-1) and pauses it at once, so key presses only resume
			// and pause this same stream.
			streamID = soundPool.play(soundId, vol, vol, 1, -1, 1.0f); 
			soundPool.pause(streamID);
		}
		super.onStartInput(attribute, restarting);
	}


	public void onConfigurationChanged(Configuration newConfig) 
	{
	}

	public void setSettings()
	{		
		SharedPreferences Prefs= PreferenceManager.getDefaultSharedPreferences(context);
		Settings.noise = false;
		Settings.vibrate = Prefs.getBoolean("vibrate", true);
		Settings.iambic = Prefs.getBoolean("iambic", false);
		Settings.translate = Prefs.getBoolean("trans", true);
		// Speed is stored as text and only its digits are kept, so "12a0" becomes 120; a value
		// with no digits leaves the current speed unchanged.
		String temp = Prefs.getString("speed", "100");
		String speed = "";
		
		//this is to be safe, if for some reason the user enters a non integer...
		for (int x=0;x<temp.length();x++)
			if (Character.isDigit(temp.charAt(x)))
				speed = speed + temp.charAt(x);
		if (speed.length() > 0)
			Settings.speed = Integer.parseInt(speed);
		
		//create/destroy the timer in case speed has changed
		gapTimer.cancel();
		gapTimer = new GapTimer();
		toneTimer = new GapTimer()
		{
			@Override
			public void onFinish()
			{
				soundPool.pause(streamID);
				cancel();
			}
		};

	}

	/**
	 * A countdown of speed*3 ms that ticks every speed ms; its finish drives letter commits and
	 * the trailing space.
	 */
	class GapTimer extends CountDownTimer
	{
		public GapTimer()
		{
			super(Settings.speed*3, Settings.speed);
			Log.d("TIMER", "START TIMER!");
		}

		@Override public void onTick(long millisUntilFinished)
		{
			Log.d("TIMER", "TICK!");
			emptydots++;
		}

		@Override public void onFinish()
		{
			InputConnection ic = getCurrentInputConnection();
			if (ic != null)
			{
				// Only a fresh gap, with time at 0, tries to commit the pending pattern.
				if (time == 0) {
					if (Settings.translate) {
						// Commits only when the whole pattern is a key; an unknown pattern is
						// dropped with no output and no following space.
						if ((findMatches(word).size() > 0) && (array.containsKey(word))) {
							ic.commitText(array.get(word), 1);
							word = "";
							time = 1;
						} else {
							word = "";
						}
					} else {
						// With translation off, the raw dots and dashes are committed as typed.
						ic.commitText(word, 1);
						word = "";
						time = 1;
					}
					Log.d("TIMER", "END!" + word);
				}

				// Counts idle periods after a commit: time rises from 1 through 5, restarting each
				// time, and at 6 a space is committed; at speed 100 the space follows the letter
				// by four 300 ms periods, 1200 ms, unless a touch resets it.
				if (time > 0) {
					time++;
					if (time > 5) {
						ic.commitText(" ", 1);
						time = 0;
					} else {
						start();
					}
				}
			}
		}
	}
}
