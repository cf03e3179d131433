/*
 * Runs the TV main menu of the lesson game: loads the shared game definition on a background task,
 * then lists its lessons with score or lock icons and opens a lesson's game selection when one is
 * chosen. The loading task's completion step sets the licensing regime, restores saved scores and
 * unlock state from the activity's private preferences, and starts either Google in-app billing or
 * the remote-licensing helper for locked content. Purchases, inventory queries and license
 * validation all end in unlockTheGame, which persists the unlock flag, clears every lesson's lock
 * and refreshes the list. A media player lives from onResume to onStop to play each lesson's
 * sound.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import cz.tomhol.iabv3.IabHelper.QueryInventoryFinishedListener;
import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Inventory;
import cz.tomhol.iabv3.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class TvMenuActivity extends Activity {
    private static final String TAG = "TvMenuActivity";

    /**
     * Asset file names of fonts, loaded through getFont.
     */
    public static final String FONT_FREESANS = "freesans.otf";
    public static final String FONT_LONDRINA = "londrinasolid.ttf";

    /**
     * Intent extra key carrying the chosen lesson's list position to GameSelectionActivity.
     */
    public static final String  LESSON_IDX = "lesson_idx";

    /**
     * Preference key under which the unlock flag is stored; it is read in onCreate and
     * onPostExecute and written by unlockTheGame.
     */
    private static final String GAME_UNLOCKED = "soundsEnabled";
    /**
     * Prefix of per-lesson score keys; the lesson id is appended, so lesson id 7 is stored under
     * "score_7".
     */
    private static final String SCORE_PREFIX = "score_";

    /**
     * Static so the static saveScoreIfBetterThanCurrent can reach it; it is only assigned in
     * onCreate, so scores can be saved only after this activity has been created.
     */
    private static SharedPreferences mPreferences;

    private ListView mListView;
    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    private boolean mGameUnlocked;
    private boolean mIdentifyMode;

    /**
     * Default in-app product id; replaced by the value from GameSpecificSetup when that class
     * loads.
     */
    private String mProductGameUnlock = "game_unlock";
    private Typeface mFont = null;

    private IabHelper mIabHelper = null;
    private PmqRemoteApiHelper mPmqHelper = null;

    private View mButtonStats;
    private View mButtonFixing;
    /**
     * Set only in the loading task's onPostExecute, so it stays null until the game definition has
     * loaded.
     */
    private GameRegime mGameRegime;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mainmenu);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mListView = findViewById(R.id.list_lessons);
        mListView.setOnItemClickListener(new LessonClickListener());
        mListView.requestFocus();

        mButtonStats = findViewById(R.id.btn_stat_list);
        mButtonFixing = findViewById(R.id.btn_fixing);

        OnClickListener nav_listener = new NavigationClickListener();

        // for assigning in onResume
        // anyway here for focus snake movement be possible
        mButtonFixing.setOnClickListener(nav_listener);
        mButtonStats.setOnClickListener(nav_listener);

        // Setting fonts for navigation buttons
        if (mButtonFixing instanceof Button) {
            Typeface amatic = TvMenuActivity.getFont(this, "amatic.ttf");
            ((Button) mButtonFixing).setTypeface(amatic);
            ((Button) mButtonStats).setTypeface(amatic);
        }

        // Marks the shared game definition as using the TV layout before the definition is loaded.
        GameDefinition.getInstance().tvLayout = true;

        // Try to hide banner
        try {
            // Reads the boolean "adverts" manifest meta-data; a missing meta-data bundle or key
            // throws, and the empty catch just skips the call.
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (!((Boolean) ai.metaData.get("adverts"))) {
                hideBanner();
            }

        } catch (Exception e ) {
        }

        // Activity-private preferences hold both the unlock flag and the per-lesson scores.
        mPreferences = getPreferences(MODE_PRIVATE);

        if (mPreferences.getBoolean(GAME_UNLOCKED, false)) {
            hideBanner();
        }

        // The definition loads off the UI thread; the list adapter, the regime and the billing
        // setup are only created when this task finishes.
        new LoadGameDefinitionTVTask().execute();
    }

    private void hideBanner() {
        // TODO is there something to hide on TV?
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new player is created on each resume because onStop releases the previous one; the
        // speaker buttons rely on it being non-null between these two callbacks.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // if array adapter exists, refresh it, because its items are based on static GameDefinition
        // this is a trick how to get locking status
        ListAdapter ad = mListView.getAdapter();
        // Rows read lock and score straight from the static GameDefinition, so refreshing redraws
        // scores saved or unlocks made while another activity was in front.
        if ((ad != null) && (ad instanceof LessonsListAdapter)) {
            ((LessonsListAdapter) ad).notifyDataSetChanged();
        }

        if (GameDefinition.getInstance().statisticsEnabled) {

            // The database decides button visibility: fixing needs failed answers, stats needs at
            // least one test result; the adapter is closed straight after both queries.
            StatisticsDbAdapter db = new StatisticsDbAdapter(this);

            mButtonFixing.setVisibility(db.haveFailedAnswers() ? View.VISIBLE : View.INVISIBLE);
            mButtonStats.setVisibility(db.haveSomeTestResults() ? View.VISIBLE : View.INVISIBLE);

            db.close();

            // When neither button is shown, the whole bottom panel is collapsed rather than left
            // as an empty strip.
            if ((mButtonFixing.getVisibility() == View.INVISIBLE) && (mButtonStats.getVisibility() == View.INVISIBLE)) {
                View bp = findViewById(R.id.bottompanel);
                if (bp != null) {
                    bp.setVisibility(View.GONE);
                }
            }
        }
        else {
           mButtonFixing.setVisibility(View.GONE);
           mButtonStats.setVisibility(View.GONE);
           View bp = findViewById(R.id.bottompanel);
           if (bp != null) {
               bp.setVisibility(View.GONE);
           }
        }

        mListView.setVisibility(View.VISIBLE);
        mListView.requestFocus();
    }

    private final class LessonClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A locked lesson opens an unlock path instead of the lesson: the license dialog under
            // PMQ licensing, otherwise the Google purchase dialog if billing was set up; in any
            // other case the click does nothing.
            if (GameDefinition.getInstance().getLesson(position).locked) {
                // need to unlock...
                if ((mPmqHelper != null) && (mGameRegime == GameRegime.PMQ_LICENSING)) {
                    mPmqHelper.showLicenseDialog();
                }
                else if (mIabHelper != null){
                    showGoogleUnlockDialog();
                }
                // if mIABHelper is null, nothing to do
            }
            else {
                // The list position is passed as the lesson index, so list order must match
                // GameDefinition's lesson order.
                Intent i = new Intent(TvMenuActivity.this, GameSelectionActivity.class);
                i.putExtra(LESSON_IDX, position);

                startActivity(i);
            }
        }
    }


    /**
     * Adapter backed directly by the GameDefinition singleton with no copy of its own, so
     * notifyDataSetChanged is enough to show changed lock or score fields.
     */
    private final class LessonsListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        private final Bitmap mScore0Icon;
        private final Bitmap mScore1Icon;
        private final Bitmap mScore2Icon;
        private final Bitmap mScore3Icon;
        private final Bitmap mLockedIcon;

        private final Resources mResources;
        private final AssetManager mAM;

        public LessonsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            // Status icons are decoded once per adapter and shared by every row.
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);

            mResources = context.getResources();
            mAM = context.getAssets();

            // Stores the font in the activity field that getView reads for each new row.
            mFont = TvMenuActivity.getFont(context, FONT_LONDRINA);
        }

        class ViewHolder {
            TextView name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }

        public int getCount() {
            return GameDefinition.getInstance().getLessonCount();
        }

        public Object getItem(int position) {
            // TODO should I return Lesson or image Bitmap?
            return GameDefinition.getInstance().getLesson(position);
        }

        public long getItemId(int position) {
            return GameDefinition.getInstance().getLesson(position).id;
        }

        private final OnClickListener mOnSpeakerClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speaker sits inside the row view, so its parent gives the row's list
                // position and thus which lesson's sound to play.
                int position = mListView.getPositionForView((View) v.getParent());
                try {
                    // Reset returns the shared player to idle so it can accept a new data source
                    // even while a previous sound is playing.
                    mMediaPlayer.reset();
                    AssetFileDescriptor snd_fd = getAssets().openFd(GameDefinition.getInstance().getLesson(position).sound);
                    mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    // The descriptor is closed after start; if the sound asset is missing or
                    // playback setup fails, the IOException is swallowed and nothing plays.
                    snd_fd.close();
                } catch (IOException e) {
                }
            }
        };

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // View-holder pattern: lookups, font and speaker listener are set only when a row is
            // first inflated; recycled rows reuse the holder from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_game, null);
                holder = new ViewHolder();

                holder.name = convertView.findViewById(R.id.lesson_name);

                if (mFont != null) {
                    holder.name.setTypeface(mFont);
                }

                holder.image = convertView.findViewById(R.id.lesson_image);
                holder.speaker = convertView.findViewById(R.id.lesson_speak);
                holder.status = convertView.findViewById(R.id.lesson_status);
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Lesson lesson = GameDefinition.getInstance().getLesson(position);

            // Locked wins over score; otherwise scores 0, 1 and 2 pick their own icon and any
            // other value, e.g. 3 or 5, shows the three-star icon.
            holder.status.setImageBitmap(
                    lesson.locked ? mLockedIcon :
                            (lesson.score == 0 ? mScore0Icon :
                                    (lesson.score == 1 ? mScore1Icon :
                                        (lesson.score == 2 ? mScore2Icon : mScore3Icon))));

            // Identify mode shows the lesson name, otherwise its description, both upper-cased in
            // the device locale.
            holder.name.setText(mIdentifyMode ? lesson.name.toUpperCase(Locale.getDefault()) :
                                            lesson.description.toUpperCase(Locale.getDefault()));

            // The picture is decoded from assets on each bind; try-with-resources closes the
            // stream, and a missing or unreadable asset shows the placeholder image.
            try (InputStream in = mAM.open(lesson.picture)) {
                holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
            } catch (IOException e) {
                holder.image.setImageResource(R.drawable.missing_square);
            }

            return convertView;
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
            } else {
                Log.i(TAG, "Purchase completed");
                Log.i(TAG, "Item purchased is: " + purchase.getSku());
                // Unlocks only for the configured unlock product and only if not already unlocked,
                // so a repeated purchase callback does not toast or write again.
                if (!mGameUnlocked) {
                    if (purchase.getSku().equals(mProductGameUnlock)) {
                        unlockTheGame();
                    }
                }
            }
        }
    };

    public void showGoogleUnlockDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.buy_lessons_title);
        alertDialog.setMessage(getString(R.string.buy_lessons));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gotoGooglePlay();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }

    public void gotoGooglePlay() {
        try {
            // Request code 0 and an empty developer payload; the result returns through
            // onActivityResult, which hands it to the helper. A RuntimeException, e.g. when
            // billing is unavailable, leads to the can't-unlock dialog instead.
            mIabHelper.launchPurchaseFlow(TvMenuActivity.this, mProductGameUnlock, 0, mPurchaseFinishedListener, "");
        }
        catch (RuntimeException re) {
            Log.i(TAG, "Can't purchase on this device: " + re.getMessage());
            showCantUnlockDialog();
        }
    }

    public void showCantUnlockDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(getString(R.string.cant_buy));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }

    public void showForbiddenDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(getString(R.string.forbidden));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener) null);
        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the forbidden dialog by any means ends this activity.
                TvMenuActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onStop() {
        if (mMediaPlayer != null) {
            // Released here and recreated in onResume, balancing the player's native resources
            // with visibility.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Hidden while stopped; onResume makes it visible again and gives it focus.
        mListView.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        // Both helpers are dropped so no callback from them reaches this activity's state
        // afterwards.
        mIabHelper = null;
        mPmqHelper = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // Called when the query inventory finishes
    QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                Log.d(TAG, "Error querying inventory: " + result);
            } else {
                // Restores an earlier purchase: if the inventory already holds the unlock product,
                // the game is unlocked without a new purchase.
                if (!mGameUnlocked && inventory.hasPurchase(mProductGameUnlock)) {
                    unlockTheGame();
                }
            }
        }
    };

    private void unlockTheGame() {
        Log.i(TAG, "Unlocking the game...");
        Toast.makeText(TvMenuActivity.this, getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();

        // commit writes synchronously, so the flag is stored before the lessons are changed in
        // memory.
        mPreferences.edit().putBoolean(GAME_UNLOCKED, true).commit();
        mGameUnlocked = true;

        // Clears the lock on every lesson of the shared definition, so other screens reading it
        // see them unlocked too.
        for (Lesson l : GameDefinition.getInstance().getLessons()) {
            l.locked = false;
        }

        hideBanner();

        // update list
        ListAdapter ad = mListView.getAdapter();
        if ((ad != null) && (ad instanceof LessonsListAdapter)) {
            ((LessonsListAdapter) ad).notifyDataSetChanged();
        }
    }

    /**
     * Static so game screens can report results; the index is a list position, but the preference
     * key uses the lesson's id.
     */
    public static void saveScoreIfBetterThanCurrent(final int lesson_idx, final int score) {
        Lesson lesson = GameDefinition.getInstance().getLesson(lesson_idx);

        // Only an improvement is kept: with a stored score of 2, a new 1 changes nothing, while a
        // new 3 updates both memory and preferences.
        if (score > lesson.score) {
            lesson.score = score;

            mPreferences.edit().putInt(SCORE_PREFIX + String.valueOf(lesson.id), score).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys always report handled so they only change the music stream with the system
        // volume UI shown; every other key goes to the default handling.
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }


    /**
     * Each call builds a new Typeface from the named asset file.
     */
    protected static Typeface getFont(Context c, String font) {
        return Typeface.createFromAsset(c.getAssets(), font);
    }

    /**
     * The task that loads the game definition; GameDefinition.loadFromXml reports to it from 0 to
     * 100 percent.
     */
    public interface LoadGameDefinitionBaseTask {
        void moveProgress(double percent);
    }

    class LoadGameDefinitionTVTask extends AsyncTask<Void, Double, Void>
        implements LoadGameDefinitionBaseTask {
        @Override
        protected void onPreExecute() {
            // The list stays hidden until the definition is loaded and the adapter is set.
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... ignoreme) {

            try {
                Log.i(TAG, "Loading game XML");

                // Parsing runs on the worker thread and reports progress through this task's
                // moveProgress; any failure is only logged, leaving whatever the definition holds.
                GameDefinition.getInstance().loadFromXml(getResources().openRawResource(R.raw.game_definition), this);

                Log.i(TAG, "Game XML loaded OK");
            } catch (Exception e) {
                Log.e(TAG, "Cannot load game XML definition!", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void ignoreme) {
            // Key handed to IabHelper unless GameSpecificSetup supplies one.
            String IAB_PUBLIC_KEY = "dummy-key";

            // DEMO is the regime used if no setup class can be loaded.
            mGameRegime = GameRegime.DEMO;
            // initialize remote API
            mPmqHelper = new PmqRemoteApiHelper(TvMenuActivity.this,
                    String.valueOf(GameDefinition.getInstance().getGameId()),
                    R.drawable.ic_launcher,
                    new PmqRemoteApiListener()
                    {
                        @Override
                        public void onLicenseValidationSuccess()
                        {
                            unlockTheGame();
                        }
                    });

            // ok, now we have correct Game ID
            // 1) try to load Public Key & Game Unlock product name
            try {
                // The setup class is looked up under the application's own package name; any
                // failure, such as a missing class, wrong type or instantiation error, leaves the
                // defaults set above.
                Class<?> gameSetupClass = Class.forName(getPackageName() + ".GameSpecificSetup");

                GameSpecificSetupBase gameSetup = (GameSpecificSetupBase) gameSetupClass.newInstance();

                IAB_PUBLIC_KEY = gameSetup.getBase64EncodedPublicKey();

                Log.i(TAG, "Got public key from " + gameSetupClass.getCanonicalName());

                mProductGameUnlock = gameSetup.getGameUnlockProductName();

                Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);

                mGameRegime = gameSetup.getGameRegime();
            }
            catch (Exception e) {
                Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: " + e.getMessage() + ". Using default values.");
            }

            // The forbidden dialog is non-blocking, so the rest of this setup still runs until the
            // user dismisses it and the activity finishes.
            if (mGameRegime == GameRegime.FORBIDDEN) {
                Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
                showForbiddenDialog();
            }

            if (mGameRegime == GameRegime.PMQ_LICENSING) {
                // The promo message is checked only when the update check returns false.
                if (!mPmqHelper.checkForUpdates()) {
                    mPmqHelper.checkForPromoMessage();
                }
            }

            mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();

            // FULL regime unlocks everything regardless of purchases; otherwise a previously
            // stored unlock flag does.
            mGameUnlocked = (mGameRegime == GameRegime.FULL) || mPreferences.getBoolean(GAME_UNLOCKED, false);

            Log.i(TAG, "Game is " + (mGameUnlocked ? "UNLOCKED" : "LOCKED"));

            for (Lesson lesson : GameDefinition.getInstance().getLessons()) {
                // Restores each lesson's best score by id, with 0 when none is saved; locks from
                // the definition are cleared only when the game is unlocked.
                lesson.score = mPreferences.getInt(SCORE_PREFIX + String.valueOf(lesson.id), 0);
                if (mGameUnlocked) {
                    lesson.locked = false;
                }
            }


            // Swaps the splash view for the menu content now that the lessons are ready.
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((ViewSwitcher)findViewById(R.id.splash_switcher)).showNext();
            Log.d(TAG, "R.id.splash_switcher showNext()");

            // The adapter is created only now, so getCount sees the loaded lessons.
            mListView.setAdapter(new LessonsListAdapter(TvMenuActivity.this));

            mListView.setVisibility(View.VISIBLE);

            // Only a locked game starts an unlock path: DEMO sets up billing and then queries
            // inventory to restore past purchases, PMQ licensing shows its license dialog at once.
            if (!mGameUnlocked) {
                if (mGameRegime == GameRegime.DEMO) {
                    mIabHelper = new IabHelper(TvMenuActivity.this, IAB_PUBLIC_KEY);

                    mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                    {
                        public void onIabSetupFinished(IabResult result)
                        {
                            if (!result.isSuccess()) {
                                Log.d(TAG, "Problem setting up IAB: " + result);
                            }

                            // Query inventory here
                            mIabHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    });
                }
                else if (mGameRegime == GameRegime.PMQ_LICENSING) {
                    mPmqHelper.showLicenseDialog();
                }
            }

            // Hides the statistics controls again, since onResume may have run before the
            // definition set statisticsEnabled.
            if (!GameDefinition.getInstance().statisticsEnabled) {
                mButtonFixing.setVisibility(View.GONE);
                mButtonStats.setVisibility(View.GONE);
                View bp = findViewById(R.id.bottompanel);
                if (bp != null) {
                    bp.setVisibility(View.GONE);
                }
            }
        }

        public void moveProgress(final double value)
        {
            // Called from the loader on the worker thread; publishProgress moves the value to
            // onProgressUpdate on the UI thread.
            publishProgress(value);
        }

        protected void onProgressUpdate(Double... values)
        {
            ImageView iv = findViewById(R.id.loading_progress);
            // The cast applies before the multiplication, so 42.7 percent becomes 42 and then
            // level 4200.
            iv.setImageLevel((int)values[0].doubleValue() * 100);
        }
    }

    private final class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The stats button opens the statistics list and any other view, here the fixing
            // button, opens the game; both are started with fixing_mode set.
            Intent i = new Intent(TvMenuActivity.this, v == mButtonStats ? StatListActivity.class : GameActivity.class);
            i.putExtra("fixing_mode", true);
            startActivity(i);
        }
    }

    /********************************************************
     * The onBackPressed() callback method.
     ********************************************************/
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "leanback TV onBackPressed");
        // Back launches the home screen instead of finishing, so this menu stays in the task and
        // is resumed later rather than recreated.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    }
}
