/*
 * Drives the morse input method under Robolectric by binding it to an EditText through a wrapped
 * input connection and laying out its input view. Each test then sends touch events to the view's
 * buttons and advances the paused main looper's clock, so timed behaviour such as letter and word
 * gaps, vibration and backspace repeat runs without real waiting. Settings go into the default
 * SharedPreferences through start, which must run before any key presses for them to apply. Typed
 * text is read back from the field, and deletions are read from a counter.
 */
package com.Cyrilor.MorseCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MorseTest
{
	morse service;
	EditText field;
	View root;
	/**
	 * Counts DEL key events sent to the connection, since the field's text never shows them.
	 */
	int deletes = 0;

	@Before
	public void bind()
	{
		service = Robolectric.setupService(morse.class);
		field = new EditText(service);
		// Records the DEL key events: an EditText in no window does not apply them.
		InputConnectionWrapper connection = new InputConnectionWrapper(field.onCreateInputConnection(new EditorInfo()), true)
		{
			@Override
			public boolean sendKeyEvent(KeyEvent event)
			{
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
					deletes++;
				// Returning true without calling super reports every key event as handled and
				// passes none of them on to the field.
				return true;
			}
		};
		((InputMethod)service.onCreateInputMethodInterface()).bindInput(new InputBinding(connection, null, Process.myUid(), Process.myPid()));
		// The input view is created only after the input is bound, so its buttons act on the
		// wrapped connection.
		root = service.onCreateInputView();
		// Measuring and laying out at 480 pixels wide gives the views real bounds, so the x
		// positions 10 and 470 used below land at different places.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		root.layout(0, 0, 480, root.getMeasuredHeight());
	}

	/**
	 * A null key starts input with whatever is already stored. A Boolean is stored as a boolean,
	 * and any other value is cast to String. commit writes synchronously, so the value is in place
	 * before onStartInputView runs.
	 */
	void start(String key, Object value)
	{
		if (key != null)
		{
			if (value instanceof Boolean)
				PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean(key, (Boolean)value).commit();
			else
				PreferenceManager.getDefaultSharedPreferences(service).edit().putString(key, (String)value).commit();
		}
		service.onStartInputView(new EditorInfo(), false);
	}

	void idle(long ms)
	{
		// idleFor moves the paused looper's clock forward and runs each task that falls due in
		// that span, which is how the keyboard's posted timers fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void touch(int id, int action, long downTime, float x)
	{
		// Every event in one gesture shares the same downTime, with y fixed at 10 and no meta
		// state.
		root.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 10, 0));
	}

	/** Holds the Morse key at x for ms. */
	void press(float x, long ms)
	{
		long down = SystemClock.uptimeMillis();
		touch(R.id.But_morse, MotionEvent.ACTION_DOWN, down, x);
		idle(ms);
		touch(R.id.But_morse, MotionEvent.ACTION_UP, down, x);
	}

	/** Straight key: a dot is held 100 ms, a dash 400 ms, with 100 ms between presses. */
	void key(String pattern)
	{
		for (char c : pattern.toCharArray())
		{
			press(10, c == '.' ? 100 : 400);
			idle(100);
		}
	}

	String text()
	{
		return field.getText().toString();
	}

	@Test
	public void manifestRegistersTheKeyboardAsAnInputMethod()
	{
		// Checks the first service matching the input-method intent: its class, its bind
		// permission and the res/xml/method metadata.
		ServiceInfo ime = service.getPackageManager().queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;
		assertEquals(morse.class.getName(), ime.name);
		assertEquals(Manifest.permission.BIND_INPUT_METHOD, ime.permission);
		assertEquals(R.xml.method, ime.metaData.getInt(InputMethod.SERVICE_META_DATA));
	}

	@Test
	public void inputViewHoldsItsThreeButtons()
	{
		assertEquals("Settings", ((Button)root.findViewById(R.id.But_settings)).getText().toString());
		assertEquals("Backspace", ((Button)root.findViewById(R.id.But_backspace)).getText().toString());
		assertEquals("Morse", ((Button)root.findViewById(R.id.But_morse)).getText().toString());
	}

	@Test
	public void straightKeyTypesLettersThenASpace()
	{
		start(null, null);
		for (String letter : new String[] {"...", "---", "..."})
		{
			key(letter);
			// Each letter is followed by a 200 ms pause on top of the 100 ms after its last press,
			// which is enough to commit the letter but not a space.
			idle(200);
		}
		assertEquals("sos", text());
		idle(1200);
		assertEquals("sos ", text());
	}

	@Test
	public void pressVibratesOnlyWhenVibrateIsOn()
	{
		Vibrator vibrator = (Vibrator)service.getSystemService(Context.VIBRATOR_SERVICE);
		start(null, null);
		touch(R.id.But_morse, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 10);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Pressing down starts a 300 ms vibration, and releasing cancels it.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		touch(R.id.But_morse, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 10);
		assertFalse(shadowOf(vibrator).isVibrating());

		start("vibrate", false);
		touch(R.id.But_morse, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 10);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void iambicKeyTakesDotsOnTheLeftAndDashesOnTheRight()
	{
		start("iambic", true);
		for (String letter : new String[] {".-", "-..."})
		{
			for (char c : letter.toCharArray())
			{
				// With iambic on, a 50 ms touch at x 10 gives a dot and one at x 470 gives a dash.
				press(c == '.' ? 10 : 470, 50);
				idle(50);
			}
			idle(600);
		}
		assertEquals("ab", text());

		// A dot pressed within three units of a dash and held stays in the same letter.
		press(470, 50);
		idle(50);
		// A dash followed by a 700 ms dot on the left decodes as n, so the long hold keeps the dot
		// in the same letter.
		press(10, 700);
		idle(600);
		assertEquals("abn", text());
	}

	@Test
	public void withoutTranslationTheRawPatternIsCommitted()
	{
		start("trans", false);
		key(".-");
		idle(200);
		assertEquals(".-", text());
	}

	@Test
	public void patternWithNoEntryIsDroppedAndTheNextLetterComes()
	{
		start(null, null);
		// Six dots match no letter, so nothing is committed even after a long pause.
		key("......");
		idle(1500);
		assertEquals("", text());
		key(".");
		idle(200);
		assertEquals("e", text());
	}

	@Test
	public void backspaceDeletesAndDropsThePendingPatternThenRepeatsWhileHeld()
	{
		start(null, null);
		key(".");
		long down = SystemClock.uptimeMillis();
		// Touching down deletes at once, and the keyboard's pending dot is also discarded, which
		// is why the later single dot gives e rather than i.
		touch(R.id.But_backspace, MotionEvent.ACTION_DOWN, down, 10);
		assertEquals(1, deletes);
		idle(100);
		// After 100 ms of holding, a move deletes nothing; one more millisecond, and the next move
		// repeats the delete.
		touch(R.id.But_backspace, MotionEvent.ACTION_MOVE, down, 10);
		assertEquals(1, deletes);
		idle(1);
		touch(R.id.But_backspace, MotionEvent.ACTION_MOVE, down, 10);
		assertEquals(2, deletes);
		idle(101);
		touch(R.id.But_backspace, MotionEvent.ACTION_UP, down, 10);
		assertEquals(2, deletes);
		key(".");
		idle(200);
		assertEquals("e", text());
	}

	@Test
	public void speedDropsNonDigitsAndSetsDashAndGaps()
	{
		// With the x dropped the speed reads as 15. A 50 ms press then already counts as a dash,
		// the letter lands exactly 45 ms after release, and the space follows 180 ms later.
		start("speed", "1x5");
		press(10, 50);
		idle(44);
		assertEquals("", text());
		idle(1);
		assertEquals("t", text());
		idle(180);
		assertEquals("t ", text());
	}

	@Test
	public void settingsButtonOpensTheScreenWhoseChangesTheKeyboardUses()
	{
		root.findViewById(R.id.But_settings).performClick();
		Intent intent = shadowOf(service).getNextStartedActivity();
		// Builds the activity from the intent the Settings button started, showing that the button
		// opens settingsDialog.
		settingsDialog screen = Robolectric.buildActivity(settingsDialog.class, intent).setup().get();
		PreferenceScreen preferences = screen.getPreferenceScreen();
		assertEquals(4, preferences.getPreferenceCount());
		for (String key : new String[] {"vibrate", "iambic", "trans", "speed"})
			assertEquals(key, preferences.findPreference(key).getKey());
		((CheckBoxPreference)preferences.findPreference("iambic")).setChecked(true);

		// Checking iambic on the screen is enough for the next start to read it, so a zero-length
		// touch at x 470 types t.
		start(null, null);
		press(470, 0);
		idle(700);
		assertEquals("t", text());
	}
}
