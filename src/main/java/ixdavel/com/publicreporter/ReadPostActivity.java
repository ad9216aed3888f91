/*
 * Displays one post using values passed as extras in the launching intent: title, description,
 * video link, town, date, genuinity and an optional image. It also requests an interstitial ad and
 * shows it as soon as loading finishes. Tapping the image opens SeePostImageActivity with the same
 * URL. The comments button opens CommentsActivity with the post id. The back icon finishes the
 * screen.
 */
package ixdavel.com.publicreporter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ReadPostActivity extends AppCompatActivity {

    private ImageView iv_image_1;
    /**
     * Replaced in onCreate by the "image_url" extra, which may be null; the check before the Glide
     * call covers both null and empty.
     */
    private String image_url = "";
    /**
     * Taken from the intent and forwarded unchanged to CommentsActivity.
     */
    private String post_id = "";

    private TextView tv_genuinity;
    private ImageView iv_nav_drawer_back;
    private TextView tv_post_title;
    private TextView tv_post_description;
    private TextView tv_post_video_link;
    private TextView tv_town;
    private TextView tv_date;

    Button btn_comments;

    private SharedPreferences prefs;

    /**
     * Holds the loaded ad between onAdLoaded and its display; set to null when it has been shown
     * or when loading fails.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_post_activity);
        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);
        getSupportActionBar().hide();

        // Initialization runs asynchronously with an empty completion callback; the ad request
        // below is issued straight away without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous, so the rest of onCreate runs first, and the ad appears over the
        // post whenever the load callback arrives.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,

                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("ContentValues", "onAdLoaded");
                        // The callback is attached before show(), so onAdShowedFullScreenContent
                        // can clear the reference and the same ad object is not kept for reuse.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");

                            }
                        });
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(ReadPostActivity.this);
                        } else {
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("TEST", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });

        iv_nav_drawer_back = findViewById(R.id.iv_nav_drawer_back);
        iv_nav_drawer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadPostActivity.this.finish();
            }
        });
        iv_image_1 = findViewById(R.id.iv_image_1);
        tv_genuinity = findViewById(R.id.tv_genuinity);
        tv_post_title = findViewById(R.id.tv_post_title);
        tv_post_description = findViewById(R.id.tv_post_description);
        tv_post_video_link = findViewById(R.id.tv_post_video_link);
        tv_town = findViewById(R.id.tv_town);
        tv_date=findViewById(R.id.tv_date);
        btn_comments=findViewById(R.id.btn_comments);

        image_url=getIntent().getStringExtra("image_url");
        post_id=getIntent().getStringExtra("post_id");
        // String concatenation turns a missing extra into the literal text "null". For example, no
        // "genuinity" extra displays "Genuinity:\nnull". The leading "" on the title and
        // description lines does the same for them.
        tv_genuinity.setText("Genuinity:\n"+getIntent().getStringExtra("genuinity"));
        tv_post_title.setText(""+getIntent().getStringExtra("post_title"));
        tv_post_description.setText(""+getIntent().getStringExtra("post_description"));
        tv_post_video_link.setText("Link:\n"+getIntent().getStringExtra("video_link"));
        tv_town.setText("Town: "+getIntent().getStringExtra("town"));
        // The raw "date" extra is passed to Constant.convertDateTimeToHumanreadable before it is
        // displayed.
        tv_date.setText("Date: "+Constant.convertDateTimeToHumanreadable(getIntent().getStringExtra("date")));

        iv_image_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadPostActivity.this, SeePostImageActivity.class);
                // Sends the same value received from the intent, so the full-screen view shows the
                // image loaded here.
                intent.putExtra("image_url", image_url);
                startActivity(intent);
            }
        });

        // Same pattern as on the login screen: DOWN is consumed, and an UP over the button calls
        // performClick() before restoring the outline style, which an UP outside it or a cancel
        // restores too.
        btn_comments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Same touch handling as the login buttons, but with the black drawables
                        // and text colour for this button.
                        btn_comments.setBackgroundResource(R.drawable.rounded_button_filled_black);
                        btn_comments.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchInside(v, event))
                            btn_comments.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        btn_comments.setBackgroundResource(R.drawable.rounded_rectangle_black);
                        btn_comments.setTextColor(getResources().getColor(R.color.black));
                        return true;
                }
                return false;
            }
        });

        btn_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadPostActivity.this, CommentsActivity.class);
                intent.putExtra("post_id", post_id);
                startActivity(intent);
            }
        });



        // A null or empty URL sets the view to GONE, so it takes no layout space and cannot be
        // tapped.
        if (image_url!=null&&!image_url.equals("")) {
            // fitCenter scales the image to fit inside the view while keeping its aspect ratio.
            Glide.with(this).load(image_url).fitCenter().into(iv_image_1);
        }else{
            iv_image_1.setVisibility(View.GONE);
        }
    }
}
