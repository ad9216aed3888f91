/*
 * Collects a headline, news text, video link, town, pin code and an optional picture, and sends
 * them as one form to the add-post endpoint. Tapping the picture first makes sure storage may be
 * read and then opens the system picker. onActivityResult turns the chosen file into Base64 in
 * image_1, which a later submit reads. Submitting runs AddPostAsyncTask, which builds and sends
 * the form off the main thread. Its onPostExecute then decides, from the JSON reply, between
 * closing the screen and showing an error dialog.
 */
package ixdavel.com.publicreporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a new post, with an optional picture, to Constant.url_add_post and closes on response_code "0".
 */
public class AddPostActivity extends AppCompatActivity {

    /**
     * Serves both as the permission request code and as the picker's request code, so
     * onRequestPermissionsResult and onActivityResult each recognise their own answer by this same
     * value.
     */
    private static final int PICK_IMAGE = 1;

    private ImageView iv_nav_drawer_back;
    private ImageView iv_post_image;
    private EditText ed_post_title, ed_post_description, ed_news_video_link, ed_town, ed_pincode;
    private Button btn_submit;
    private ProgressDialog progressdialog;
    private SharedPreferences prefs;
    /** The picked picture in Base64, "" when none. */
    private String image_1 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_post_activity);
        getSupportActionBar().hide();
        // Uses the same preferences file as the rest of the app; only user_id is read here, and an
        // absent one is sent as an empty string.
        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);

        iv_nav_drawer_back = findViewById(R.id.iv_nav_drawer_back);
        iv_nav_drawer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPostActivity.this.finish();
            }
        });
        ed_post_title = findViewById(R.id.ed_post_title);
        ed_post_description = findViewById(R.id.ed_post_description);
        ed_news_video_link = findViewById(R.id.ed_news_video_link);
        ed_town = findViewById(R.id.ed_town);
        ed_pincode = findViewById(R.id.ed_pincode);
        iv_post_image = findViewById(R.id.iv_post_image);
        btn_submit = findViewById(R.id.btn_submit);

        iv_post_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission already held, the picker opens at once; otherwise opening
                // waits for onRequestPermissionsResult, and a refusal leaves the current picture
                // unchanged.
                if (ContextCompat.checkSelfPermission(AddPostActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                } else {
                    ActivityCompat.requestPermissions(AddPostActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_IMAGE);
                }
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the headline and news text are required; video link, town, pin code and
                // picture may stay empty and are still sent, as empty values.
                if (ed_post_title.getText().toString().length() > 0 && ed_post_description.getText().toString().length() > 0) {
                    new AddPostAsyncTask().execute();
                } else {
                    Constant.generateSimpleDialog(AddPostActivity.this, "Please enter the headline and the news", "");
                }
            }
        });
    }

    private void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, is treated like a
        // refusal and opens nothing.
        if (requestCode == PICK_IMAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no data URI, is ignored, so a picture chosen earlier
        // stays in image_1.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream is = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The raw file bytes are copied unchanged in 8 KB steps, with no scaling or
                // re-encoding, so the Base64 text grows with the file: about four characters for
                // every three bytes.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                is.close();
                // NO_WRAP keeps the Base64 on one line; its '+', '/' and '=' characters are
                // percent-encoded later by the Uri.Builder in doInBackground.
                image_1 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                // If the bytes are not a decodable image, BitmapFactory returns null and the
                // preview is cleared, while image_1 still holds the bytes.
                iv_post_image.setImageBitmap(BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size()));
            } catch (IOException e) {
                e.printStackTrace();
                Constant.generateSimpleDialog(this, "Error", "The picture could not be read");
            }
        }
    }

    /**
     * Runs one submission: the dialog opens on the main thread, the form goes out on a background
     * thread, and the reply is handled back on the main thread. The form fields and image_1 are
     * read when doInBackground runs, not when the task is created.
     */
    public class AddPostAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Set only when postForm throws; onPostExecute checks it before parsing, because the empty
         * string returned in that case is not JSON.
         */
        boolean error = false;

        @Override
        public void onPreExecute() {
            progressdialog = new ProgressDialog(AddPostActivity.this);
            progressdialog.setMessage("Please wait..");
            // Cancelable, so the user can close the dialog with back while the request keeps
            // running; the reply is still handled when it arrives.
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Each value passes through appendQueryParameter, which percent-encodes it, and
            // getEncodedQuery yields the form body, e.g. a title of Bridge reopened becomes
            // post_title=Bridge%20reopened.
            String query = new Uri.Builder()
                    .appendQueryParameter("user_id", prefs.getString("user_id", ""))
                    .appendQueryParameter("post_title", ed_post_title.getText().toString())
                    .appendQueryParameter("post_description", ed_post_description.getText().toString())
                    .appendQueryParameter("news_video_link", ed_news_video_link.getText().toString())
                    .appendQueryParameter("town", ed_town.getText().toString())
                    .appendQueryParameter("pincode", ed_pincode.getText().toString())
                    .appendQueryParameter("image_1", image_1)
                    .build().getEncodedQuery();
            try {
                return Constant.postForm(Constant.url_add_post, query);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public void onPostExecute(String output) {
            Constant.logDakhav(output);
            // The dialog is dismissed only if it is still shown, since the cancelable dialog may
            // already have been closed by the user.
            if (progressdialog.isShowing()) {
                progressdialog.dismiss();
            }
            if (error) {
                Constant.generateSimpleDialog(AddPostActivity.this, "Error", "Something went wrong");
                return;
            }
            try {
                JSONObject obj = new JSONObject(output);
                // Any code other than "0" shows the reply's response_message; a reply that is not
                // JSON, or that lacks either key, lands in the JSONException branch instead.
                if (obj.getString("response_code").equals("0")) {
                    finish();
                } else {
                    Constant.generateSimpleDialog(AddPostActivity.this, "Error", obj.getString("response_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Constant.generateSimpleDialog(AddPostActivity.this, "Error", "Something went wrong");
            }
        }
    }
}
