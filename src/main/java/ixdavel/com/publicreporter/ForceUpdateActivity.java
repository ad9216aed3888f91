/*
 * Shows an update notice whose title, message and download link come from the title, message and
 * update_url extras of the starting intent. Tapping the link text opens update_url in whatever app
 * handles ACTION_VIEW, and the back image simply finishes the activity.
 */
package ixdavel.com.publicreporter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ForceUpdateActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private String update_url = "";
    private String message = "";
    private String title = "";
    private ImageView iv_nav_drawer_back;
    private TextView tv_app_outdated,tv_app_text,tv_app_update_url;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);
        setContentView(R.layout.force_update_activity);
        iv_nav_drawer_back = findViewById(R.id.iv_nav_drawer_back);
        iv_nav_drawer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        update_url = getIntent().getStringExtra("update_url");
        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        tv_app_outdated = findViewById(R.id.tv_app_outdated);
        tv_app_text = findViewById(R.id.tv_app_text);
        tv_app_update_url = findViewById(R.id.tv_app_update_url);
        tv_app_outdated.setText(title);
        tv_app_text.setText(message);
        // The anchor only styles the text; the click listener below, not the HTML link, is what
        // opens the address.
        tv_app_update_url.setText(Html.fromHtml("<a href='"+update_url+"' >Download updated app from here</a>"));
        tv_app_update_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
                startActivity(intent);
            }
        });
    }
}
