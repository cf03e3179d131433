/*
 * Runs the game's launcher menu, which lists its lessons. onCreate wires the views and starts
 * LoadGameDefinitionTask, which parses the game definition off the UI thread. When parsing
 * finishes, the task reads an optional per-package setup class, restores saved lesson scores from
 * this activity's preferences, fills the list, and starts billing or license checks while the game
 * is locked. Unlocking comes from the FULL regime, a stored preference flag, a current or earlier
 * in-app purchase, or a successful license validation; each of these routes through unlockTheGame,
 * except the first two, which are read during loading. onResume and onStop create and release the
 * media player used for lesson sounds.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.pmqsoftware.remoteapi.PmqRemoteApiHelper;
import com.pmqsoftware.remoteapi.PmqRemoteApiListener;

import cz.dorvaria.game.GameSpecificSetupBase.GameRegime;
import cz.tomhol.iabv3.IabHelper;
import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Inventory;
import cz.tomhol.iabv3.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MainMenuActivity extends Activity {

    private static final String TAG = "IdtfG.MainMenuActivity";

    /**
     * Preference key for the unlocked flag; it is read in onCreate and onPostExecute and written
     * by unlockTheGame.
     */
    private static final String GAME_UNLOCKED = "soundsEnabled";

    /**
     * Prefix of the per-lesson best-score key, so lesson id 7 is stored under "score_7".
     */
    private static final String SCORE_PREFIX = "score_";

    /**
     * Intent extra key carrying the tapped row's position to GameSelectionActivity.
     */
    public static final String LESSON_IDX = "lesson_idx";

    public static final String FONT_FREESANS = "freesans.otf";

    public static final String FONT_LONDRINA = "londrinasolid.ttf";

    /**
     * True once the FULL regime applies, the stored flag is set or unlockTheGame has run; both
     * billing listeners check it so they do not unlock a second time.
     */
    private boolean mGameUnlocked;

    /**
     * Copied from the loaded game definition; it picks whether rows show the lesson name or its
     * description.
     */
    private boolean mIdentifyMode;

    private ListView mListView;

    /**
     * Exists only between onResume and onStop, and the speaker listener relies on it during that
     * time.
     */
    private MediaPlayer mMediaPlayer;

    private AudioManager mAudioManager;

    /**
     * Static so the static saveScoreIfBetterThanCurrent can write scores; it is assigned in
     * onCreate, so that method needs this activity to have been created first.
     */
    private static SharedPreferences mPreferences;

    private View mButtonFixing, mButtonStats;

    /**
     * Default in-app product id, replaced by the setup class's value when that class loads.
     */
    private String mProductGameUnlock = "game_unlock";

    /**
     * Assigned by the LessonsListAdapter constructor; it stays null until the adapter is built
     * after loading.
     */
    private Typeface mFont = null;

    /**
     * Created only in the DEMO regime while the game is locked, so it stays null in every other
     * case.
     */
    private IabHelper mIabHelper = null;

    /**
     * Created in onPostExecute once the definition has loaded, and cleared in onDestroy.
     */
    private PmqRemoteApiHelper mPmqHelper = null;

    /**
     * Game Regime
     */
    private GameRegime mGameRegime;

    /**
     * Shared by the fixing and stats buttons; it compares the clicked view by identity to choose
     * the target screen, and both launches carry fixing_mode set to true.
     */
    private final class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(MainMenuActivity.this,
                    v == mButtonStats ? StatListActivity.class
                            : GameActivity.class);
            i.putExtra("fixing_mode", true);
            startActivity(i);
        }
    }

    /**
     * The row position is used directly as the lesson index, so list order must match the
     * definition's lesson order.
     */
    private final class LessonClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (GameDefinition.getInstance().getLesson(position).locked) {
                // The PMQ license dialog takes priority. Otherwise the purchase dialog appears
                // only when a billing helper exists, so in other regimes a tap on a locked lesson
                // does nothing.
                if (mPmqHelper != null
                        && mGameRegime == GameSpecificSetupBase.GameRegime.PMQ_LICENSING) {
                    mPmqHelper.showLicenseDialog();
                } else if (mIabHelper != null) {
                    showGoogleUnlockDialog();
                }
            } else {
                Intent i = new Intent(MainMenuActivity.this,
                        GameSelectionActivity.class);
                i.putExtra(LESSON_IDX, position);
                startActivity(i);
            }
        }
    }

    /**
     * Reads lessons from the GameDefinition singleton on every call instead of keeping a copy, so
     * lock and score changes appear after notifyDataSetChanged.
     */
    private final class LessonsListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        /**
         * Status icons are decoded once here and shared by all rows.
         */
        private final Bitmap mScore0Icon, mScore1Icon, mScore2Icon,
                mScore3Icon, mLockedIcon;

        private final Resources mResources;

        private final AssetManager mAM;

        /**
         * One listener serves every row's speaker icon; the row is resolved at click time from the
         * icon's parent view.
         */
        private final View.OnClickListener mOnSpeakerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mListView.getPositionForView((View) v
                        .getParent());
                // Any IOException from opening, preparing or playing is swallowed, so the click
                // then plays nothing.
                try {
                    // reset returns the player to idle, which allows setDataSource even when an
                    // earlier sound is still playing or has finished.
                    mMediaPlayer.reset();
                    AssetFileDescriptor snd_fd = getAssets().openFd(
                            GameDefinition.getInstance().getLesson(position).sound);
                    // The asset descriptor may point into a larger file, so the start offset and
                    // length select just this sound's bytes.
                    mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(),
                            snd_fd.getStartOffset(), snd_fd.getLength());
                    // prepare is synchronous and runs on the UI thread before playback starts.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    snd_fd.close();
                } catch (IOException e) {
                }
            }
        };

        public LessonsListAdapter(Context context) {
            super();

            mInflater = LayoutInflater.from(context);
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status_locked);

            mResources = context.getResources();
            mAM = context.getAssets();

            // Also sets the activity's mFont, which getView applies to lesson names.
            mFont = getFont(context, FONT_LONDRINA);
        }

        @Override
        public int getCount() {
            return GameDefinition.getInstance().getLessonCount();
        }

        @Override
        public Object getItem(int position) {
            return GameDefinition.getInstance().getLesson(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the lesson's own id, not its position.
            return GameDefinition.getInstance().getLesson(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its child views cached in a ViewHolder tag; recycled rows
            // reuse that tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_game, null);

                holder = new ViewHolder();
                holder.name = convertView
                        .findViewById(R.id.lesson_name);
                if (mFont != null)
                    holder.name.setTypeface(mFont);

                holder.image = convertView
                        .findViewById(R.id.lesson_image);
                holder.speaker = convertView
                        .findViewById(R.id.lesson_speak);
                holder.status = convertView
                        .findViewById(R.id.lesson_status);

                // Attached once per inflated row; because the position is looked up at click time,
                // recycled rows still play the right sound.
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Lesson lesson = GameDefinition.getInstance().getLesson(position);
            // Locked overrides score. Scores 0, 1 and 2 map to their own icons, and any other
            // value, such as 3 or 5, shows three stars.
            holder.status
                    .setImageBitmap(lesson.locked ? mLockedIcon
                            : lesson.score == 0 ? mScore0Icon
                                    : lesson.score == 1 ? mScore1Icon
                                            : lesson.score == 2 ? mScore2Icon
                                                    : mScore3Icon);

            // Identify mode shows the lesson name, otherwise the description, uppercased with the
            // default locale.
            holder.name
                    .setText(mIdentifyMode ? lesson.name.toUpperCase(Locale
                            .getDefault()) : lesson.description.toUpperCase(Locale
                            .getDefault()));
            // The picture is decoded from assets on every bind; a missing or unreadable file falls
            // back to the placeholder image.
            try (InputStream in = mAM.open(lesson.picture)) {
                holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
            } catch (IOException e) {
                holder.image.setImageResource(R.drawable.missing_square);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView image;

            TextView name;

            ImageView speaker;

            ImageView status;
        }
    }

    private void hideBanner()
    {
    }

    /**
     * Parses the definition on a background thread, reports progress through moveProgress, and
     * runs all setup that needs the loaded lessons in onPostExecute.
     */
    class LoadGameDefinitionTask extends AsyncTask<Void, Double, Void> implements
            TvMenuActivity.LoadGameDefinitionBaseTask {

        @Override
        protected void onPreExecute() {
            // The list stays hidden while loading; onPostExecute shows it again.
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.i(TAG, "Loading game XML");
                // The task passes itself as the progress callback so the loader can call
                // moveProgress.
                GameDefinition.getInstance().loadFromXml(
                        getResources().openRawResource(R.raw.game_definition),
                        LoadGameDefinitionTask.this);
                Log.i(TAG, "Game XML loaded OK");
            } catch (Exception e) {
                // Load failures are only logged, and onPostExecute still runs with whatever the
                // definition holds.
                Log.e(TAG, "Cannot load game XML definition!", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Used only if the setup class cannot be loaded.
            String base64EncodedPublicKey = "dummy-key";

            // Regime used when no setup class is found.
            mGameRegime = GameRegime.DEMO;

            // Built before the setup lookup, so it exists in every regime; its success callback
            // unlocks the game.
            mPmqHelper = new PmqRemoteApiHelper(MainMenuActivity.this,
                    String.valueOf(GameDefinition.getInstance().getGameId()),
                    R.drawable.ic_launcher, new PmqRemoteApiListener() {
                        @Override
                        public void onLicenseValidationSuccess() {
                            unlockTheGame();
                        }
                    });

            // find GameSpecificSetup and read
            // GameRegime, ProductId and PublicKey
            try {
                // Reflection finds a class named GameSpecificSetup in the app's own package. Any
                // failure, such as an absent class, a wrong type or no accessible no-arg
                // constructor, keeps the defaults above.
                Class<?> gameSetupClass = Class.forName(getPackageName() + ".GameSpecificSetup");
                GameSpecificSetupBase gameSetup = (GameSpecificSetupBase) gameSetupClass.newInstance();

                base64EncodedPublicKey = gameSetup.getBase64EncodedPublicKey();
                Log.i(TAG, "Got public key from " + gameSetupClass.getCanonicalName());
                mProductGameUnlock = gameSetup.getGameUnlockProductName();
                Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);

                mGameRegime = gameSetup.getGameRegime();
            } catch (Exception e) {
                Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: " + e.getMessage() + ". Using default values.");
            }

            // The forbidden dialog finishes the activity when dismissed; the rest of this method
            // still runs in the meantime.
            if(mGameRegime == GameSpecificSetupBase.GameRegime.FORBIDDEN) {
                Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
                showForbiddenDialog();
            }

            // The promo message is checked only when checkForUpdates returns false.
            if (mGameRegime == GameRegime.PMQ_LICENSING &&
                    !mPmqHelper.checkForUpdates()) {
                mPmqHelper.checkForPromoMessage();
            }

            mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();

            // FULL unlocks without any stored flag; any other regime depends on the flag saved by
            // unlockTheGame.
            mGameUnlocked = mGameRegime == GameSpecificSetupBase.GameRegime.FULL
                    ||  mPreferences.getBoolean(GAME_UNLOCKED, false);
            Log.i(TAG, "Game is " + (mGameUnlocked ? "UNLOCKED" : "LOCKED"));

            // Restores each best score, defaulting to 0; lessons keep the locked value from the
            // definition unless the game is unlocked.
            for (Lesson lesson : GameDefinition.getInstance().getLessons()) {
                lesson.score = mPreferences.getInt(
                        SCORE_PREFIX + String.valueOf(lesson.id), 0);
                if (mGameUnlocked)
                    lesson.locked = false;
            }

            findViewById(R.id.header).setVisibility(View.VISIBLE);

            ((ViewSwitcher) findViewById(R.id.splash_switcher)).showNext();

            // The adapter is created only now because getCount reads the loaded definition; until
            // then onResume skips its refresh.
            mListView.setAdapter(new LessonsListAdapter(MainMenuActivity.this));
            mListView.setVisibility(View.VISIBLE);
            mListView.requestFocus();

            // For a locked game, DEMO sets up billing and queries owned items to restore an
            // earlier purchase, while PMQ_LICENSING prompts for a license at once.
            if (!mGameUnlocked) {
                if (mGameRegime == GameRegime.DEMO) {
                    mIabHelper = new IabHelper(MainMenuActivity.this, base64EncodedPublicKey);
                    mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            // A setup failure is only logged; the inventory query still runs, and
                            // its listener logs any failure result.
                            if (!result.isSuccess()) {
                                Log.d(TAG, "Problem setting up IAB: " + result);
                            }

                            // query the inventory of items we own
                            mIabHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    });
                }
                else if(mGameRegime == GameRegime.PMQ_LICENSING)
                {
                    mPmqHelper.showLicenseDialog();
                }
            }

            // Without statistics, both navigation buttons and the bottom panel are removed.
            if (!GameDefinition.getInstance().statisticsEnabled) {
                mButtonFixing.setVisibility(View.GONE);
                mButtonStats.setVisibility(View.GONE);
                View bp = findViewById(R.id.bottompanel);
                if (bp != null)
                    bp.setVisibility(View.GONE);
            }
        }

        @Override
        public void moveProgress(double percent) {
            // Called by the loader on the background thread; publishProgress hands the value to
            // onProgressUpdate on the UI thread.
            publishProgress(percent);
        }

        /**
         * Runs on the UI thread and sets the loading image's drawable level from the reported
         * value.
         */
        @Override
        protected void onProgressUpdate(Double... values) {
            ((ImageView) findViewById(R.id.loading_progress))
                    .setImageLevel((int) values[0].doubleValue() * 100);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // List clicks go through LessonClickListener, which uses the row position as the lesson
        // index.
        mListView = findViewById(R.id.list_lessons);
        mListView.setOnItemClickListener(new LessonClickListener());

        mButtonStats = findViewById(R.id.btn_stat_list);
        mButtonFixing = findViewById(R.id.btn_fixing);
        View.OnClickListener nav_listener = new NavigationClickListener();
        mButtonFixing.setOnClickListener(nav_listener);
        mButtonStats.setOnClickListener(nav_listener);

        // apply special font on navigation buttons
        if (mButtonFixing instanceof Button) {
            // Only the fixing button's type is checked but both are cast, so the stats button must
            // also be a Button whenever the fixing one is.
            Typeface amatic = getFont(this, "amatic.ttf");
            ((Button) mButtonFixing).setTypeface(amatic);
            ((Button) mButtonStats).setTypeface(amatic);
        }

        // Reads the "adverts" meta-data flag; any exception, such as missing meta-data or a
        // missing key, is ignored.
        try{
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(!(Boolean)ai.metaData.get("adverts"))
                hideBanner();
        }
        catch (Exception x) {}

        // Must be assigned before the load task starts, because onPostExecute reads the flag and
        // scores from it.
        mPreferences = getPreferences(MODE_PRIVATE);
        if (mPreferences.getBoolean(GAME_UNLOCKED, false)) {
           hideBanner();
        }

        // load game definition (from raw resource)
        new LoadGameDefinitionTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh player is made on each resume, since onStop releases the previous one.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Refreshes the rows so scores saved by other screens appear; the adapter is null until
        // loading completes.
        ListAdapter ad = mListView.getAdapter();
        if (ad != null) {
            if (ad instanceof LessonsListAdapter)
                ((LessonsListAdapter) ad).notifyDataSetChanged();
        }

        if (GameDefinition.getInstance().statisticsEnabled) {
            // The fixing button shows only when failed answers exist and the stats button only
            // when test results exist. INVISIBLE keeps their space, and the panel is removed only
            // when both are hidden.
            StatisticsDbAdapter db = new StatisticsDbAdapter(this);
            mButtonFixing.setVisibility(db.haveFailedAnswers() ? View.VISIBLE
                    : View.INVISIBLE);
            mButtonStats.setVisibility(db.haveSomeTestResults() ? View.VISIBLE
                    : View.INVISIBLE);
            db.close();
            if (mButtonFixing.getVisibility() == View.INVISIBLE
                    && mButtonStats.getVisibility() == View.INVISIBLE) {
                View bp = findViewById(R.id.bottompanel);
                if (bp != null)
                    bp.setVisibility(View.GONE);
            }
        } else {
            mButtonFixing.setVisibility(View.GONE);
            mButtonStats.setVisibility(View.GONE);
            View bp = findViewById(R.id.bottompanel);
            if (bp != null)
                bp.setVisibility(View.GONE);
        }

        // Reverses the hiding done in onStop.
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before buying; only the positive button starts the purchase flow.
     */
    public void showGoogleUnlockDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.buy_lessons_title);
        alertDialog.setMessage(getString(R.string.buy_lessons));
        alertDialog.setIcon(R.drawable.ic_launcher);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gotoGooglePlay();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                (DialogInterface.OnClickListener) null);

        alertDialog.show();
    }

    public void gotoGooglePlay() {
        try {
            // Uses request code 0 and an empty payload; the outcome arrives through
            // onActivityResult and then mPurchaseFinishedListener. A RuntimeException shows the
            // can't-buy dialog instead.
            mIabHelper.launchPurchaseFlow(this, mProductGameUnlock,
                    0, mPurchaseFinishedListener, "");
        } catch (RuntimeException e) {
            Log.i(TAG, "Can't purchase on this device: " + e.getMessage());
            showCantUnlockDialog();
        }
    }

    public void showCantUnlockDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(getString(R.string.cant_buy));
        alertDialog.setIcon(R.drawable.ic_launcher);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok),
                (DialogInterface.OnClickListener) null);

        alertDialog.show();
    }

    /**
     * However the dialog is dismissed, the activity finishes.
     */
    public void showForbiddenDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(getString(R.string.forbidden));
        alertDialog.setIcon(R.drawable.ic_launcher);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok),
                (DialogInterface.OnClickListener) null);

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                    finish();
            }
        });

        alertDialog.show();
    }

    @Override
    protected void onStop() {
        // Frees the player's resources; null marks it gone until the next onResume.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // The list stays hidden while stopped, and onResume shows it again.
        mListView.setVisibility(View.GONE);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing helper only when one was created.
        if (mIabHelper != null)
            mIabHelper.dispose();
        mIabHelper = null;

        mPmqHelper = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the result first; results it does not claim fall through to the
        // default handling.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Static so game screens can record results. It keeps only the best score, both in memory and
     * in preferences: with 2 stored, a new 3 is saved, while 2 or 1 is ignored. commit writes
     * synchronously.
     */
    public static void saveScoreIfBetterThanCurrent(int lesson_idx, int score) {
        Lesson lesson = GameDefinition.getInstance().getLesson(lesson_idx);
        if (score > lesson.score) {
            lesson.score = score;
            mPreferences.edit()
                    .putInt(SCORE_PREFIX + String.valueOf(lesson.id), score)
                    .commit();
        }
    }

    /**
     * Volume keys adjust the music stream, which the lesson player uses, and show the system
     * volume UI; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            break;
        default:
            // delegate to super class
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failures are only logged. On success the game unlocks only if it is still locked and the
        // purchased SKU equals the unlock product id.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            else {
                Log.i(TAG, "Purchase completed");

                Log.i(TAG, "Item purchased is: " + purchase.getSku());

                if (!mGameUnlocked && purchase.getSku().equals(mProductGameUnlock)) {
                    unlockTheGame();
                }
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Restores an earlier purchase: if the inventory holds the unlock product while the game
        // is locked, the game unlocks.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Error querying inventory: " + result);
                return;
            }

            if (!mGameUnlocked && inventory.hasPurchase(mProductGameUnlock)) {
                unlockTheGame();
            }
        }
    };

    /**
     * Creates a new Typeface from an asset file name on every call.
     */
    protected static Typeface getFont(Context c, String font) {
        return Typeface.createFromAsset(c.getAssets(), font);
    }

    /**
     * Saves the flag first so later launches start unlocked, then clears every lesson's lock in
     * memory and refreshes the list if its adapter exists.
     */
    private void unlockTheGame()
    {
        Log.i(TAG, "Unlocking the game...");

        Toast.makeText(this, getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();
        mPreferences.edit().putBoolean(GAME_UNLOCKED, true).commit();
        mGameUnlocked = true;
        for (Lesson lesson : GameDefinition.getInstance().getLessons()) {
            lesson.locked = false;
        }
        hideBanner();
        ListAdapter ad = mListView.getAdapter();
        if (ad != null) {
            if (ad instanceof LessonsListAdapter)
                ((LessonsListAdapter) ad).notifyDataSetChanged();
        }
    }
}
