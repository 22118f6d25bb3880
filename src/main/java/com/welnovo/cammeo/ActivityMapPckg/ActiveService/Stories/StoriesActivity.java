/*
 * Plays a full-screen sequence of image and video stories passed in as a JSON string extra,
 * starting at an index extra. A row of thin bars, one per story, marks the current one in white.
 * Every way of moving changes the shared position field and then calls showPosition to render that
 * entry: taps on the side areas, swipes, video completion and a once-a-second polling thread.
 * showPosition draws images through ThumbnailLoader and plays videos in the VideoView. An upward
 * swipe opens the entry's click URL in ActivityWebView when that URL is not empty, and the polling
 * loop ends when the activity pauses or is destroyed.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.ActivityWebView;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class StoriesActivity extends AppCompatActivity {

    private GlobalApplicationClass globalApplicationClass;

    private ImageView imgView;
    private VideoView videoView;
    private LinearLayout progressBarRoot;
    private LinearLayout layoutPrevious;
    private LinearLayout layoutNext;
    /**
     * Read and moved on the UI thread only: by the listeners and by the timer's posted step.
     */
    private int position = 0;
    /**
     * One bar view per story, in array order, so bar i in this list stands for entry i in stories.
     */
    private List<View> mediaIndexes = new ArrayList<>();
    /**
     * Parsed from the "stories" extra; each entry is read for media_type, media_url, media_title
     * and click_action_url.
     */
    private JSONArray stories;
    /**
     * Loop flag for the polling thread; set true once the bars are built and set false in onPause
     * and onDestroy.
     */
    private boolean running = false;
    /**
     * Clock time in milliseconds when an image story was last requested; video stories leave it
     * unchanged, so the polling thread times image display only.
     */
    private long time_last_show = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);

        globalApplicationClass = (GlobalApplicationClass) getApplication();

        imgView = findViewById(R.id.imageView);
        videoView = findViewById(R.id.videoView);
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);

        progressBarRoot = findViewById(R.id.progressBarRoot);
        layoutPrevious = findViewById(R.id.layoutPrevious);
        layoutNext = findViewById(R.id.layoutNext);

        try {

            // A missing or malformed extra throws here and jumps to the catch, so no bars are
            // built and no polling thread starts.
            stories = new JSONArray(getIntent().getStringExtra("stories"));
            // Defaults to 0 when the extra is absent.
            position = getIntent().getIntExtra("position", 0);

            // Construir Progress Bar dos stories
            for (int n=0; n <= stories.length()-1; n++) {
                ImageView imageView = new ImageView(StoriesActivity.this);
                // Width 0 with weight 1 shares the row equally, so with 4 stories each bar gets a
                // quarter of the width less its 8-pixel side margins.
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(0, 8); //DEFINE O TAMANHO DA BARRAX
                linearParams.setMargins(8, 0, 8, 0);
                linearParams.weight = 1;
                imageView.setLayoutParams(linearParams);
                progressBarRoot.addView(imageView);
                mediaIndexes.add(imageView);
            }

            // Set before the thread starts so its first loop check passes.
            running = true;
            // With an empty array no story is shown and no thread is started.
            if (stories.length() != 0) {
                showPosition(position);
                // This thread only polls the clock; the step itself runs on the UI thread, like
                // the listeners that also move position.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (running) {
                            try {
                                // Example: an image requested at t=0 is stepped on at the first
                                // poll after t=10000 ms, so somewhere between 10 and 11 seconds.
                                if (Calendar.getInstance().getTimeInMillis() - time_last_show > 10000) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A video story is left to play; its completion
                                                // listener steps on. Image stories step forward
                                                // after about 10 seconds, polled once a second;
                                                // the last story or any other type resets the
                                                // index to 0.
                                                if (stories.getJSONObject(position).getString("media_type").equals("video")) return;
                                                // The step reads position when it runs on the UI
                                                // thread, not when the poll fired, so a tap in
                                                // between is respected.
                                                if (position < stories.length() - 1 && stories.getJSONObject(position).getString("media_type").equals("image")) position++;
                                                else position = 0;
                                                showPosition(position);
                                            } catch (Exception e) {}
                                        }
                                    });
                                }
                                // The one-second sleep bounds both the stepping delay and how long
                                // the thread keeps running after running becomes false.
                                Thread.sleep(1000);
                            } catch (Exception e) {}
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            Log.e("CammeoAPI", "Stories: " + e.getMessage());
        }

        imgView.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v){
            }
        });

        layoutPrevious.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // The index stops at the first story, so Previous on story 0 shows story 0 again
                // and restarts it.
                if (position > 0) position--;
                showPosition(position);
            }
        });

        layoutNext.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // The index stops at the last story.
                if (position < stories.length() - 1) position++;
                showPosition(position);
            }
        });

        // Swipes mirror the side areas: left moves forward and right moves back, both clamped to
        // the array bounds.
        imgView.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public boolean onSwipeLeft() {
                if (position < stories.length() - 1) position++;
                showPosition(position);
                return true;
            }

            public boolean onSwipeRight() {
                if (position > 0) position--;
                showPosition(position);
                return true;
            }

            public boolean onSwipeTop() {
                try {
                    // Only entries with a non-empty click_action_url open the web view, with type
                    // 1 and the entry's media_title passed as extras.
                    if (!stories.getJSONObject(position).getString("click_action_url").equals(""))
                        startActivity(new Intent(StoriesActivity.this, ActivityWebView.class)
                                .putExtra("type", 1)
                                .putExtra("title", stories.getJSONObject(position).getString("media_title"))
                                .putExtra("url", stories.getJSONObject(position).getString("click_action_url"))
                        );
                } catch (Exception e) {}
                return true;
            }

            @Override
            public boolean onSwipeBottom() {
                // Downward swipes are consumed and do nothing.
                return true;
            }

        });

        videoView.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v){
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On the last video the index stays put, so showPosition sets the same path again
                // and replays it.
                if (position < stories.length() - 1) position++;
                showPosition(position);
            }
        });

        // Same gestures as on the image view, so navigation works whichever view is visible.
        videoView.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public boolean onSwipeLeft() {
                if (position < stories.length() - 1) position++;
                showPosition(position);
                return true;
            }

            public boolean onSwipeRight() {
                if (position > 0) position--;
                showPosition(position);
                return true;
            }

            public boolean onSwipeTop() {
                try {
                    if (!stories.getJSONObject(position).getString("click_action_url").equals(""))
                        startActivity(new Intent(StoriesActivity.this, ActivityWebView.class)
                                .putExtra("type", 1)
                                .putExtra("title", stories.getJSONObject(position).getString("media_title"))
                                .putExtra("url", stories.getJSONObject(position).getString("click_action_url"))
                        );
                } catch (Exception e) {}
                return true;
            }

            @Override
            public boolean onSwipeBottom() {
                return true;
            }
        });

    }

    /**
     * Shows one entry by its media_type; an entry that is neither image nor video only updates the
     * bars.
     */
    private void showPosition(int position) {
        try {

            if (stories.getJSONObject(position).getString("media_type").equals("image")) {
                // Stamped when the download is requested, not when the bitmap arrives, so a slow
                // load shortens the 10-second display.
                time_last_show = Calendar.getInstance().getTimeInMillis();
                videoView.setVisibility(View.GONE);
                // Each call makes a new loader, which takes the bitmap from the cache directory
                // when present and from the network otherwise.
                new ThumbnailLoader(StoriesActivity.this, stories.getJSONObject(position).getString("media_url")).setOnLoadingFinished(new ThumbnailLoader.OnLoadingFinished() {
                    @Override
                    public void onLoadingFinished(Bitmap imgLoad) {
                        // A failed download gives null, so the previous image stays on
                        // screen.
                        if (imgLoad != null) {
                            imgView.setImageBitmap(imgLoad);
                            imgView.setVisibility(View.VISIBLE);
                            // Se o video estava a tocar, parar
                            if (videoView.isPlaying())
                                videoView.stopPlayback();
                        }
                    }
                });
            } else if (stories.getJSONObject(position).get("media_type").equals("video")) {
                // A video hides the image at once, whereas an image replaces the video only after
                // its bitmap has loaded.
                imgView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // When this playback ends, the completion listener set in onCreate steps to the
                // next story.
                videoView.setVideoPath(stories.getJSONObject(position).getString("media_url"));
                videoView.start();
            }

            // Progress Bar do Story pointer on/off
            for (int i=0; i <= mediaIndexes.size()-1; i++) {
                // The loop compares against the field this.position, not the parameter; every
                // caller passes the field, so the two agree.
                if (i != this.position) mediaIndexes.get(i).setBackgroundColor(getResources().getColor(R.color.text_color_black));
                else mediaIndexes.get(i).setBackgroundColor(getResources().getColor(R.color.text_color_white));
            }

        } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        // Ends the polling loop within about one sleep interval.
        running = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also cleared here; the flag only ever goes from true to false after onCreate.
        running = false;
        super.onDestroy();
    }
}
