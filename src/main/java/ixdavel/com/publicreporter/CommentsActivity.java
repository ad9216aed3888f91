/*
 * Shows the comments of one post in a plain list and lets a signed-in user add to them. A single
 * task class does both jobs: it always posts post_id, user_id and a comment to the comments
 * endpoint. On success the reply's response_message carries the post's comments as a JSON array,
 * which replaces the list. onCreate starts one task with an empty comment to fill the list. The
 * send button starts another with the typed text, but only once that text is non-empty and a full
 * name is stored.
 */
package ixdavel.com.publicreporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the comments of the post in the "post_id" extra, and lets a logged-in user add one.
 */
public class CommentsActivity extends AppCompatActivity {

    private ImageView iv_nav_drawer_back;
    private ListView lvComments;
    private EditText ed_comment;
    private Button btn_send;
    private ArrayAdapter<String> adapter;
    private ProgressDialog progressdialog;
    private SharedPreferences prefs;
    private String post_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);
        getSupportActionBar().hide();
        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);
        post_id = getIntent().getStringExtra("post_id");

        iv_nav_drawer_back = findViewById(R.id.iv_nav_drawer_back);
        iv_nav_drawer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsActivity.this.finish();
            }
        });

        lvComments = findViewById(R.id.lvComments);
        ed_comment = findViewById(R.id.ed_comment);
        btn_send = findViewById(R.id.btn_send);
        // Rows are plain strings in the one-line text layout; each one holds a name, a colon, a
        // line break and the comment.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvComments.setAdapter(adapter);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: an empty box is refused first, and only non-empty text
                // leads on to the sign-in check.
                if (ed_comment.getText().toString().length() == 0) {
                    Constant.generateSimpleDialog(CommentsActivity.this, "Please write a comment", "");
                } else if (prefs.getString("full_name", "") == null || prefs.getString("full_name", "").equals("")) {
                    Intent intent = new Intent(CommentsActivity.this, StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // The comment is the task's only parameter and is kept in the task's comment
                    // field, so that onPostExecute can tell a send from a plain read.
                    new CommentsAsyncTask().execute(ed_comment.getText().toString());
                }
            }
        });

        // An empty comment only reads the post's comments.
        new CommentsAsyncTask().execute("");
    }

    /**
     * Each run sends one request and, on success, redraws the whole list from the reply; a read
     * and a send differ only in whether the comment is empty.
     */
    public class CommentsAsyncTask extends AsyncTask<String, Void, String> {

        boolean error = false;
        String comment = "";

        @Override
        public void onPreExecute() {
            progressdialog = new ProgressDialog(CommentsActivity.this);
            progressdialog.setMessage("Please wait..");
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // An empty string here means read only; doInBackground still sends it as comment= in
            // the form.
            comment = params[0];
            String query = new Uri.Builder()
                    .appendQueryParameter("post_id", post_id)
                    .appendQueryParameter("user_id", prefs.getString("user_id", ""))
                    .appendQueryParameter("comment", comment)
                    .build().getEncodedQuery();
            try {
                return Constant.postForm(Constant.url_comments, query);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public void onPostExecute(String output) {
            Constant.logDakhav(output);
            if (progressdialog.isShowing()) {
                progressdialog.dismiss();
            }
            if (error) {
                Constant.generateSimpleDialog(CommentsActivity.this, "Error", "Something went wrong");
                return;
            }
            try {
                JSONObject obj = new JSONObject(output);
                // response_message is read before the code check because both branches use it: it
                // is array text on success and an error text otherwise.
                String response_message = obj.getString("response_message");
                if (obj.getString("response_code").equals("0")) {
                    // The array arrives as a string inside the JSON object, so it is parsed a
                    // second time.
                    JSONArray jsonArray = new JSONArray(response_message);
                    // The list is cleared and then refilled, because the reply is the full list;
                    // appending would repeat rows already shown.
                    adapter.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // For example, {"full_name":"Asha","comment":"Saw it myself"} becomes the
                        // row "Asha:\nSaw it myself".
                        adapter.add(jsonObject.getString("full_name") + ":\n" + jsonObject.getString("comment"));
                    }
                    // The box is cleared only after a comment was sent and accepted; a failed send
                    // keeps the text for another try.
                    if (comment.length() > 0) {
                        ed_comment.setText("");
                    }
                } else {
                    Constant.generateSimpleDialog(CommentsActivity.this, "Error", response_message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Constant.generateSimpleDialog(CommentsActivity.this, "Error", "Something went wrong");
            }
        }
    }
}
