/*
 * Shows the screen that closes a workout day: it records the finished day for the pack named in
 * the launching intent, shows totals and a seven-day tick row, and celebrates with confetti,
 * applause and a randomly chosen day-end sound clip. All progress lives in the app's private
 * SharedPreferences. onCreate first appends to the finishedData JSON array and then re-reads it to
 * find the highest day and week for the pack. The two media players are kept apart so onStop can
 * stop only the delayed day-end clip, while onDestroy releases both along with the text-to-speech
 * engine. The share button captures the finish layout through captureView, writes it to a cache
 * file and hands it to other apps through a FileProvider URI.
 */
package com.ixnonor.crafts.exercise_activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import coffee.recipes.brew.hot.iced.R;

import com.ixnonor.crafts.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseFinishActivity extends AppCompatActivity {

    TextToSpeech textToSpeech ;
    KonfettiView konfettiView;

    SharedPreferences prefs;
    RelativeLayout finishLayout;
    CardView doneCardView, shareCardView;

    /**
     * Parallel to locales: the index of the device language in this array picks the text-to-speech
     * locale at the same index there, so both arrays must keep the same length and order.
     */
    public static String[] languageCodes =
            {"fr", "de", "es", "it", "pt", "id", "tr", "th", "ru", "ja"};

    /**
     * Picked by index from languageCodes: for example "de" is index 1 and gives Locale.GERMAN,
     * while "es" at index 2 gives Locale.US. Languages not in languageCodes fall back to Locale.UK
     * in onInit.
     */
    Locale[] locales = {Locale.FRENCH, Locale.GERMAN, Locale.US,
    Locale.ITALIAN, Locale.US, Locale.US, Locale.US, Locale.US, Locale.UK, Locale.JAPANESE};
    /**
     * Renders a view into a new ARGB_8888 bitmap of its current size. The view's background
     * drawable is drawn first, or plain white when there is none, so the image has an opaque
     * backdrop. The view must already be laid out, because Bitmap.createBitmap rejects a width or
     * height of zero.
     */
    public static Bitmap captureView(View view) {

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Drawable bgDrawable = view.getBackground();

        if (bgDrawable != null) {

            bgDrawable.draw(canvas);

        } else {

            canvas.drawColor(Color.WHITE);
        }

        // view.draw paints the view and its visible children over that backdrop; children set to
        // INVISIBLE are left out, and shareImage relies on this.
        view.draw(canvas);

        return bitmap;
    }
    /**
     * mediaPlayer holds the randomly chosen day-end clip, which starts after a delay and is
     * stopped in onStop; applausePlayer starts at once and is released only in onDestroy.
     */
    MediaPlayer mediaPlayer = null;
    MediaPlayer applausePlayer = null;
    /**
     * Replaced in onCreate by the "pack_name" extra, which is null when the intent lacks it.
     */
    String packName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The status bar colour and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (dark status icons) need
            // API 23, hence the version guard. Any failure here is only logged, and the screen
            // still loads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(ContextCompat.getColor(this ,R.color.exercise_status));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        setContentView(R.layout.activity_exercise_finish);

        // A private preferences file named after the package. The keys used below are
        // finishedData, dateClicked, metValueSum and totalWorkoutTime.
        prefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);

        packName = getIntent().getStringExtra("pack_name");
        TextView packNameTV = findViewById(R.id.textViewPack);

        // Without the extra, the label keeps the layout's own text.
        if(packName != null) {
            packNameTV.setText(packName);
        }

        try {
            // finishedData is a JSON array of {finishCatName, finishDay} objects; an empty string
            // means nothing has been recorded yet.
            String finishData = prefs.getString("finishedData", "");

            JSONObject jObjectFinish = new JSONObject();

            JSONArray jsonArray;

            if (!finishData.equals("")) {
                jsonArray = new JSONArray(finishData);
            } else {
                jsonArray = new JSONArray();
            }
            // Drop this pack's first entry if it is older than the clicked day, then record the new one
            for (int i = 0; i < jsonArray.length(); i++) {
                // Matching uses contains, so a stored name that merely includes packName also
                // counts, and the break means only the first match is ever examined. Example: a
                // stored finishDay of 3 with dateClicked 4 is removed; a stored 4 with dateClicked
                // 4 is kept, and a second entry for day 4 is then appended.
                if (jsonArray.getJSONObject(i).has("finishCatName") && jsonArray.getJSONObject(i).getString("finishCatName").contains(packName)) {
                    // When dateClicked is absent this compares against 555, while the new entry
                    // below records 0 for the same missing key.
                    if (jsonArray.getJSONObject(i).getInt("finishDay") <
                            prefs.getInt("dateClicked", 555)) {
                        jsonArray.remove(i);
                    }
                    break;
                }
            }

            jObjectFinish.put("finishCatName",packName);
            jObjectFinish.put("finishDay", prefs.getInt("dateClicked", 0));

            // Putting at index length appends the new entry at the end of the array.
            jsonArray.put(jsonArray.length(), jObjectFinish);

            SharedPreferences.Editor editor = prefs.edit();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the read of finishedData further down already sees this entry.
            editor.putString("finishedData", jsonArray.toString()).apply();

        }catch (Exception e){
            // Any JSON or parse error skips recording this finish; the rest of the screen still
            // builds.
            Log.d("finishedData", "error: " + e.getMessage());
            e.printStackTrace();
        }
        Log.d("dataMetVa", "total met value: " + prefs.getFloat("metValueSum", 0) + " , total workout time: " + prefs.getLong("totalWorkoutTime", 0));
        TextView caloriesBurned = findViewById(R.id.caloriesBurned);

        TextView minTotalTextView = findViewById(R.id.minTotal);
        TextView totalWorkoutTime = findViewById(R.id.totalWorkoutTime);

        finishLayout  =  findViewById(R.id.finishLayout);
        doneCardView =  findViewById(R.id.doneCardView);
        shareCardView =  findViewById(R.id.shareCardView);

        LinearLayout calorieBurnLinearLayout = findViewById(R.id.totalCalorieLayout);
        LinearLayout totalTimeLinearLayout = findViewById(R.id.totalTimeLayout);

        // Calorie and time rows are shown only for English. For other languages they are hidden,
        // though their texts are still filled in below.
        if(!Locale.getDefault().getLanguage().equals("en")) {
            calorieBurnLinearLayout.setVisibility(View.GONE);
            totalTimeLinearLayout.setVisibility(View.GONE);
        }

        doneCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to MainActivity with fromNotification set. CLEAR_TOP with SINGLE_TOP
                // reuses a MainActivity already in the task and finishes every activity above it,
                // this one included.
                Intent intent = new Intent(ExerciseFinishActivity.this, MainActivity.class);
                intent.putExtra("fromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        shareCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23, or once storage write permission is granted, the image is shared
                // at once. Otherwise this tap only asks for the permission, with request code 12,
                // and shares nothing.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(ExerciseFinishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ExerciseFinishActivity.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            12);
                }else{
                    shareImage();
                }
            }
        });

        try {

            // totalWorkoutTime is treated as seconds: 150 shows "2" with a Min label, because
            // integer division drops the remaining 30 s, while 45 shows "45" with a Sec label.
            if (prefs.getLong("totalWorkoutTime", 0) >= 60){
                long total = prefs.getLong("totalWorkoutTime", 0);

                long minutes = total / 60;
                totalWorkoutTime.setText(minutes + "");
                minTotalTextView.setText("Min " + getResources().getString(R.string.total));
            }else {
                totalWorkoutTime.setText(prefs.getLong("totalWorkoutTime", 0) + "");
                minTotalTextView.setText("Sec " + getResources().getString(R.string.total));
            }


            // metValueSum is rounded to the nearest whole number, so 12.6 shows 13.
            caloriesBurned.setText(Math.round(prefs.getFloat("metValueSum", 0)) + "");

        } catch (Resources.NotFoundException e) {

            e.printStackTrace();

        }

        konfettiView = findViewById(R.id.viewKonfetti);

        // The engine starts asynchronously. onInit runs later, by which time the textToSpeech
        // field has been assigned, so the listener can use it.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                // The language is set before status is checked, so it is attempted even when
                // initialization failed. Example: a device in Japanese matches index 9 and gets
                // Locale.JAPANESE; English is not listed and gets Locale.UK.
                if (Arrays.asList(languageCodes).contains(Locale.getDefault().getLanguage())) {
                    textToSpeech.setLanguage(locales[Arrays.asList(languageCodes).indexOf(Locale.getDefault().getLanguage())]);
                }else{
                    textToSpeech.setLanguage(Locale.UK);
                }
                Log.d("", "status id : " + status + " success id : " + TextToSpeech.SUCCESS);
                if (status == TextToSpeech.SUCCESS) {

                    // All three callbacks are empty, so utterance progress has no effect on this
                    // screen.
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                        }

                        @Override
                        public void onError(String utteranceId) {
                        }
                    });
                }

            }
        });

        try {
            TextView dayOne = findViewById(R.id.dayOneText);
            TextView dayTwo = findViewById(R.id.dayTwoText);
            TextView dayThree = findViewById(R.id.dayThreeText);
            TextView dayFour = findViewById(R.id.dayFourText);
            TextView dayFive = findViewById(R.id.dayFiveText);
            TextView daySix = findViewById(R.id.daySixText);
            TextView daySeven = findViewById(R.id.daySevenText);
            ImageView tickOne = findViewById(R.id.dayOneTick);
            ImageView tickTwo = findViewById(R.id.dayTwoTick);
            ImageView tickThree = findViewById(R.id.dayThreeTick);
            ImageView tickFour = findViewById(R.id.dayFourTick);
            ImageView tickFive = findViewById(R.id.dayFiveTick);
            ImageView tickSix = findViewById(R.id.daySixTick);
            ImageView tickSeven = findViewById(R.id.daySevenTick);

            // Re-reads finishedData, including the entry just added above, to find how far this
            // pack has got.
            if (!prefs.getString("finishedData", "").equals("")) {
                JSONArray jsonArray = new JSONArray(prefs.getString("finishedData", ""));
                // numberDays ends as the largest finishDay stored under exactly this pack name,
                // but never below 1, because the test finishDay + 1 > numberDays means finishDay
                // >= numberDays. Example: entries with days 3 and 9 give 9. Unlike the loop above,
                // this one matches with equals. An entry without finishCatName throws here and is
                // caught below, leaving the day labels unchanged.
                int numberDays = 1;

                for (int i = 0; i < jsonArray.length(); i++) {
                    if(jsonArray.getJSONObject(i).getString("finishCatName").equals(packName)
                            && jsonArray.getJSONObject(i).getInt("finishDay") + 1 > numberDays) {
                        numberDays = jsonArray.getJSONObject(i).getInt("finishDay");
                    }
                }

                // Replace the day labels of the current week with ticks up to the finished day
                switch (numberDays % 7) {

                    // The remainder is the number of finished days in the current week: day 9
                    // gives 2, so days one and two become ticks, while days 7, 14 and so on give
                    // 0, which ticks all seven.
                    case 0:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        dayTwo.setVisibility(View.GONE);
                        tickTwo.setVisibility(View.VISIBLE);
                        dayThree.setVisibility(View.GONE);
                        tickThree.setVisibility(View.VISIBLE);
                        dayFour.setVisibility(View.GONE);
                        tickFour.setVisibility(View.VISIBLE);
                        dayFive.setVisibility(View.GONE);
                        tickFive.setVisibility(View.VISIBLE);
                        daySix.setVisibility(View.GONE);
                        tickSix.setVisibility(View.VISIBLE);
                        daySeven.setVisibility(View.GONE);
                        tickSeven.setVisibility(View.VISIBLE);

                        break;
                    case 1:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        dayTwo.setVisibility(View.GONE);
                        tickTwo.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        dayTwo.setVisibility(View.GONE);
                        tickTwo.setVisibility(View.VISIBLE);
                        dayThree.setVisibility(View.GONE);
                        tickThree.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        dayTwo.setVisibility(View.GONE);
                        tickTwo.setVisibility(View.VISIBLE);
                        dayThree.setVisibility(View.GONE);
                        tickThree.setVisibility(View.VISIBLE);
                        dayFour.setVisibility(View.GONE);
                        tickFour.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        dayTwo.setVisibility(View.GONE);
                        tickTwo.setVisibility(View.VISIBLE);
                        dayThree.setVisibility(View.GONE);
                        tickThree.setVisibility(View.VISIBLE);
                        dayFour.setVisibility(View.GONE);
                        tickFour.setVisibility(View.VISIBLE);
                        dayFive.setVisibility(View.GONE);
                        tickFive.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        dayOne.setVisibility(View.GONE);
                        tickOne.setVisibility(View.VISIBLE);
                        dayTwo.setVisibility(View.GONE);
                        tickTwo.setVisibility(View.VISIBLE);
                        dayThree.setVisibility(View.GONE);
                        tickThree.setVisibility(View.VISIBLE);
                        dayFour.setVisibility(View.GONE);
                        tickFour.setVisibility(View.VISIBLE);
                        dayFive.setVisibility(View.GONE);
                        tickFive.setVisibility(View.VISIBLE);
                        daySix.setVisibility(View.GONE);
                        tickSix.setVisibility(View.VISIBLE);
                        break;
                }

                if(packName != null) {
                    // Weeks count from 1: days 1 to 7 give week 1 and day 9 gives (9 - 1) / 7 + 1
                    // = 2. This agrees with the remainder above, where day 7 shows a full week 1.
                    int week = (numberDays - 1) / 7;

                    packNameTV.setText(packName + " week " + (week + 1));
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        // Confetti is emitted just above the top edge, across the screen width plus 50 px on each
        // side, in directions between 200 and 359 degrees. Particles fade out and live 3 s, and
        // the stream runs for 3 s.
        konfettiView.build()
                .addColors(getResources().getColor(R.color.pop_up_color_one),
                        getResources().getColor(R.color.pop_up_color_two),
                        getResources().getColor(R.color.pop_up_color_three))
                .setDirection(200.0, 359.0)
                .setSpeed(3f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(3000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, getResources().getDisplayMetrics().widthPixels + 50f, -50f, -50f)
                .streamFor(300, 3000L);

        // Applause starts immediately, alongside the confetti.
        applausePlayer = MediaPlayer.create(this, R.raw.applause);
        applausePlayer.start();

        Random random = new Random();
        // nextInt(3) yields 0, 1 or 2. Default shares the branch of case 0, so the compiler sees
        // id as always assigned.
        int r = random.nextInt(3);
        int id;
        switch (r){
            default:
            case 0:
                id = R.raw.day_end1;
                break;
            case 1:
                id = R.raw.day_end2;
                break;
            case 2:
                id = R.raw.day_end3;
                break;
        }
        // The applause player has its own field, so onStop only reaches the day-end clip.
        mediaPlayer = MediaPlayer.create(this, id);

            // Waits 6.3 s before starting the day-end clip, unless the screen has been stopped.
            new Handler().postDelayed(new Runnable() {
                // The Handler was created on the main thread in onCreate, so this check runs there
                // and sees the state set by onStop. Without it the clip could start on a screen
                // the user has already left.
                public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                        mediaPlayer.start();
                }
            }, 6300);

    }

    @Override
    protected void onDestroy() {
        // Everything is freed inside one try, so a failure is only logged and super.onDestroy
        // still runs. mediaPlayer is stopped before it is released; the applause player is
        // released directly.
        try {
            textToSpeech.shutdown();
            if (applausePlayer != null)
                applausePlayer.release();

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        try {
            // This pairs with the lifecycle check in the delayed start: leaving within 6.3 s keeps
            // the clip silent, and leaving later cuts it off.
            if (mediaPlayer != null)
                mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Hides both buttons so they are left out of the captured image, writes the finish layout as a
     * JPEG to the external cache and offers it through a chooser. The buttons are shown again at
     * the end whether or not sharing succeeded.
     */
    public void shareImage() {

        try{
            doneCardView.setVisibility(View.INVISIBLE);
            shareCardView.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Capture the finish layout and save it to the external cache
            Bitmap bitmap = captureView(finishLayout);

            // The path is always my_images/Image_123.jpg in the external cache, so each share
            // overwrites the previous image.
            File file = new File(this.getExternalCacheDir(),"my_images/");
            file.mkdirs();
            File imagePath = new File(file,  "Image_123"+ ".jpg");
            FileOutputStream stream = new FileOutputStream(imagePath);
            try {

                if (bitmap != null) {
                    // Quality 100 is the highest JPEG setting. JPEG keeps no alpha channel, which
                    // is why captureView fills an opaque backdrop first.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                }

                stream.flush();
                // setReadable(true, false) makes the file readable by everyone, not only its
                // owner.
                imagePath.setReadable(true, false);
                Log.d("shareimage", "bitmap set");
            } catch (Exception e) {
                Log.d("shareimage", "bitmap error "+e.getMessage());
                e.printStackTrace();
                // Nothing is shared when the image could not be written.
                throw e;
            } finally {
                // Closing in finally releases the file handle both on success and when the error
                // is rethrown.
                stream.close();
            }

            try {
                // The text joins two string resources, then link_start with the package name
                // appended directly after it.
                String shareBody = getResources().getString(R.string.take_a_look_at) + " " +
                        getResources().getString(R.string.app_name) + " " +
                        getResources().getString(R.string.link_start) +
                        getPackageName();
                // The authority must match a FileProvider declared for this app, and the my_images
                // folder must lie within its configured paths. Otherwise getUriForFile throws, the
                // outer handler catches it, and nothing is shared.
                Uri bmpUri = FileProvider.getUriForFile
                        (ExerciseFinishActivity.this, getPackageName()+".my.package.name.provider", imagePath);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // Lets the chosen app read the content URI for as long as it handles this intent.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            // Reached on every path, because all failures above are caught, so the buttons never
            // stay hidden.
            doneCardView.setVisibility(View.VISIBLE);
            shareCardView.setVisibility(View.VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
