/*
 * Shows a paged feed of posts in a screen with a side drawer, and lets the user open, comment on,
 * like or confirm each post. Feed pages arrive from the server as JSON and are appended to a set
 * of parallel string lists that the adapter reads by row index. A separate set of lists holds this
 * user's like and confirm flags, looked up by post id. At startup a version check runs first, and
 * its completion always starts the first feed load. Later loads come from scrolling to the end or
 * from the refresh icon, which empties the lists first. Login state is read from the stored
 * full_name and user_id preferences, and each resume fetches the messaging token and uploads it
 * when a user id is stored.
 */
package ixdavel.com.publicreporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    /**
     * Shared store for login state (full_name, user_id) and for server_main_url. Every network
     * task reads user_id from it when it builds its request, and logout clears all of it at once.
     */
    private SharedPreferences prefs;
    private TextView tv_GeanyChatApp;
    TextView tv_logout,tv_my_posts,tv_person_name,tv_rate_us;
    private DrawerLayout drawer;
    private ImageView iv_nav_drawer,iv_logout,iv_refresh;
    private ListView lvNewsList;
    private FloatingActionButton fab;
    private PostListAdapter adapter;


    /**
     * Post fields kept parallel: entry i of every list below belongs to feed row i. The size of
     * list_post_title is both the row count the adapter reports and the offset the next page
     * requests. The lists are appended only by the feed task and emptied together only by
     * clearList.
     */
    List<String> list_post_title = new ArrayList<>();
    List<String> list_post_description = new ArrayList<>();
    List<String> list_news_video_link = new ArrayList<>();
    List<String> list_image_1_url = new ArrayList<>();
    List<String> list_image_2_url = new ArrayList<>();
    List<String> list_image_3_url = new ArrayList<>();
    List<String> list_genuinity = new ArrayList<>();
    List<String> list_created_at = new ArrayList<>();
    List<String> list_town = new ArrayList<>();
    List<String> list_pincode = new ArrayList<>();
    List<String> list_post_id = new ArrayList<>();

    /**
     * This user's like and confirm flags, kept parallel to each other but not to the post lists,
     * so rows find their entry by post id. Each page appends its flags, so after several pages an
     * id can appear more than once, and indexOf then takes the first match.
     */
    List<String> list_likes_post_id = new ArrayList<>();
    List<String> list_likes_liked = new ArrayList<>();
    List<String> list_likes_confirmed = new ArrayList<>();

    private TextView tv_comments;
    /**
     * Stays -1 if the package lookup in onCreate fails, and -1 is then what the version check
     * sends.
     */
    private int version_code = -1;

    /**
     * Written by the token callback and read by SendTokenToServer, which the callback starts only
     * after setting it.
     */
    private String token = "";
    private ImageView iv_add;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        prefs = getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);

        tv_my_posts = findViewById(R.id.tv_my_posts);
        tv_person_name = findViewById(R.id.tv_person_name);
        fab = findViewById(R.id.fab);
        tv_logout = findViewById(R.id.tv_logout);
        tv_comments = findViewById(R.id.tv_comments);
        iv_nav_drawer = findViewById(R.id.iv_nav_drawer);

        // A missing or empty full_name means nobody is logged in. The same test gates the my-posts
        // label and the add button below, and the label text chosen here is what the logout
        // listener later checks.
        if (prefs.getString("full_name", "") == null || prefs.getString("full_name", "").equals("")) {
            tv_logout.setText("Login");
            tv_person_name.setText("Public Reporter");
        } else {
            tv_logout.setText("Logout");
            tv_person_name.setText("Hello, " + prefs.getString("full_name", ""));
        }


        tv_GeanyChatApp = findViewById(R.id.tv_GeanyChatApp);
        tv_GeanyChatApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pkgname = "ixdavel.com.naturalchat";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+pkgname));
                startActivity(browserIntent);
            }
        });



        drawer = findViewById(R.id.drawer_layout);
        // A null toolbar means the toggle only follows drawer state. The drawer is opened and
        // closed by iv_nav_drawer's listener and by onBackPressed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, null, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();


        try {
            // versionCode fills both version labels and is what CheckAppVersionAsyncTask posts. If
            // the lookup fails, the labels keep their layout text and version_code stays -1.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version_code = pinfo.versionCode;

            TextView tv_app_version = findViewById(R.id.tv_app_version);
            TextView tv_app_version1 = findViewById(R.id.tv_app_version1);
            tv_app_version.setText("App version "+pinfo.versionCode+"."+pinfo.versionName);
            tv_app_version1.setText("App version "+pinfo.versionCode+"."+pinfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }





        iv_nav_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });


        lvNewsList = findViewById(R.id.lvNewsList);

        // The adapter is given no items of its own. getCount and getView read the activity's
        // lists, so every change to those lists has to be followed by notifyDataSetChanged to
        // reach the screen.
        adapter = new PostListAdapter(MainActivity.this, R.layout.layout_main_list);
        lvNewsList.setAdapter(adapter);


        lvNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Every extra is taken from the parallel lists at the tapped position, so all of
                // them describe the same post. The read screen gets the raw created_at value, not
                // the formatted text shown in the row.
                Intent intent = new Intent(MainActivity.this,ReadPostActivity.class);

                intent.putExtra("image_url",list_image_1_url.get(position));
                intent.putExtra("genuinity",list_genuinity.get(position));
                intent.putExtra("post_title",list_post_title.get(position));
                intent.putExtra("post_description",list_post_description.get(position));
                intent.putExtra("video_link", list_news_video_link.get(position));
                intent.putExtra("town", list_town.get(position));
                intent.putExtra("date", list_created_at.get(position));
                intent.putExtra("post_id", list_post_id.get(position));



                startActivity(intent);



            }
        });


        lvNewsList.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                // Worked case: with 20 rows and no header or footer, a last visible position of 19
                // gives 19 >= 19, so a task starts with offset 20. Each idle stop at the end
                // starts another task, and the offset check in onPostExecute drops any duplicate
                // page.
                if(state == SCROLL_STATE_IDLE){
                    // load the next page once the list has been scrolled to its end
                    if((lvNewsList.getLastVisiblePosition()-lvNewsList.getHeaderViewsCount() -
                            lvNewsList.getFooterViewsCount()) >= (adapter.getCount()-1)){

                        new GetPostAsyncTask().execute();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });






        // The action bar is hidden, so the drawer is reached only through iv_nav_drawer or a
        // swipe.
        getSupportActionBar().hide();


        tv_rate_us = findViewById(R.id.tv_rate_us);
        iv_refresh = findViewById(R.id.iv_refresh);
        iv_logout = findViewById(R.id.iv_logout);
        iv_add = findViewById(R.id.iv_add);

        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label set in onCreate stands in for login state. Login only opens
                // StartActivity, while Logout also wipes every stored preference before going
                // there.
                if (tv_logout.getText().toString().equals("Login")){
                    Intent intent = new Intent(MainActivity.this,StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.apply();

                    Intent intent = new Intent(MainActivity.this,StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    // Only the logout path finishes this screen; on both paths the cleared task
                    // takes it off the back stack.
                    finish();
                }
            }
        });


        tv_rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ixdavel.com.publicreporter")));
            }
        });


        tv_my_posts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the logged-out case does anything here. A tap while logged in has no effect
                // in this listener.
                if (prefs.getString("full_name", "") == null || prefs.getString("full_name", "").equals("")){


                    Intent intent = new Intent(MainActivity.this,StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding a post needs a stored full_name. Without one the user is sent to
                // StartActivity in a fresh task.
                if (prefs.getString("full_name", "")!=null && !prefs.getString("full_name", "").equals("")){
                    startActivity(new Intent(MainActivity.this,AddPostActivity.class));
                }else {
                    Intent intent = new Intent(MainActivity.this,StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }



            }
        });

        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first makes the new task's offset 0. Any task still running from before
                // then finds a size mismatch and drops its page.
                clearList();
                new GetPostAsyncTask().execute();
            }
        });



        // Its onPostExecute starts the first feed load whether or not the check succeeded. The
        // feed therefore loads only after the version check finishes.
        new CheckAppVersionAsyncTask().execute();


    }



    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every resume, including the first one after onCreate, so the token may be
        // fetched and uploaded again each time the screen comes back.
        returnMeFCMtoken();
    }



    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only a second press, with the drawer closed, leaves
        // the screen.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Empties the post lists and the like lists together so they stay consistent, then redraws the
     * list as empty. A feed task started right after gets offset 0.
     */
    private void clearList(){
        list_post_id.clear();
        list_created_at.clear();
        list_genuinity.clear();
        list_image_1_url.clear();
        list_image_2_url.clear();
        list_image_3_url.clear();
        list_news_video_link.clear();
        list_pincode.clear();
        list_post_description.clear();
        list_post_title.clear();
        list_town.clear();

        list_likes_post_id.clear();
        list_likes_liked.clear();
        list_likes_confirmed.clear();


        adapter.notifyDataSetChanged();
    }






    /**
     * Binds one feed row from the activity's parallel lists at the given position, and wires that
     * row's comment, like and confirm taps.
     */
    public class PostListAdapter extends ArrayAdapter<String> {

        public PostListAdapter(Context context, int resource) {
            super(context, resource);

        }

        /**
         * The row count comes from list_post_title alone, so the items ArrayAdapter keeps itself
         * are never used.
         */
        @Override
        public int getCount() {
            return list_post_title.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            View myView = convertView;
            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag, so views are looked up
            // only when a row is first inflated.
            if (myView == null) {
                myView = inflater.inflate(R.layout.layout_main_list, null, true);

                holder = new ViewHolder();

                holder.tv_town = myView.findViewById(R.id.tv_town);
                holder.tv_date = myView.findViewById(R.id.tv_date);
                holder.tv_headline = myView.findViewById(R.id.tv_headline);

                holder.tv_genuinity = myView.findViewById(R.id.tv_genuinity);
                holder.tv_comments = myView.findViewById(R.id.tv_comments);

                holder.iv_image = myView.findViewById(R.id.iv_image);
                holder.llLike = myView.findViewById(R.id.llLike);
                holder.iv_like = myView.findViewById(R.id.iv_like);
                holder.llConfirm = myView.findViewById(R.id.llConfirm);
                holder.iv_confirm = myView.findViewById(R.id.iv_confirm);

                myView.setTag(holder);
            }else {
                holder = (ViewHolder) myView.getTag();
            }

            holder.tv_town.setText(list_town.get(position));


            // created_at is shown after formatting by Constant.convertDateTimeToHumanreadable.
            holder.tv_date.setText(Constant.convertDateTimeToHumanreadable(list_created_at.get(position)));



            holder.tv_headline.setText(list_post_title.get(position));
            holder.tv_genuinity.setText("Genuinity: "+list_genuinity.get(position));

            // Listeners are set again on every bind because a recycled row may now show a
            // different post. The position captured here is the row being bound.
            holder.tv_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this,CommentsActivity.class);
                    intent.putExtra("post_id", list_post_id.get(position));
                    startActivity(intent);
                }
            });


            // This user's state for the row's post, found by post id in the like lists; "0" when absent.
            int like_index = list_likes_post_id.indexOf(list_post_id.get(position));
            // Example: like lists holding ids 7 and 9 with liked values "1" and "0". A row for
            // post 9 finds index 1 and gets liked 0. A row for post 12 finds index -1, so both of
            // its flags are 0.
            final int liked = like_index >= 0 && list_likes_liked.get(like_index).equals("1") ? 1 : 0;
            final int confirmed = like_index >= 0 && list_likes_confirmed.get(like_index).equals("1") ? 1 : 0;
            holder.iv_like.setImageResource(liked == 1 ? R.drawable.ic_liked : R.drawable.ic_like);
            holder.iv_confirm.setImageResource(confirmed == 1 ? R.drawable.ic_confirmed : R.drawable.ic_confirm);

            // A tap sends the toggled value and the other as it is; the next feed load shows the result.
            holder.llLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: liked 1 sends 0 and keeps confirmed as bound. The captured values
                    // come from the last bind and the local lists are not changed, so a second tap
                    // before a reload sends the same values again.
                    new SubmitLikeConfirmAsyncTask(position, 1 - liked, confirmed).execute();
                }
            });
            holder.llConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SubmitLikeConfirmAsyncTask(position, liked, 1 - confirmed).execute();
                }
            });

            // An empty first image URL hides the image view; otherwise Picasso loads the URL into
            // it. Visibility is set in both branches because a recycled row may still carry the
            // other state.
            if (list_image_1_url.get(position).equals("") || list_image_1_url.get(position)==null){
                holder.iv_image.setVisibility(View.GONE);

            }else {
                holder.iv_image.setVisibility(View.VISIBLE);
                Picasso.get().load(list_image_1_url.get(position)).into(holder.iv_image);
            }


            return myView;
        }

        /**
         * Holds one row's views, stored in the row's tag so findViewById runs once per inflated
         * row.
         */
        class ViewHolder{
            TextView tv_town, tv_date, tv_headline, tv_genuinity, tv_comments, tv_i_confirm_count, tv_like_count;
            ImageView iv_image, iv_confirm, iv_like;
            LinearLayout llConfirm, llLike, llShare, llComments;
        }
    }





    /**
     * Posts version_code and user_id to the version URL. If the server marks a forced update, it
     * stores server_main_url and opens ForceUpdateActivity. In every case it then starts the first
     * feed load.
     */
    public class CheckAppVersionAsyncTask extends AsyncTask<String, Void, String> {


        boolean error = false;
        URL url;
        BufferedReader bufferedReader;
        StringBuilder stringBuilder;
        int majha_code = 0;

        @Override
        public void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {


            try {
                url = new URL(Constant.url_check_app_version);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            HttpURLConnection connection=null;

            try {
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                // Both timeouts are 1*60*1000 = 60000 ms, one minute each.
                connection.setReadTimeout(1*60*1000);
                connection.setConnectTimeout(1*60*1000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }



            // Uri.Builder form-encodes the parameters, and the encoded query is written as the
            // POST body, not appended to the URL.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("version_code",version_code+"")
                    .appendQueryParameter("user_id",prefs.getString("user_id","")+"");
            String query = builder.build().getEncodedQuery();





            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                // For a status of 400 or above, getInputStream below throws, which sets error, so
                // an error response is never parsed.
                connection.getResponseCode();
                connection.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            String jsonString = "";

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                stringBuilder = new StringBuilder();
                String line = null;

                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = bufferedReader.readLine()) !=null){
                    stringBuilder.append(line);
                }
                jsonString = stringBuilder.toString();
                bufferedReader.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            return jsonString;
        }

        @Override
        public void onPostExecute(String s) {


            // response_message holds a JSON array encoded as a string, so it is parsed a second
            // time, and only the first element is read.
            if (error == false){
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");


                    JSONArray jsonArray_response = new JSONArray(response_message);
                    JSONObject response_object = jsonArray_response.getJSONObject(0);


                    // Only response code "0" together with force_update "1" acts. Any other value,
                    // or a parse failure, goes straight on to the feed load.
                    if (response_code.equals("0")){
                        String force_update = response_object.getString("force_update");
                        if (force_update.equals("1")) {

                            // server_main_url is stored before the force-update screen opens, and
                            // is also passed to that screen as an extra.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("server_main_url", response_object.getString("server_main_url"));
                            editor.apply();


                            Intent intent = new Intent(MainActivity.this, ForceUpdateActivity.class);
                            intent.putExtra("update_url", response_object.getString("update_url"));
                            intent.putExtra("title", response_object.getString("title"));
                            intent.putExtra("message", response_object.getString("message"));
                            intent.putExtra("server_main_url", response_object.getString("server_main_url"));
                            startActivity(intent);

                        }
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // Started outside the error check, so the feed loads even when the version check
            // failed.
            new GetPostAsyncTask().execute();
        }
    }



    /**
     * Fetches one feed page starting at the current row count and appends its posts and like flags
     * to the shared lists. A progress dialog is shown while the request runs.
     */
    public class GetPostAsyncTask extends AsyncTask<String, Void, String> {


        boolean error = false;
        // Each feed task keeps its own dialog, and the offset its page starts at.
        private ProgressDialog progressdialog;
        private int offset;
        URL url;
        BufferedReader bufferedReader;
        StringBuilder stringBuilder;
        int majha_code = 0;

        @Override
        public void onPreExecute() {



            // Each feed task makes a new dialog of its own. Because it is cancelable, back
            // dismisses the dialog, but the task keeps running.
            offset = list_post_title.size();
            progressdialog = new ProgressDialog(MainActivity.this);
            progressdialog.setMessage("Please wait..");
            progressdialog.setCancelable(true);
            progressdialog.show();

        }

        @Override
        protected String doInBackground(String... params) {


            try {
                url = new URL(Constant.url_get_post_feed);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            HttpURLConnection connection=null;

            try {
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(1*60*1000);
                connection.setConnectTimeout(1*60*1000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }



            // offset was fixed in onPreExecute on the UI thread, so building the request here does
            // not read the lists.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("user_id",prefs.getString("user_id","")+"")
                    .appendQueryParameter("offset",offset+"");
            String query = builder.build().getEncodedQuery();





            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                connection.getResponseCode();
                connection.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            String jsonString = "";

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                stringBuilder = new StringBuilder();
                String line = null;

                while ((line = bufferedReader.readLine()) !=null){
                    stringBuilder.append(line);
                }
                jsonString = stringBuilder.toString();
                bufferedReader.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            return jsonString;
        }

        @Override
        public void onPostExecute(String s) {

            Constant.logDakhav(s);


            // Back may already have dismissed the cancelable dialog, so it is dismissed only while
            // still showing.
            if (progressdialog.isShowing()){
                progressdialog.dismiss();
            }




            // On any network failure the lists are left untouched and only a dialog is shown. A page
            // whose offset no longer matches the lists (another load appended, or a refresh
            // cleared them, meanwhile) is dropped.
            if (error == true){
                Constant.generateSimpleDialog(MainActivity.this,"Error","Something went wrong");

            }else if (offset == list_post_title.size()) {
                try {
                    // Example: two tasks started at 10 rows both carry offset 10. The first
                    // appends its page, making 20 rows, so the second's 10 no longer matches and
                    // its page is ignored.
                    JSONObject jsonObject = new JSONObject(s);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                    String str_likes = "";
                    // A missing likes key leaves str_likes empty. Parsing it below then throws a
                    // JSONException after the page's posts were already added, so those posts
                    // still show, with unliked and unconfirmed icons.
                    try {
                        str_likes = jsonObject.getString("likes");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    JSONArray jsonArray = new JSONArray(response_message);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                        // Each post adds one entry to every list in the same order, which keeps
                        // index i aligned across all of them.
                        list_post_title.add(jsonObject1.getString("post_title"));
                        list_post_description.add(jsonObject1.getString("post_description"));
                        list_news_video_link.add(jsonObject1.getString("news_video_link"));
                        list_image_1_url.add(jsonObject1.getString("image_1_url"));
                        list_image_2_url.add(jsonObject1.getString("image_2_url"));
                        list_image_3_url.add(jsonObject1.getString("image_3_url"));
                        list_genuinity.add(jsonObject1.getString("genuinity"));
                        list_created_at.add(jsonObject1.getString("created_at"));
                        list_town.add(jsonObject1.getString("town"));
                        list_pincode.add(jsonObject1.getString("pincode"));
                        // The server's row_index becomes the post id used for comments, likes and
                        // the read screen.
                        list_post_id.add(jsonObject1.getString("row_index"));



                    }




                    JSONArray jsonArray_likes = new JSONArray(str_likes);
                    for (int i = 0; i < jsonArray_likes.length(); i++) {
                        JSONObject jsonObject_likes = jsonArray_likes.getJSONObject(i);


                        // Flags are kept as the server's strings, and getView treats only "1" as
                        // set.
                        list_likes_post_id.add(jsonObject_likes.getString("post_id"));
                        list_likes_liked.add(jsonObject_likes.getString("liked"));
                        list_likes_confirmed.add(jsonObject_likes.getString("confirmed"));



                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Runs even after a parse failure, so any rows appended before it still appear.
                adapter.notifyDataSetChanged();
            }

        }
    }




    /**
     * Posts one row's full like and confirm values for the current user. On success nothing local
     * changes. A non-zero code or an unparseable reply shows an error dialog, and a network
     * failure shows nothing.
     */
    public class SubmitLikeConfirmAsyncTask extends AsyncTask<String, Void, String> {

        private int position = 0;
        private int liked = 0;
        private int confirmed = 0;


        boolean error = false;
        URL url;
        BufferedReader bufferedReader;
        StringBuilder stringBuilder;
        int majha_code = 0;

        /**
         * liked and confirmed are the values to store, each 0 or 1, already toggled by the caller.
         * position indexes list_post_id when the request is built.
         */
        public SubmitLikeConfirmAsyncTask(int position, int liked, int confirmed) {
            this.position = position;
            this.liked = liked;
            this.confirmed = confirmed;
        }

        @Override
        protected String doInBackground(String... params) {


            try {
                url = new URL(Constant.url_submit_like_confirm);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            HttpURLConnection connection=null;

            try {
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(1*60*1000);
                connection.setConnectTimeout(1*60*1000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            // Both flags are sent every time, so the request carries the row's full state rather
            // than a single toggle.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("post_id",list_post_id.get(position)+"")
                    .appendQueryParameter("user_id",prefs.getString("user_id","")+"")
                    .appendQueryParameter("liked",liked+"")
                    .appendQueryParameter("confirmed",confirmed+"");
            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                connection.getResponseCode();
                connection.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            String jsonString = "";

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                stringBuilder = new StringBuilder();
                String line = null;

                while ((line = bufferedReader.readLine()) !=null){
                    stringBuilder.append(line);
                }
                jsonString = stringBuilder.toString();
                bufferedReader.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            return jsonString;
        }

        @Override
        public void onPostExecute(String s) {

            // A network failure sets error, and then no dialog appears. Only a reply that actually
            // arrived is judged here.
            if (error == false){
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String response_code = jsonObject.getString("response_code");
                    String response_message = jsonObject.getString("response_message");
                    // Success needs no action here, because the icons come from the like lists,
                    // which only a feed load refills.
                    if (response_code.equals("0")){


                    }else {
                        Constant.generateSimpleDialog(MainActivity.this,"Error","Error in submitting data");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.generateSimpleDialog(MainActivity.this,"Error","Error in submitting data");
                }
            }


        }

        @Override
        public void onPreExecute() {

        }
    }


    /**
     * Requests the messaging token asynchronously and always returns "" at once. The real value
     * arrives later in the callback, which stores it in token for SendTokenToServer.
     */
    public String returnMeFCMtoken(){

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token request ends quietly and leaves token at its previous
                        // value.
                        if (!task.isSuccessful()){
                            return;
                        }

                        // The upload below runs only when both the token and the stored user_id
                        // are non-empty.
                        String saved_user_id = prefs.getString("user_id", "");
                        // The field is overwritten on every resume that gets a token.
                        token = task.getResult();
                        Log.e("AppConstants", "onComplete: new Token got");


                        if (token != "" && !token.equals("") && token != null
                                && saved_user_id != "" && !saved_user_id.equals("")&& saved_user_id != null){
                            new SendTokenToServer().execute();
                        }
                    }
                });



        return "";
    }


    /**
     * Posts user_id and the current token as fcm_id. Its reply and error flag are not acted on,
     * because the task defines no onPostExecute.
     */
    public class SendTokenToServer extends AsyncTask<String, Void, String> {


        boolean error = false;
        URL url;
        BufferedReader bufferedReader;
        StringBuilder stringBuilder;

        @Override
        protected String doInBackground(String... params) {


            try {
                url = new URL(Constant.url_send_token_to_server);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


            HttpURLConnection connection=null;

            try {
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(1*60*1000);
                connection.setConnectTimeout(1*60*1000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            // token is read when the background work runs, after the callback has set it.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("user_id",prefs.getString("user_id","")+"")
                    .appendQueryParameter("fcm_id",token+"");
            String query = builder.build().getEncodedQuery();


            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                connection.getResponseCode();
                connection.getResponseMessage();

            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }

            String jsonString = "";

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                stringBuilder = new StringBuilder();
                String line = null;

                while ((line = bufferedReader.readLine()) !=null){
                    stringBuilder.append(line);
                }
                jsonString = stringBuilder.toString();
                bufferedReader.close();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }


            // The body is returned, but with no onPostExecute it is discarded.
            return jsonString;
        }

    }





}
