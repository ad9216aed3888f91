/*
 * Logs a user in by posting the typed email and password, form-encoded, to Constant.url_login on a
 * background task. On a success reply it saves the returned profile in the "majhe_prefs" store and
 * opens MainActivity as a fresh task. The click handler checks that both fields are filled and
 * then starts LoginAccountAsyncTask. onPreExecute shows the progress dialog held in the activity
 * field. doInBackground does the network work and sets the task's error flag on any IOException.
 * onPostExecute dismisses the dialog and either reads the reply or shows a generic error.
 */
package ixdavel.com.publicreporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button btn_login;
    private EditText ed_email_id;
    private EditText ed_password;
    /**
     * Created anew by each task's onPreExecute and dismissed in its onPostExecute, so a later task
     * replaces the dialog an earlier one stored here.
     */
    private ProgressDialog progressdialog;
    /**
     * Opened under the same store name as the other activities here; a successful login writes the
     * user's profile keys into it.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        getSupportActionBar().hide();

        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);

        btn_login = findViewById(R.id.btn_login);
        ed_email_id = findViewById(R.id.ed_code);
        ed_password = findViewById(R.id.ed_password);

        // Returning true on ACTION_DOWN consumes the gesture, so the click listener runs only
        // through the performClick() call on an ACTION_UP over the button. The outline style is
        // restored after that call, and on a release outside the button or a cancel.
        btn_login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_login.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_login.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchInside(v, event))
                            btn_login.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        btn_login.setBackgroundResource(R.drawable.rounded_button);
                        btn_login.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty, and whitespace counts as input.
                if(ed_email_id.getText().toString().length()>0 && ed_password.getText().toString().length()>0) {
                // A fresh task is built on each click because an AsyncTask instance can be
                // executed only once.
                new LoginAccountAsyncTask().execute();
                }else {
                    Constant.generateSimpleDialog(LoginActivity.this, "Please enter your email id and password","");
                }
            }
        });
    }

    /**
     * execute() is called with no arguments, so params is empty; the request reads the email and
     * password straight from the activity's EditTexts.
     */
    public class LoginAccountAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Set on the background thread by any IOException and read in onPostExecute, which runs on
         * the UI thread after doInBackground returns.
         */
        boolean error = false;
        int majha_code = 0;

        @Override
        public void onPreExecute() {

            progressdialog = new ProgressDialog(LoginActivity.this);
            progressdialog.setMessage("Please wait..");
            // Cancelling with back only hides the dialog; the task keeps running and onPostExecute
            // still fires, which is why the dismissal there checks isShowing().
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            URL url = null;

            // Starts empty, so a failed read returns "" instead of null.
            String response = "";
            try {
                url = new URL(Constant.url_login);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Both limits are 60000 ms, that is 60 seconds each for connecting and for waiting
                // on data.
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                // Output must be enabled before getOutputStream() can be used to write the POST
                // body.
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("email_id", ed_email_id.getText().toString())
                    .appendQueryParameter("password", ed_password.getText().toString());

            String query = builder.build().getEncodedQuery();

            try {
                // Getting the output stream opens the connection, so the later connect() call has
                // no further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // Reading the status forces the request to finish. For a 4xx or 5xx status,
                // getInputStream() below throws, so the error flag is set and the error body is
                // not read.
                conn.getResponseCode();
                conn.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine() drops line endings, so a multi-line reply is joined into one line;
                // this does not affect parsing it as JSON.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                response = sb.toString();
                br.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(String output) {

            Constant.logDakhav(output);
            // Checked because the user may already have cancelled the dialog.
            if (progressdialog.isShowing()) {
                progressdialog.dismiss();
            }
            if(error){
                Constant.generateSimpleDialog(LoginActivity.this, "Error","Something went wrong");
            }else{
                JSONObject obj = null;
                try {
                    obj = new JSONObject(output);
                    // Both keys are required, and a missing one throws into the catch below.
                    // getString also turns a numeric 0 into "0", so either form counts as success.
                    String response_code = obj.getString("response_code");
                    String response_message = obj.getString("response_message");
                    if(response_code.equals("0")){
                        // On success, response_message holds the user record, as a JSON string or
                        // a nested object. An object reads back as its JSON text and parses the
                        // same way, e.g.
                        // {"response_code":"0","response_message":{"user_code":"…",…}}.
                        JSONObject responseObj = new JSONObject(response_message);
                        String user_code = responseObj.getString("user_code");
                        String full_name = responseObj.getString("full_name");
                        String email_id = responseObj.getString("email_id");
                        String mobile_number = responseObj.getString("mobile_number");
                        String profle_pic_url = responseObj.getString("profle_pic_url");
                        String user_id = responseObj.getString("user_id");
                        // The six profile fields are stored under the same key names as in the
                        // reply, "profle_pic_url" included.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("user_code", user_code);
                        editor.putString("full_name", full_name);
                        editor.putString("email_id", email_id);
                        editor.putString("mobile_number", mobile_number);
                        editor.putString("profle_pic_url", profle_pic_url);
                        editor.putString("user_id", user_id);
                        // apply() updates the in-memory values at once and writes to disk later,
                        // so MainActivity reads the new profile even if the write has not
                        // finished.
                        editor.apply();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back in
                        // MainActivity does not return to the login screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }else{
                        // A non-zero code shows the server's own message as the dialog body.
                        Constant.generateSimpleDialog(LoginActivity.this, "Error",response_message);
                    }

                } catch (JSONException e) {
                    // Unparseable JSON, or a reply without one of the keys, shows the same error
                    // as a failed request.
                    e.printStackTrace();
                    Constant.generateSimpleDialog(LoginActivity.this, "Error","Something went wrong");
                }
            }
        }
    }
}
