/*
 * Runs a picture quiz: each step fills a grid of six card pictures, shows the current card's label
 * and plays its sound, and the player taps the matching picture. Normal mode asks every card of
 * one lesson from a shuffled index queue and times each answer; fixing mode replays stored
 * questions from a statistics cursor with no timer. onCreate prepares views and sounds, startGame
 * builds the queue, and the grid is sized and first filled in onWindowFocusChanged once the table
 * has been measured. Taps record a UserAnswer and animate the card; the end of the correct-card or
 * reveal animation calls nextLessonStep, which ends the game by starting ScoreActivity with totals
 * once no questions remain.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens to the correct-click and reveal animations so their end can advance the game.
 */
public class GameActivity extends BaseAbstractActivity implements Animation.AnimationListener {
	
	private static final String TAG = "GameActivity";
	
	private TableLayout mCardTable;
	private TextView mWordLabel;
	private TextView mTranscriptLabel;
	/**
	 * Lesson position from the intent; stays 0 in fixing mode but is still passed on to the score
	 * and back screens.
	 */
	private int mCurrentLessonIdx;
	private boolean mIdentifyMode;
	private boolean mIsFixingMode;
	/**
	 * True once the current step has had a wrong click, or a question-mark press outside identify
	 * mode; nextLessonStep resets it.
	 */
	private boolean mIsFailureDetected;
	private View.OnClickListener mClickListener = new CardOnClickListener();
	private AssetManager mAM;
	/**
	 * Card indices still to ask: taken from the head by poll, and missed cards are appended to the
	 * tail to be asked again.
	 */
	private LinkedList<Integer> mCardQueue;
	/**
	 * False until the first grid is built; nextLessonStep creates the rows and images while false
	 * and reuses them afterwards.
	 */
	private boolean mIsGameStarted;
	private Lesson mLesson;
	/**
	 * Raised in onAnimationEnd once per finished step; 0 means the invitation message still has to
	 * play.
	 */
	private int mTotalStepsPassed = 0;
	/**
	 * Set when the step is decided (right card clicked or answer revealed), so onAnimationEnd
	 * advances and later clicks record nothing.
	 */
	private boolean mWillGotoNextStep;
	/**
	 * At most one entry per step, holding the outcome of the step's first click.
	 */
	private ArrayList<UserAnswer> mUserAnswers;
	private SoundPool mSoundPool;
	private int[] mSounds;
	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	private ImageView mProgressMeter;
	private Cursor mFixingQuestions;
	private Card mCurrentCard;
	private Integer mCurrentCardIdx;
	private long mTestId;
	private int mFixingLessonId;
	/**
	 * Created only in normal mode; while null, answer times stay 0.
	 */
	private TimerWidget mTimer = null;
	private boolean mUsePastTense;
	private ImageView mTenseIndicator;
	
	private static final int SOUND_CORRECT = 0;
	private static final int SOUND_FAILED = 1;
	private static final int NR_SOUNDS = 2;
	/**
	 * Size and margins shared by every card image, computed once in onWindowFocusChanged.
	 */
	private TableRow.LayoutParams mLpRow;
	private TableLayout.LayoutParams mLpTbl;
	/**
	 * True lays the six cards out as 3 rows of 2, false as 2 rows of 3.
	 */
	private boolean mPortraitTable;
	/**
	 * Set after the right card is clicked so FocusChangeIdentifyListener skips its focus animation
	 * until the next step.
	 */
	boolean mAnimationCorrectCard = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An empty game definition means the process was killed while the screen was in the
		// background; the user is sent back to the menu instead of building the game.
		if(GameDefinition.getInstance().getLessonCount() == 0) {
			Log.w(TAG, "Application was killed while inactive restarting!");
			Intent i = new Intent(this, GameDefinition.getInstance().tvLayout ? TvMenuActivity.class : MainMenuActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
			mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);
			
			setContentView(R.layout.activity_game);
			forceKeepScreenOrientation();
	
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				
			mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
			if(!mIsFixingMode) {
				mCurrentLessonIdx = getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, 0);
				mLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
				/*
				 * Create a timer to record game time
				 * it is started from nextLessonStep()
				 * and it is stopped when a card is clicked
				 */
				mTimer = new TimerWidget(this);
				mTimer.setDuration(10*60*60*1000); // assume, the game takes 10 hours max
				
			} else {
				// Identify the earlier test being replayed; both are passed through to
				// ScoreActivity at the end.
				mTestId = getIntent().getLongExtra("test_id", 0);
				mFixingLessonId = getIntent().getIntExtra("lesson_id", 0);
				StatisticsDbAdapter db = new StatisticsDbAdapter(this);
				// Holds up to 15 questions. Columns read later: 0 card name, 1 lesson id, 2 tense
				// flag (1 = past). The cursor stays open after the adapter closes, because
				// nextLessonStep walks it row by row; onDestroy closes it.
				mFixingQuestions = db.getQuestionsForFixingMode(15, mTestId, mFixingLessonId);
				mFixingQuestions.moveToFirst();
				db.close();
			}
			
