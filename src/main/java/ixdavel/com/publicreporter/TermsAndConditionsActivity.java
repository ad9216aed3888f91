/*
 * Shows the static terms and conditions layout with its action bar hidden. Only the back icon is
 * wired up, and tapping it finishes the activity.
 */
package ixdavel.com.publicreporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TermsAndConditionsActivity extends AppCompatActivity {

    private ImageView iv_image_1;
    private String image_url = "";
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions_activity);
        // The back icon is looked up after setContentView, because before that the layout is not
        // inflated and findViewById would find nothing.
        iv_nav_drawer_back = findViewById(R.id.iv_nav_drawer_back);
        iv_nav_drawer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsActivity.this.finish();
            }
        });
        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);
        // Hiding the action bar after setting the content is fine, since it is hidden before the
        // screen is first drawn.
        getSupportActionBar().hide();

    }
}
