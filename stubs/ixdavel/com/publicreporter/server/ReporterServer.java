/*
 * Stand-in for the app's server, which can't be had here: a small program on the JDK's HTTP server that
 * answers every Constant.url_* call at the address Constant points to, keeping accounts, posts, pictures,
 * likes, comments and push tokens in memory. There is no mail service: the one-time code it makes for an
 * email id is written to this program's output. Start it by hand with main, or from a test with start.
 */
package ixdavel.com.publicreporter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ixdavel.com.publicreporter.Constant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporterServer {

    static final int PAGE_SIZE = 10;

    private final HttpServer server;
    /** The app's version codes below this one are sent to ForceUpdateActivity. */
    private final int min_version_code;

    private final Map<String, JSONObject> users_by_email = new HashMap<>();
    private final Map<String, String> passwords_by_email = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Key "post_id/user_id": that user's {post_id, liked, confirmed} for that post. */
    private final Map<String, JSONObject> likes = new LinkedHashMap<>();
    private final Map<String, JSONArray> comments = new HashMap<>();
    public final Map<String, String> fcm_ids = new ConcurrentHashMap<>();
    /** The one-time code last sent to each email id, until an account is made with it. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();

    private ReporterServer(int min_version_code) throws IOException {
        this.min_version_code = min_version_code;
        URI base = URI.create(Constant.url_main);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", this::handle);
    }

    public static ReporterServer start(int min_version_code) throws IOException {
        ReporterServer reporter_server = new ReporterServer(min_version_code);
        reporter_server.server.start();
        return reporter_server;
    }

    public void stop() {
        server.stop(0);
    }

    /** Argument: the minimum version code of the app (default 0: no forced update). */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Listening at " + Constant.url_main);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("images/") && images.containsKey(path.substring(7))) {
            byte[] image = images.get(path.substring(7));
            exchange.getResponseHeaders().add("Content-Type",
                    URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image)));
            send(exchange, 200, image);
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] key_value = pair.split("=", 2);
            if (key_value.length == 2) {
                params.put(URLDecoder.decode(key_value[0], "UTF-8"), URLDecoder.decode(key_value[1], "UTF-8"));
            }
        }
        JSONObject reply = new JSONObject();
        try {
            try {
                reply.put("response_message", answer(path, params, reply));
                reply.put("response_code", "0");
            } catch (IllegalArgumentException | JSONException | NullPointerException e) {
                reply.put("response_message", e.getMessage());
                reply.put("response_code", "1");
            } catch (UnsupportedOperationException e) {
                send(exchange, 404, new byte[0]);
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Returns the response_message of a call; throws IllegalArgumentException with the message of a refusal. */
    private String answer(String path, Map<String, String> p, JSONObject reply) throws JSONException {
        switch (path) {
            case "check_app_version": {
                boolean outdated = Integer.parseInt(p.get("version_code")) < min_version_code;
                return new JSONArray().put(new JSONObject()
                        .put("force_update", outdated ? "1" : "0")
                        .put("update_url", "https://play.google.com/store/apps/details?id=ixdavel.com.publicreporter")
                        .put("title", "This version of the app is outdated")
                        .put("message", "Please update the app to version " + min_version_code + " or newer.")
                        .put("server_main_url", Constant.url_main)).toString();
            }
            case "get_post_feed": {
                JSONArray page = new JSONArray();
                JSONArray page_likes = new JSONArray();
                for (int i = posts.size() - 1 - Integer.parseInt(p.get("offset")); i >= 0 && page.length() < PAGE_SIZE; i--) {
                    JSONObject post = posts.get(i);
                    String post_id = post.getString("row_index");
                    int genuinity = 0;
                    for (JSONObject like : likes.values()) {
                        if (like.getString("post_id").equals(post_id) && like.getString("confirmed").equals("1")) {
                            genuinity++;
                        }
                    }
                    page.put(post.put("genuinity", genuinity + ""));
                    if (likes.containsKey(post_id + "/" + p.get("user_id"))) {
                        page_likes.put(likes.get(post_id + "/" + p.get("user_id")));
                    }
                }
                reply.put("likes", page_likes.toString());
                return page.toString();
            }
            case "submit_like_confirm":
                user(p.get("user_id"));
                likes.put(post(p.get("post_id")).getString("row_index") + "/" + p.get("user_id"), new JSONObject()
                        .put("post_id", p.get("post_id")).put("liked", p.get("liked")).put("confirmed", p.get("confirmed")));
                return "Saved";
            case "login": {
                JSONObject user = users_by_email.get(p.get("email_id"));
                if (user == null) {
                    throw new IllegalArgumentException("No account has this email id");
                }
                if (!passwords_by_email.get(p.get("email_id")).equals(p.get("password"))) {
                    throw new IllegalArgumentException("Wrong password");
                }
                return user.toString();
            }
            case "send_otp":
                otps.put(p.get("email_id"), (100000 + new SecureRandom().nextInt(900000)) + "");
                System.out.println("OTP for " + p.get("email_id") + ": " + otps.get(p.get("email_id")));
                return "The OTP has been sent to " + p.get("email_id");
            case "create_account": {
                String email_id = p.get("email_id");
                if (email_id.isEmpty() || users_by_email.containsKey(email_id)) {
                    throw new IllegalArgumentException("An account with this email id already exists");
                }
                if (otps.get(email_id) == null || !otps.get(email_id).equals(p.get("otp"))) {
                    throw new IllegalArgumentException("The OTP is not correct");
                }
                otps.remove(email_id);
                String user_id = (users_by_email.size() + 1) + "";
                JSONObject user = new JSONObject().put("user_id", user_id).put("user_code", "PR" + (1000 + users_by_email.size()))
                        .put("full_name", p.get("full_name")).put("email_id", email_id)
                        .put("mobile_number", "").put("profle_pic_url", "");
                users_by_email.put(email_id, user);
                passwords_by_email.put(email_id, p.get("password"));
                return user.toString();
            }
            case "send_token_to_server":
                user(p.get("user_id"));
                fcm_ids.put(p.get("user_id"), p.get("fcm_id"));
                return "Saved";
            case "add_post": {
                user(p.get("user_id"));
                String row_index = (posts.size() + 1) + "";
                String image_1_url = "";
                if (!p.get("image_1").isEmpty()) {
                    images.put(row_index, Base64.getMimeDecoder().decode(p.get("image_1")));
                    image_1_url = Constant.url_main + "images/" + row_index;
                }
                posts.add(new JSONObject().put("row_index", row_index)
                        .put("post_title", p.get("post_title")).put("post_description", p.get("post_description"))
                        .put("news_video_link", p.get("news_video_link")).put("image_1_url", image_1_url)
                        .put("image_2_url", "").put("image_3_url", "").put("genuinity", "0")
                        .put("created_at", now()).put("town", p.get("town")).put("pincode", p.get("pincode")));
                return "Your post has been added";
            }
            case "comments": {
                post(p.get("post_id"));
                JSONArray post_comments = comments.computeIfAbsent(p.get("post_id"), k -> new JSONArray());
                if (!p.get("comment").isEmpty()) {
                    post_comments.put(new JSONObject().put("full_name", user(p.get("user_id")).getString("full_name"))
                            .put("comment", p.get("comment")).put("created_at", now()));
                }
                return post_comments.toString();
            }
            default:
                throw new UnsupportedOperationException(path);
        }
    }

    private JSONObject user(String user_id) throws JSONException {
        for (JSONObject user : users_by_email.values()) {
            if (user.getString("user_id").equals(user_id)) {
                return user;
            }
        }
        throw new IllegalArgumentException("Please log in first");
    }

    private JSONObject post(String post_id) {
        try {
            return posts.get(Integer.parseInt(post_id) - 1);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException("No such post");
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
