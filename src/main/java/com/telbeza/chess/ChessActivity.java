/*
 * Base activity that gives feedback after a move: it can play a sound, vibrate, speak the move's
 * squares, and report a game end or check in a toast that is also spoken. The sound pool, speech
 * engine and feedback flags are static, so every instance shares them. onCreate loads the shared
 * preferences, and onResume rereads the flags from them and creates the sound pool and speech
 * engine on first need. playSound needs the pool, which exists only after a resume has seen sound
 * enabled.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.prireto.chess.Board;
import com.prireto.chess.Move;
import com.prireto.chess.bitboard.BitboardUtils;

import java.util.HashMap;

public class ChessActivity extends Activity implements OnInitListener {
	static final String TAG = "ChessActivity";

	static SharedPreferences sharedPrefs;

	static boolean sound = true;
	static boolean vibration = true;
	static boolean tts = false;
	static TextToSpeech mTts;

	static SoundPool soundPool;
	static HashMap<Integer, Integer> soundPoolMap;

	public static final int SOUND_MOVE = 1;
	public static final int SOUND_CAPTURE = 2;
	public static final int SOUND_CHECK = 3;

	/**
	 * True between onResume and onPause.
	 */
	boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so subclasses should set
		// their layout only after this onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// The volume keys then adjust the music stream, which is the stream the sound pool plays
		// on and the one playSound scales by.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		sound = sharedPrefs.getBoolean("sound", true);
		vibration = sharedPrefs.getBoolean("vibration", true);
		tts = sharedPrefs.getBoolean("tts", false);
		// The pool is built once and kept, even if sound is later switched off.
		if (sound && soundPool == null)
			initSounds();
		if (tts) {
			if (mTts == null) mTts = new TextToSpeech(getApplicationContext(), this);
		}
		else {
			// A speech engine from an earlier resume releases its service first.
			if (mTts != null) mTts.shutdown();
			mTts = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	void notifyMove(Board board, int move, boolean notifyEndGame) {
		if (sound) {
			// Check adds its own sound to the capture or move sound, so a capture that gives check
			// plays two sounds.
			if (board.getCheck()) playSound(SOUND_CHECK);
			if (Move.isCapture(move)) playSound(SOUND_CAPTURE);
			else playSound(SOUND_MOVE);
		}
		if (vibration) vibrate();
		if (tts) speech(move);

		if (notifyEndGame) {
			// 1: white wins, -1: black wins, 99: draw
			int endGameValue = board.isEndGame();
			if (endGameValue == 1) {
				notify(R.string.endgame_whites_won);
			}
			else if (endGameValue == -1) {
				notify(R.string.endgame_blacks_won);
			}
			else if (endGameValue == 99) {
				notify(R.string.endgame_draw);
			}
			else if (board.getCheck()) notify(R.string.check);
		}
	}

	void speech(int move) {
		if (mTts != null) {
			String from = BitboardUtils.square2Algebraic(Move.getFromSquare(move));
			String to = BitboardUtils.square2Algebraic(Move.getToSquare(move));
			// Speaks the from and to square names joined and quoted, queued behind any speech
			// still playing.
			mTts.speak('"' + from + to + '"', TextToSpeech.QUEUE_ADD, null);
		}
	}

	void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Buzzes for 40 ms.
        v.vibrate(40);
	}

	/**
	 * Takes a string resource id. The toast always shows at the top, and the same text is spoken
	 * when a speech engine exists.
	 */
	void notify(int text) {
		if (mTts != null) {
			mTts.speak(getResources().getText(text).toString(),
					TextToSpeech.QUEUE_ADD, null);
		}
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
	}

	@Override
	public void onInit(int status) {
		// Callback for the speech engine's startup; a failed start is reported through notify.
		if (status == TextToSpeech.ERROR) {
			notify(R.string.error_tts);
        }
	}

	private void initSounds() {
		// Up to four sounds can play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();

		// Maps each SOUND_ constant to the id that SoundPool.load returns, which playSound looks
		// up.
		soundPoolMap.put(SOUND_MOVE, soundPool.load(getApplicationContext(),
				R.raw.sound_move, 1));
		soundPoolMap.put(SOUND_CAPTURE, soundPool.load(getApplicationContext(),
				R.raw.sound_capture, 1));
		soundPoolMap.put(SOUND_CHECK, soundPool.load(getApplicationContext(),
				R.raw.sound_check, 1));
	}

	public void playSound(int sound) {
		AudioManager mgr = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Relative music volume: level 5 of 15 plays at about 0.33 in both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;
		// Priority 1, no loop, normal rate.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
	}

	public void onMenuAction(View v) {
		// Handler for a layout onClick; opens the options menu.
		openOptionsMenu();
	}
}
