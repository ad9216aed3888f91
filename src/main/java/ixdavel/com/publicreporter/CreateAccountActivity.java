/*
 * Runs the sign-up screen: the user enters an email id, asks the server to send an OTP, then
 * submits name, password, email id and that OTP to create an account. SendOTPAsyncTask and
 * CreateAccountAsyncTask each POST a form-encoded body over HttpURLConnection on a background
 * thread, then read the JSON reply in onPostExecute on the UI thread. The activity fields hold the
 * shared state: code must be set by a send-OTP click before create-account is accepted, and
 * editing the email id resets it. Both tasks reuse the one progressdialog field, and a successful
 * sign-up saves the user's profile into the majhe_prefs file and opens MainActivity in a fresh
 * task.
 */
package ixdavel.com.publicreporter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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

public class CreateAccountActivity extends AppCompatActivity {

    private Button btn_create_account,btn_send_otp;
    private EditText ed_email_id,ed_full_name,ed_otp,ed_password;
    private TextView tvTermsAndConditions;
    private CheckBox cbTermsAndConditions;
    private SharedPreferences prefs;
    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and each
     * onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressdialog;
    /**
     * Copied from ed_full_name just before CreateAccountAsyncTask starts, so the request sends the
     * name as it was at click time.
     */
    private String full_name = "";
    /**
     * 0 means no OTP has been requested for the current email id; the send-OTP click sets it to 1,
     * and any edit of the email field puts it back to 0.
     */
    private int code=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);
        getSupportActionBar().hide();
        // Same preferences file that FirebaseMessagingService writes the fcm_id token into.
        prefs = getSharedPreferences("majhe_prefs", MODE_PRIVATE);
        cbTermsAndConditions = findViewById(R.id.cbTermsAndConditions);
        tvTermsAndConditions = findViewById(R.id.tvTermsAndConditions);
        btn_send_otp = findViewById(R.id.btn_send_otp);
        btn_create_account = findViewById(R.id.btn_create_account);
        ed_full_name = findViewById(R.id.ed_full_name);
        ed_password = findViewById(R.id.ed_password);
        // The email field is bound to the view whose id is ed_mobile_number; its text is always
        // sent under the email_id key.
        ed_email_id = findViewById(R.id.ed_mobile_number);
        ed_otp = findViewById(R.id.ed_otp);

        ed_email_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the email id voids the earlier OTP request: clearing code forces
                // another send-OTP click, and emptying ed_otp drops a code typed for the old
                // address.
                code=0;
                ed_otp.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_create_account.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true on the down event keeps this view receiving the rest of the
                    // gesture, so the up or cancel event arrives here.
                    case MotionEvent.ACTION_DOWN:
                        btn_create_account.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_create_account.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The click fires only if the finger is released over the button, so
                        // dragging off it cancels. There is no break, so execution falls into the
                        // cancel branch and the normal style is restored whether or not the click
                        // fired.
                        if (Constant.isTouchInside(v, event))
                            btn_create_account.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        btn_create_account.setBackgroundResource(R.drawable.rounded_button);
                        btn_create_account.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });
        tvTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CreateAccountActivity.this,TermsAndConditionsActivity.class));
            }
        });

        btn_create_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: terms box first, then every field. For example, a
                // 7-character password fails with the generic dialog, and so does a typed OTP when
                // send-OTP was never pressed for this email id.
                if(cbTermsAndConditions.isChecked()) {
                    // code is 0 until an OTP has been asked for this email id; the server checks the OTP itself
                    if (ed_email_id.getText().toString().length() > 0 &&
                            ed_full_name.getText().toString().length() > 0 && ed_password.getText().toString().length()>=8 &&
                            code != 0 && ed_otp.getText().toString().length() > 0){
                        full_name = ed_full_name.getText().toString();
                        new CreateAccountAsyncTask().execute();
                    } else {
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "Please make sure all the details are correct", "");
                    }
                } else {
                    Constant.generateSimpleDialog(CreateAccountActivity.this, "Please agree to the terms and conditions", "");
                }
            }
        });


        // Same pressed-style handling as the create-account button: down fills it, up clicks only
        // when released inside and then falls through to restore the style.
        btn_send_otp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn_send_otp.setBackgroundResource(R.drawable.rounded_button_filled);
                        btn_send_otp.setTextColor(Color.parseColor("#ffffff"));
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Constant.isTouchInside(v, event))
                            btn_send_otp.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        btn_send_otp.setBackgroundResource(R.drawable.rounded_button);
                        btn_send_otp.setTextColor(getResources().getColor(R.color.colorAccent));
                        return true;
                }
                return false;
            }
        });

        btn_send_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty email id does nothing and shows no dialog. code is set before the
                // request runs, so it stays 1 even if sending fails.
                if (ed_email_id.getText().toString().length() > 0) {
                    // The server makes the OTP and mails it; code only marks that one was asked for.
                    code = 1;
                    new SendOTPAsyncTask().execute();
                }
            }
        });
    }


    public class SendOTPAsyncTask extends AsyncTask<String,Void,String> {
        /**
         * Set by any IOException while connecting, writing or reading; onPostExecute then shows a
         * generic error instead of parsing the reply.
         */
        boolean error = false;
        int majha_code = 0;
        @Override
        public void onPreExecute() {
            // Cancelable means Back can close the dialog, but the AsyncTask keeps running and its
            // onPostExecute still fires.
            progressdialog = new ProgressDialog(CreateAccountActivity.this);
            progressdialog.setMessage("Please wait..");
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            try {
                url = new URL(Constant.url_send_otp);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Both the connect and each read wait up to 60000 ms, which is 60 seconds, before
                // throwing.
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("email_id",ed_email_id.getText().toString());

            String query = builder.build().getEncodedQuery();
            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // getResponseCode blocks until the server answers, so a failed request throws here
                // and sets error.
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder result = new StringBuilder();
            String res = "";
            try {
                // getInputStream throws IOException when the server returns an HTTP error status
                // of 400 or above, which also sets error. Lines are joined without newlines.
                BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";
                while((line=bf.readLine())!=null) {
                    result.append(line);
                }
                res = result.toString();
                bf.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            return res;
        }

        /**
         * A response_code of "0" is success; the server's message is shown in both cases, with an
         * empty title on success and "Error" otherwise. A reply that is not JSON or lacks either
         * key raises JSONException and the generic dialog.
         */
        public void onPostExecute(String result) {
            Constant.logDakhav(result);
            if (progressdialog.isShowing())
                progressdialog.dismiss();
            if (error) {
                Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                    if (response_code.equals("0")){
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "", response_message);
                    } else {
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", response_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
                }
            }
        }
    }



    /**
     * Same request, read and error flow as SendOTPAsyncTask, but posts the sign-up form and, on
     * success, signs the user in.
     */
    public class CreateAccountAsyncTask extends AsyncTask<String,Void,String>{
        boolean error = false;
        int majha_code = 0;
        @Override
        public void onPreExecute() {
            progressdialog = new ProgressDialog(CreateAccountActivity.this);
            progressdialog.setMessage("Please wait..");
            progressdialog.setCancelable(true);
            progressdialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            try {
                url = new URL(Constant.url_create_account);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            Uri.Builder builder = new Uri.Builder();
            // full_name was captured at click time; the other three values are read from the views
            // when the task runs.
            builder.appendQueryParameter("full_name",full_name);
            builder.appendQueryParameter("password",ed_password.getText().toString());
            builder.appendQueryParameter("email_id",ed_email_id.getText().toString());
            builder.appendQueryParameter("otp",ed_otp.getText().toString());

            String query = builder.build().getEncodedQuery();
            try {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                conn.getResponseCode();
                conn.getResponseMessage();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            StringBuilder result = new StringBuilder();
            String res = "";
            try {
                BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";
                while((line=bf.readLine())!=null) {
                    result.append(line);
                }
                res = result.toString();
                bf.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            return res;
        }

        public void onPostExecute(String result) {
            Constant.logDakhav(result);
            if (progressdialog.isShowing())
                progressdialog.dismiss();
            if (error) {
                Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                    if (response_code.equals("0")){
                        // On success response_message is itself a JSON string holding the user
                        // record. Each key below must be present, otherwise getString throws
                        // before apply and nothing is saved.
                        JSONObject j = new JSONObject(response_message);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("full_name",j.getString("full_name"));
                        editor.putString("email_id",j.getString("email_id"));
                        editor.putString("mobile_number",j.getString("mobile_number"));
                        editor.putString("profle_pic_url",j.getString("profle_pic_url"));
                        editor.putString("user_id",j.getString("user_id"));
                        // A second put of the same key replaces the first, so the stored full_name
                        // is the typed name, not the server's value.
                        editor.putString("full_name",ed_full_name.getText().toString());
                        editor.apply();

                        Intent intent = new Intent(CreateAccountActivity.this,MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity does not return to sign-up; finish ends this activity as
                        // well.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", response_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(CreateAccountActivity.this, "Error", "Something went wrong");
                }
            }
        }
    }
}
