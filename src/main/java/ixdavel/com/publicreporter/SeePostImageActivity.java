/*
 * Shows one image full screen, loaded with Glide from the "image_url" extra that ReadPostActivity
 * passes. The back icon finishes the screen.
 */
package ixdavel.com.publicreporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class SeePostImageActivity extends AppCompatActivity {


    private String image_url = "";
    private ImageView iv_chat_image;
    private TextView  tv_full_name;
    private TextView  tv_code_text;
    private ImageView iv_nav_drawer_back;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);

        setContentView(R.layout.see_post_image_activity);
        iv_nav_drawer_back = findViewById(R.id.iv_nav_drawer_back);
        iv_nav_drawer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeePostImageActivity.this.finish();
            }
        });
        iv_chat_image = findViewById(R.id.iv_chat_image);

        // The value is expected to be non-null, since equals() is called on it next.
        image_url = getIntent().getStringExtra("image_url");

        // An empty URL skips loading, which leaves the image view blank.
        if(!image_url.equals("")){
            Glide.with(this).load(image_url).fitCenter().into(iv_chat_image);
        }
    }
}