			mCardTable = findViewById(R.id.tbl_cards);
			mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,0);
			mAM = getAssets();
			mWordLabel = findViewById(R.id.lbl_word);
			mWordLabel.setText("");
			mTranscriptLabel = findViewById(R.id.lbl_transcript);
			mTranscriptLabel.setText("");
			
			final Typeface font = getFont(this, MainMenuActivity.FONT_FREESANS);
			if( font != null ) {
				mTranscriptLabel.setTypeface(font);
			}
			
			if(mIdentifyMode)
				mTranscriptLabel.setVisibility(View.GONE);
			
			mTenseIndicator = findViewById(R.id.tense_indicator);
			mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
			// The tense indicator matters only for irregular-verb lessons; in fixing mode mLesson
			// is still null here, and nextLessonStep sets the indicator per question.
			if(mLesson != null && !mLesson.irregular_verbs)
				mTenseIndicator.setVisibility(View.GONE);

			mProgressMeter = findViewById(R.id.progress_meter);
			
			// One listener serves the speaker, the board label and the question mark, and branches
			// on the view id.
			View.OnClickListener sound_replayer = new ReplaySoundClickListener();
			findViewById(R.id.speak_speaker).setOnClickListener(sound_replayer);
			findViewById(R.id.lbl_board).setOnClickListener(sound_replayer);
			View.OnFocusChangeListener focus_listener = new FocusChangeListener(getApplicationContext());
			
			findViewById(R.id.speak_questionmark).setOnFocusChangeListener(focus_listener);
			findViewById(R.id.speak_speaker).setOnFocusChangeListener(focus_listener);
			// Start dimmed to match FocusChangeListener's unfocused state.
			findViewById(R.id.speak_questionmark).setAlpha(0.5f);
			findViewById(R.id.speak_speaker).setAlpha(0.5f);
			
			// Without the question mark there is no way to reveal the answer in fixing mode.
			if(mIsFixingMode)
				findViewById(R.id.speak_questionmark).setVisibility(View.INVISIBLE);
			else
				findViewById(R.id.speak_questionmark).setOnClickListener(sound_replayer);

			mSounds = new int[NR_SOUNDS];
			// Short correct and failed feedback sounds; the MediaPlayer below is for word and
			// invitation sounds.
			mSoundPool = new SoundPool(NR_SOUNDS, AudioManager.STREAM_MUSIC, 0);
			mSounds[SOUND_CORRECT] = mSoundPool.load(getApplicationContext(), R.raw.snd_correct, 1);
			mSounds[SOUND_FAILED] = mSoundPool.load(getApplicationContext(), R.raw.snd_failed, 1);
			
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mHeaderImage = findViewById(R.id.header_image);
			
			// startGame only prepares the queue; the grid is built later because its size depends
			// on the measured table.
			startGame();
		}
	}

	@Override
	protected void onPause() {
		// The timer does not run while the screen is paused; onResume restarts it once the game
		// has started.
		if(mTimer != null)
			mTimer.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStop released and cleared the player, so it is recreated here.
		if(mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		if(mIsGameStarted && !mIsFixingMode && mTimer != null)
			mTimer.start();
	}

	private void startGame() {
		
		mUserAnswers = new ArrayList<UserAnswer>(30);
		if(!mIsFixingMode) {
			int cardCnt = mLesson.getCardCount();
			mCardQueue = new LinkedList<Integer>();
			// Each card index appears once in random order, e.g. 4 cards give a queue such as [2,
			// 0, 3, 1].
			for(int i = 0; i < cardCnt; i++) {
				mCardQueue.add(i);
			}
			Collections.shuffle(mCardQueue);
		}
		
		mTotalStepsPassed = 0;
		// Keeps the first nextLessonStep call in view-building mode.
		mIsGameStarted = false;
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on the first focus gain only; later focus changes, e.g. after a dialog, leave the
		// grid alone.
		if(hasFocus && !mIsGameStarted) {
			initProgressMeter(); // must be called after UI draw is finished
			int side;
			int margin;
			int w;
			int h;
		
			w = mCardTable.getWidth();
			h = mCardTable.getHeight();
			mPortraitTable = h>w;
			
			if(mPortraitTable) {
				/*
				 * rotated table with two columns
				 * compute sizes for 6 images that are the most pretty, when accommodated in 3:2 rectangle
				 */
				if(w*3 < h*2) { // table narrower than 2:3
					// Each image has margins on both sides, so two images in a row use 4 margins
					// and three rows use 6. Example: w=400, h=900 is narrower than 2:3, so margin
					// = 400/66 = 6 and side = (400-24)/2 = 188; three rows need 600 of the 900
					// height.
					margin = w/66;
				} else {		// table wider than 2:3
					margin = h/100;
				}
				if(w*3 < h*2) { // table narrower than 2:3
					side = (w-4*margin)/2; // each image's side
				} else {		// table wider than 2:3
					side = (h-6*margin)/3; // each image's side
				}
			} else {
				/*
				 * normal table with two lines
				 * compute sizes for 6 images that are the most pretty, when accommodated in 2:3 rectangle
				 */
				if(w*2 < h*3) { // table narrower than 3:2
					// Example: w=900, h=400 is wider than 3:2, so margin = 400/66 = 6 and side =
					// (400-24)/2 = 188; three columns need 600 of the 900 width.
					margin = w/100;
				} else {		// table wider than 3:2
					margin = h/66;
				}
				if(w*2 < h*3) { // table narrower than 3:2
					side = (w-6*margin)/3; // each image's side
				} else {		// table wider than 3:2
					side = (h-4*margin)/2; // each image's side
				}
			}
			
			mLpRow = new TableRow.LayoutParams(side, side, 0);
			mLpRow.setMargins(margin, margin, margin, margin);
			
			// mHeaderImage comes from the base class; the left bar overlay is widened to the
			// header image's width.
			if(this.mHeaderImage != null) {
				w = mHeaderImage.getWidth();
				
				LinearLayout barOverlay = findViewById(R.id.left_bar);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) barOverlay.getLayoutParams();
				lp.width = w;
			    barOverlay.setLayoutParams(lp);
			}
			
			// Called before mIsGameStarted becomes true so this first step creates the table rows
			// and images.
			nextLessonStep();
			
			mIsGameStarted = true;
		}
	}
	
	protected void nextLessonStep() {
		mIsFailureDetected = false;
		mWillGotoNextStep = false;
		mAnimationCorrectCard = false;
		boolean is_game_end;
		
		// Fixing mode ends when the cursor has moved past its last row, normal mode when poll
		// returns null from an empty queue.
		if(mIsFixingMode)
			is_game_end = mFixingQuestions.isAfterLast();
		else {
			mCurrentCardIdx = mCardQueue.poll();
			is_game_end = (mCurrentCardIdx == null);
		}
		
		if(is_game_end) {
			Intent i = new Intent(this, ScoreActivity.class);
			i.putExtra("fixing_mode", mIsFixingMode);
			
			/*
			 * compute the count of wrong answers and the total time of the lesson
			 */
			int failures_count = 0;
			int total_time = 0;
			for(UserAnswer ua : mUserAnswers) {
				failures_count += ua.isCorrect() ? 0 : 1;
				total_time += ua.time;
			}
			if(!mIsFixingMode) {
				if(GameDefinition.getInstance().statisticsEnabled) {
					StatisticsDbAdapter db = new StatisticsDbAdapter(this);
					// The stored test id lets the score screen refer to this run; with statistics
					// off, no test_id is sent.
					long test_id = db.storeTestResults(mUserAnswers, mLesson.id, failures_count, total_time, mUsePastTense);
					db.close();
					i.putExtra("test_id", test_id);
				}
			} else {
				i.putExtra("test_id", mTestId);
				i.putExtra("lesson_id", mFixingLessonId);
			}
			i.putExtra("total_steps", mUserAnswers.size());
			i.putExtra("failures_count", failures_count);
			i.putExtra("total_time", total_time);
			double success_ratio;
			// Fixing mode: 10 steps with 3 failures give 0.7. Normal mode: each missed card adds a
			// step, so 6 cards finished in 8 steps give 0.75.
			if(mIsFixingMode) {
				success_ratio = 1.0 - ((double)failures_count)/mTotalStepsPassed;
			} else {
				success_ratio = ((double)mLesson.getCardCount())/mTotalStepsPassed;
			}
			i.putExtra("success_ratio", success_ratio);
			
			i.putExtra("game_type", GameActivity.class);
			i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
			i.putExtra("USE_PAST_TENSE", mUsePastTense);
			startActivity(i);
		} else {
			
			if(mIsFixingMode) {
				try {
					// Cursor columns: 0 card name, 1 lesson id, 2 tense flag.
					int lesson_id = mFixingQuestions.getInt(1);
					// get lesson object by id only if we have to
					if(mLesson == null || mLesson.id != lesson_id)
						mLesson = GameDefinition.getInstance().getLessonById(lesson_id);
					
					mCurrentCardIdx = mLesson.getCardIdxByName(mFixingQuestions.getString(0));
					mUsePastTense = mFixingQuestions.getInt(2) == 1;
					mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
					mTenseIndicator.setVisibility(mLesson.irregular_verbs ? View.VISIBLE : View.GONE);
					// Moving on now lets the next call see isAfterLast after the last question.
					mFixingQuestions.moveToNext();
				} catch (RuntimeException e) {
					Log.e(TAG, "No such lesson or question!");
					Toast.makeText(this, R.string.lesson_not_exist, Toast.LENGTH_LONG).show();
					this.finish();
					return;
				}
			}

			mCurrentCard = mLesson.getCard(mCurrentCardIdx);
			// The six returned indices fill the grid slots in row order.
			List<Integer> cards = mLesson.getRandomCards(6, mCurrentCardIdx);
			// Later steps keep the existing table and only swap each image's tag and picture.
			if(!mIsGameStarted) {
				mCardTable.removeAllViews();
			}
			
			int idx=0; // index in cards container
			for(int j = 0; j < (mPortraitTable ? 3 : 2); j++) {
				TableRow row;
				if(!mIsGameStarted) {
					row = new TableRow(this);
					row.setGravity(Gravity.CENTER);
					row.setLayoutParams(mLpTbl);
					mCardTable.addView(row);
				} else {
					row = (TableRow) mCardTable.getChildAt(j);
				}
				FocusChangeIdentifyListener focus_listener = new FocusChangeIdentifyListener();
				
				for(int i = 0; i < (mPortraitTable ? 2 : 3); i++) {
					
					ImageView img;
					if(!mIsGameStarted) {
						img = new ImageView(this);
						img.setLayoutParams(mLpRow);
						img.setBackgroundResource(R.drawable.card_border);
						img.setScaleType(ImageView.ScaleType.CENTER_CROP);
						img.setOnClickListener(mClickListener);
						// Matches the unfocused alpha used by FocusChangeIdentifyListener.
						img.setAlpha(0.8f);
						img.setFocusable(true);
						img.setOnFocusChangeListener(focus_listener);
						row.addView(img);
					} else {
						// A click or reveal disabled the images of the last step, so they are
						// re-enabled and their leftover animation cleared.
						img = (ImageView) row.getChildAt(i);
						img.setClickable(true);
						img.setFocusable(true);
						img.clearAnimation();
					}
					
					// From the second step on, focus moves to the first image so key navigation
					// starts there.
					if(mIsGameStarted && i == 0 && j == 0 && img != null) {
						img.setAlpha(1f);
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.focus_on);
						img.startAnimation(anim);
						img.requestFocus();
					}
					
					Card card = mLesson.getCard(cards.get(idx));
					// The tag holds the Card itself; clicks compare it by reference with
					// mCurrentCard.
					img.setTag(card);
					// A picture that cannot be opened from assets shows the missing_square image
					// instead.
					try (InputStream in = mAM.open(card.picture)) {
						BitmapDrawable card_img = new BitmapDrawable(getResources(), in);
						img.setImageDrawable(card_img);
					} catch (IOException e) {
						img.setImageResource(R.drawable.missing_square);
					}
					idx++;
				}
			}
			mCardTable.invalidate();

			if(mIdentifyMode) {
				mWordLabel.setText(mCurrentCard.getLabel(true, mUsePastTense));
				mTranscriptLabel.setText("");
			} else {
				// The label has the form "word [transcript]": "cat [kæt]" splits into "cat " and
				// "kæt]", giving the word "cat" and, after dropping the last character, the
				// transcript "[kæt]".
				String[] words = mCurrentCard.getLabel(false, mUsePastTense).split("\\[", 2);
				mWordLabel.setText(words.length > 0 ? words[0].trim() : "");
				mTranscriptLabel.setText(words.length > 1 ? ("[" + words[1].substring(0, words[1].length()-1) + "]") : "");
			}
			
			if(mTotalStepsPassed == 0) { // first step - play the invitation message first
				playInvitationMessageAndSound(mCurrentCard.getSound(mIdentifyMode, mUsePastTense));
			} else {
				playSound(mCurrentCard.getSound(mIdentifyMode, mUsePastTense));
			}
			// Each answer is timed from here until the next card click stops the timer.
			if(!mIsFixingMode)
				mTimer.start();
		}
	}

	/**
	 * Play the invitation message and then the given sound.
	 * 
	 * If the invitation cannot be played, only the given sound is played.
	 * 
	 * @param answerSound The sound that is played after the invitation has finished.
	 */
	private void playInvitationMessageAndSound(final String answerSound) {
		
		try {
			mMediaPlayer.reset();
			AssetFileDescriptor snd_fd = getResources().openRawResourceFd(mUsePastTense ? R.raw.invitation_identify2 : R.raw.invitation_identify);
			// Raw resources are read through their offset and length inside the package file.
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			// The answer sound starts only when the invitation has finished.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					playSound(answerSound);
				}
			});
			mMediaPlayer.start();
			snd_fd.close();
		} catch (IOException e) {
			// If the invitation cannot be loaded, the answer sound plays at once.
			playSound(answerSound);
		}
	}
	
	private boolean playSound(String filename) {
		// Clears any pending invitation listener so it cannot replay a sound later. Returns false
		// when the name is null or the asset cannot be played; the question-mark handler reveals
		// the card in that case.
		mMediaPlayer.setOnCompletionListener(null);
		if(filename == null)
			return false;
			
		try {
			mMediaPlayer.reset();
			AssetFileDescriptor snd_fd = this.getAssets().openFd(filename);
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			snd_fd.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onStop() {
		// The player is released whenever the screen stops; onResume creates a new one.
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The fixing cursor and the sound pool last as long as the screen.
		if(mFixingQuestions != null)
			mFixingQuestions.close();
		if(mSoundPool != null)
			mSoundPool.release();
		super.onDestroy();
	}

	
	private final class CardOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
		
			Card card_clicked = (Card) v.getTag();
			
			// check elapsed time
			int time = 0;
			// In fixing mode no timer exists, so the answer time is 0.
			if(mTimer != null)
				time = mTimer.stop();
			
			// store the question text in the chosen tense
			String main_text = mCurrentCard.name_en;
			// The question text is saved in the tense being asked, falling back to name_cs when
			// that English text is empty.
			if(mUsePastTense)
				main_text = mCurrentCard.name_en_past;
			
			if(main_text == null || main_text.equals(""))
				main_text = mCurrentCard.name_cs;
			
			UserAnswer ua = new UserAnswer(main_text, card_clicked.name_cs, time);
			Animation anim;
			
			// Reference comparison with the tag set in nextLessonStep.
			if(card_clicked == mCurrentCard) {
				mAnimationCorrectCard = true;
				
				anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_correct);
				anim.setAnimationListener(GameActivity.this);
				mSoundPool.play(mSounds[SOUND_CORRECT], 1, 1, 1, 0, 1);
				if(mIsFailureDetected) { // user found correct answer only after clicking bad one(s)
					// Normal mode asks the card again later; fixing mode does not repeat
					// questions, so the progress meter still advances.
					if(!mIsFixingMode)
						mCardQueue.add(mCurrentCardIdx);
					else
						moveProgressMeter();
				} else {
					// Result 0 records a first-try success; only these answers advance the
					// progress meter in normal mode.
					ua.result = 0;
					mUserAnswers.add(ua);
					/*
					 * increment progress bar (value obtained from the tag)
					 */
					moveProgressMeter();
				}
				// onAnimationEnd of the clicked_correct animation will then move to the next step.
				mWillGotoNextStep = true;
			} else {
				// A click on another card after the right one, while its animation runs, records
				// nothing.
				if(!mIsFailureDetected && !mWillGotoNextStep) {
					// Result 1 is recorded only for the step's first wrong click.
					ua.result = 1;
					mUserAnswers.add(ua);
				}
				mIsFailureDetected = true;
				anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
				mSoundPool.play(mSounds[SOUND_FAILED], 1, 1, 1, 0, 1);
			}
			v.startAnimation(anim);
			v.setClickable(false); // so no more responding clicks possible
			v.setFocusable(false);
		}
	}
	
	private final class ReplaySoundClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// In identify mode every replay view plays the identify sound. The question mark also
			// counts as giving up: the card is re-queued and revealed, once and only while the step
			// is still open.
			if(mIdentifyMode) {
				playSound(mCurrentCard.getSound(true, mUsePastTense));
				if(R.id.speak_questionmark == v.getId() && !mIsFixingMode && !mWillGotoNextStep) {
					mCardQueue.add(mCurrentCardIdx);
					showCorrectCard();
				}
			} else {
				// Outside identify mode the question mark plays the identify sound as a hint and
				// marks the step as failed, so a later correct click re-queues the card without
				// recording it; only if that sound cannot be played is the answer revealed.
				if(R.id.speak_questionmark == v.getId() && !mIsFixingMode) {
					if(!playSound(mCurrentCard.getSound(true, mUsePastTense)) && !mWillGotoNextStep) {
						mCardQueue.add(mCurrentCardIdx);
						showCorrectCard();
					}
					mIsFailureDetected = true;
				} else
					playSound(mCurrentCard.getSound(false, mUsePastTense));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Fixing mode returns to the menu, normal mode to game selection; CLEAR_TOP removes the
		// screens above it.
		Intent i = new Intent(this, mIsFixingMode ? (GameDefinition.getInstance().tvLayout ? TvMenuActivity.class : MainMenuActivity.class) : GameSelectionActivity.class);
		i.putExtra(MainMenuActivity.LESSON_IDX, mCurrentLessonIdx);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the clicked_correct and show_correct animations have this listener, and only when
		// the step is decided does the game advance.
		if(mWillGotoNextStep) {
			mTotalStepsPassed++;
			nextLessonStep();
		}
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	private void initProgressMeter() {
		float w = mProgressMeter.getWidth();
		float w2 = mProgressMeter.getDrawable().getIntrinsicWidth();
		// Pixels per question: the view width minus twice the drawable width, split over the
		// questions, e.g. (600 - 50 - 50) / 10 = 50; the value is kept in the view's tag.
		int step = (int) ((w - w2 - w2)/(mIsFixingMode ? mFixingQuestions.getCount() : mLesson.getCardCount()));
		mProgressMeter.setPadding(0,0,0,4);
		mProgressMeter.setTag(step);
	}
	
	private void moveProgressMeter()
	{
		int curr = mProgressMeter.getPaddingLeft();
		// The meter moves right by one step per call through its left padding.
		mProgressMeter.setPadding(curr + (Integer) mProgressMeter.getTag(), 0, 0, 4);
		mProgressMeter.invalidate();
	}

	/**
	 * Show correct card animation.
	 */
	private void showCorrectCard() {
		Animation anim_wrong = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
		Animation anim_correct = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_correct);
		anim_correct.setAnimationListener(this);
		// Disables every image and plays show_correct on the right card and clicked_wrong on the
		// rest; the end of show_correct then starts the next step.
		mWillGotoNextStep = true;
		int nRows = mCardTable.getChildCount();
		
		for(int i = 0; i < nRows; i++) {
			TableRow row = (TableRow) mCardTable.getChildAt(i);
		
			int nCols = row.getChildCount();
			
			for(int j = 0; j < nCols; j++) {
				ImageView iv = (ImageView) row.getChildAt(j);
				iv.setClickable(false);
				iv.setFocusable(false);
				if(iv.getTag() == mCurrentCard)
					iv.startAnimation(anim_correct);
				else
					iv.startAnimation(anim_wrong);
			}
		}
	}

	/**
	 * Change Volume buttons actions so they change the music audio stream volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and change the music stream that the game sounds use; other
		// keys go to the base class.
		boolean res = true;
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}

	public class FocusChangeIdentifyListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// After the right card is clicked, focus changes no longer animate, so the
				// correct-card animation is not replaced.
				if(!mAnimationCorrectCard) {
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.focus_on);
					v.startAnimation(anim);
					v.setAlpha(1);
				}
			} else {
				v.setAlpha(0.8f);
			}
		}
		
	}
}
