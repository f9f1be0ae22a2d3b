/*
 * Talks to a JSON-over-HTTP backend and copies the replies into static fields of ZantrioZ. Most
 * operations append an endpoint name and slash-separated path arguments to baseUrl, fetch the text
 * through httpGet (which retries once through getRequest), classify it with parseResponse, and
 * then read fields out of the data value. changeNc, changeName and register instead send
 * url-encoded POST forms built by buildQuery. ZantrioZ holds the shared state, such as settings,
 * profile, points and channel selection, and some calls depend on earlier ones: login reads the
 * channel bounds set by loadSettings, and loadNcMessage reads the net control channel set by
 * login. All requests block the calling thread, so on Android they must run off the main thread.
 */
package unnamed;

import android.net.TrafficStats;
import android.util.Base64;
import android.util.Log;

import ayo.ngebrik.ZantrioZ;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Networking client for the ZantrioZ backend: wraps HTTP requests against the
 * remote JSON API and exposes methods for login, channels, statuses, messages
 * and points.
 */
public class ApiClient {

    /**
     * Placed between the endpoint name and each path argument; none of the segments it joins are
     * URL-encoded.
     */
    private final String SLASH = "/";
    private final String METHOD_GET = "GET";
    private final String METHOD_POST = "POST";
    private final String ENCODING_UTF8 = "UTF-8";

    /**
     * JSON field names shared by several responses; KEY_NAMA and KEY_PIN are also used as form
     * field names in the POST requests.
     */
    private final String KEY_CH = "ch";
    private final String KEY_NAMA = "nama";
    private final String KEY_POIN = "poin";
    private final String KEY_WARGA = "warga";
    private final String KEY_GRADE = "grade";
    private final String KEY_PIN = "pin";

    /**
     * Logcat tag for the error lines written by parseResponse and loadStatuses.
     */
    private static final String TAG = "mp";

    /**
     * Copied from ZantrioZ.userId once in the constructor. Methods that build URLs from it
     * (loadChannels, loadStatuses and the message loaders) keep the id that existed at
     * construction, while the others read ZantrioZ.userId on each call.
     */
    private String userId;
    /**
     * Static, so the server build last read by loadSettings is shared by every ApiClient instance;
     * it stays 0 until loadSettings reaches the build field.
     */
    public static int buildNumber;
    /**
     * Every endpoint URL is this value with the endpoint name appended directly, so changing it
     * redirects all first attempts; the retry in getRequest swaps the recomputed value back in.
     */
    public String baseUrl;

    /**
     * Default constructor: decodes the encoded API base URL and caches the
     * current user id from {@link ZantrioZ}.
     */
    public ApiClient() {
        // The stored string is passed through AppUtils.swapCharPairs and then Base64-decoded as
        // UTF-8 to obtain the base URL.
        String encodedUrl =
            "Ha0RHc6MyLt9XayRXYyBXYvNmau82Yt92LiRnLhpnbyRWa69mLvNSb29SNp9mblRCew5HavAnSvNib8=";

        try {
            byte[] decodedBytes = Base64.decode(
                    AppUtils.swapCharPairs(encodedUrl), Base64.DEFAULT
            );
            baseUrl = new String(decodedBytes, ENCODING_UTF8);
            // A zantrioz.api system property, when set, replaces the decoded URL entirely.
            baseUrl = System.getProperty("zantrioz.api", baseUrl);
            userId = ZantrioZ.userId;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts a server response into an integer status code and optionally
     * shows an info dialog with the server-provided message on failure.
     */
    public static int parseResponse(String response, String request,
                                    boolean showDialogOnError) {

        // Codes: 1 means success, 0 means the server said sukses false, -1 means no response, -2
        // means an empty JSON object, and -3 means the body could not be parsed or a needed key
        // was missing. Every caller treats 0 or below as failure.
        int resultCode = -1;
        // A null body means httpGet and its retry both failed; this error dialog is shown even
        // when showDialogOnError is false.
        if (response == null) {
            Log.e(TAG, "Respon: NULL");
            resultCode = -1;
            String details = "connection failed";
            String message = "FAILED ACTION:" + request
                    + ". \n cek koneksi internet dan coba lagi. \n ERROR:"
                    + details;
            ZantrioZ.showErrorDialog(message);
        } else {
            try {
                JSONObject object = new JSONObject(response);

                if (object.length() > 0) {
                    // getBoolean throws JSONException when sukses is absent, so a body like
                    // {"x":1} ends at -3, not 0.
                    if (object.getBoolean("sukses")) {
                        resultCode = 1;
                    } else {
                        resultCode = 0;
                        Log.e(TAG, "Respon : "
                                + object.getBoolean("sukses"));

                        // If message is missing here, the JSONException replaces the 0 already set
                        // with -3.
                        if (showDialogOnError)
                            ZantrioZ.showInfoDialog(object
                                    .getString("message"));

                    }
                } else {
                    // An empty object such as {} is reported to the user as a connection timeout.
                    resultCode = -2;
                    String details = "connection timeout";
                    String message = "FAILED ACTION:" + request
                            + ". \n cek koneksi internet dan coba lagi. \n ERROR:"
                            + details;
                    ZantrioZ.showErrorDialog(message);
                }

            } catch (JSONException e) {
                resultCode = -3;
            }
        }
        return resultCode;
    }

    /**
     * Reads the whole stream as text in the platform default charset and appends a newline after
     * every line, including the last, so "a\nb" comes back as "a\nb\n". An IOException mid-read is
     * ignored and the text read so far is returned; the stream is closed in every case.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * Builds a form body by URL-encoding each key and value in UTF-8 and joining the pairs with &.
     * For example, {nama="a b", id="7"} gives nama=a+b&id=7 or id=7&nama=a+b, since HashMap
     * iteration order is unspecified. An empty map yields an empty string.
     */
    private static String buildQuery(HashMap<String, String> postDataParams)
            throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<String, String>> itr = postDataParams.entrySet()
                .iterator();

        while (itr.hasNext()) {

            Map.Entry<String, String> entry = itr.next();
            // The first flag keeps a leading & off the body.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

        }

        return result.toString();
    }

    // Repeats the GET with the base URL freshly decoded.
    private String getRequest(String requestUrl) {
        String result = null;

        try {

            // Replaces whatever baseUrl now holds with the URL recomputed exactly as in the
            // constructor, including the zantrioz.api override. When baseUrl is unchanged, the
            // retry uses the same URL as the first attempt.
            String newUrl = requestUrl.replace(baseUrl, System.getProperty("zantrioz.api", new String(
                    Base64.decode(AppUtils
                                    .swapCharPairs("Ha0RHc6MyLt9XayRXYyBXYvNmau82Yt92LiRnLhpnbyRWa69mLvNSb29SNp9mblRCew5HavAnSvNib8="),
                            Base64.DEFAULT), ENCODING_UTF8)));

            URL url = new URL(newUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod(METHOD_GET);

            InputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());
            result = readStream(in);

        } catch (Exception e) {
        }

        // Returns null when the retry also fails, including on HTTP error statuses, where
        // getInputStream throws.
        return result;

    }

    /**
     * Performs an HTTP GET and returns the response body as a string, retrying
     * once if the first request fails.
     */
    public final String httpGet(String requestUrl) {
        String result = null;

        try {

            int SOCKET_TAG_HTTP = 10000;

            // Tags sockets opened by this thread so Android traffic accounting can attribute them;
            // the tag stays on the thread after the method returns.
            TrafficStats.setThreadStatsTag(SOCKET_TAG_HTTP);

            URL url = new URL(requestUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod(METHOD_GET);

            // getInputStream throws for HTTP error statuses, so those cases land in the catch with
            // result still null.
            InputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());
            result = readStream(in);

        } catch (Exception e) {
        }

        // Any failure of the first attempt triggers exactly one retry through getRequest; null
        // comes back only if both fail.
        if (result == null)
            result = getRequest(requestUrl);
        return result;

    }

    /**
     * Fetches the default channel list and writes each entry into ZantrioZ.channelNames and
     * channelHasNc at the index given by its ch field; slots not named in the response are left
     * untouched. Returns false on a parseResponse failure or a JSON error, though the arrays may
     * already be partly filled when a later entry fails.
     */
    public final boolean loadChannels() {
        String url = baseUrl + "channel_default" + SLASH + userId;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "memuat channel", true);

        if (resultCode <= 0) {
            return false;

        } else {

            try {

                // data is read as text and then parsed again, so it must hold a JSON array.
                JSONArray jsonArray = new JSONArray(
                        new JSONObject(response).getString("data"));

                for (int count = 0; count < jsonArray.length(); count++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(count);

                    // Each ch must be a valid index into both arrays. nc is stored as true only
                    // when it is above 0: nc 2 gives true and nc 0 gives false.
                    ZantrioZ.channelNames[jsonObject.getInt(KEY_CH)] = jsonObject
                            .getString(KEY_NAMA);
                    ZantrioZ.channelHasNc[jsonObject.getInt(KEY_CH)] = jsonObject
                            .getInt("nc") > 0;

                }

                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Requests grade newGrade. On success, ZantrioZ.points and grade are replaced with the values
     * returned under data; nothing local changes on failure.
     */
    public final boolean upgradeGrade(int newGrade) {
        String requestUrl = baseUrl + "naikGrade" + SLASH + ZantrioZ.userId
                + SLASH + newGrade;
        String response = httpGet(requestUrl);

        int resultCode = parseResponse(response, KEY_GRADE, true);

        if (resultCode <= 0) {
            return false;

        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // data is read as text and parsed again, so it must hold a JSON object.
                jsonObject = new JSONObject(jsonObject.getString("data"));

                ZantrioZ.points = jsonObject.getInt(KEY_POIN);
                ZantrioZ.grade = jsonObject.getInt(KEY_GRADE);
                return true;

            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Sends the logout time as a path segment. A sukses false reply shows no dialog, but a null
     * response still raises the connection error dialog. On success, ZantrioZ.points takes the
     * server's value.
     */
    public final boolean logout(long time) {

        String response = httpGet(baseUrl + "logout" + SLASH + ZantrioZ.userId
                + SLASH + time);

        int resultCode = parseResponse(response, "logout", false);
        if (resultCode <= 0) {
            return false;

        } else {
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = new JSONObject(jsonObject.getString("data"));

                    ZantrioZ.points = jsonObject.getInt(KEY_POIN);
                    return true;
                } catch (JSONException e) {

                    return false;
                }
            } else
                return false;
        }

    }

    /**
     * Sets status statusId on the server, then subtracts deltaPoints from the local
     * ZantrioZ.points instead of reading points from the reply. For example, 50 points with
     * deltaPoints 10 leaves 40, and a negative deltaPoints adds points.
     */
    public final boolean updateStatus(String statusId, int deltaPoints) {
        String response = httpGet(baseUrl + "update_status" + SLASH
                + ZantrioZ.userId + SLASH + statusId);

        int resultCode = parseResponse(response, "update status", true);
        if (resultCode <= 0) {
            return false;

        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The data object is parsed only to check that it is valid; if it is not, false is
                // returned before points are touched.
                jsonObject = new JSONObject(jsonObject.getString("data"));

                ZantrioZ.points -= deltaPoints;
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Sends oldChannel and newChannel as path segments after removing every space from newChannel,
     * so "12 3" is sent as 123. On success, ZantrioZ.wargaChannel is set to oldChannel; the reply
     * is read only for its sukses flag.
     */
    public final boolean changeWarga(String oldChannel, String newChannel) {
        String response = httpGet(baseUrl + "warga" + SLASH + ZantrioZ.userId
                + SLASH + oldChannel + SLASH
                + newChannel.replace(" ", ""));
        int resultCode = parseResponse(response, "warga", true);
        if (resultCode <= 0) {
            return false;
        } else {
            ZantrioZ.wargaChannel = oldChannel;
        }
        return true;
    }

    /**
     * Posts id_lama, id_baru, keterangan and the user id to ganti_nc, and returns true only when
     * the reply parses as success.
     */
    public final boolean changeNc(String oldNc, String newNc, String keterangan) {

        HttpURLConnection conn = null;
        BufferedWriter buffereWriter;
        OutputStream outputStream;
        // POST form body built by buildQuery; only HTTP 200 is read, any other status returns
        // false with no dialog.
        final String requestUrl = baseUrl + "ganti_nc";

        // HashMap order is unspecified, so these form fields may reach the server in any order.
        HashMap<String, String> queryString = new HashMap<String, String>();
        queryString.put("id_lama", oldNc);
        queryString.put("id_baru", newNc);
        queryString.put("keterangan", keterangan);
        queryString.put("id", ZantrioZ.userId);
        String response = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(METHOD_POST);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be fully written and closed before getResponseCode, which sends the
            // request and waits for the status.
            outputStream = conn.getOutputStream();
            buffereWriter = new BufferedWriter(
                    new OutputStreamWriter(outputStream, ENCODING_UTF8));
            buffereWriter.write(buildQuery(queryString));
            buffereWriter.flush();
            buffereWriter.close();
            outputStream.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    // response starts as null, so concatenation puts the text "null" in front of
                    // the first line, and lines are joined with no separator.
                    response += line;

                }
                System.out.println("RESPON=" + response);
            } else {
                System.out.println("RESPON=" + url + " - " + responseCode
                        + " - " + conn.getResponseMessage());

                return false;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.out.println("RESPON1=" + e.getMessage());
            return false;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.out.println("RESPON2=" + e.getMessage());
            return false;

        } catch (ProtocolException e) {
            e.printStackTrace();
            System.out.println("RESPON3=" + e.getMessage());
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("RESPON4=" + e.getMessage());
            return false;

        } finally {
            // The connection is released here on every path, including the early returns inside
            // the try.
            if (conn != null)
                conn.disconnect();
        }

        // Strips the "null" prefix left by the concatenation, so null{"sukses":true} becomes
        // {"sukses":true} before parsing.
        response = response.replaceFirst("^null", "");
        int resultCode = parseResponse(response, "ganti nc", true);
        if (resultCode <= 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Fetches the status list, builds one StatusItem per entry in server order, and points
     * ZantrioZ's current status key, label and index at the entry whose status_id matches
     * currentStatusKey. Returns null when parseResponse fails, when data is an empty array, or on
     * a JSON error; the current-status fields may already have changed when a later entry fails.
     */
    public final ArrayList<StatusItem> loadStatuses() {

        ArrayList<StatusItem> listStatus = new ArrayList<StatusItem>();
        String response = httpGet(baseUrl + "status" + SLASH + userId);
        int resultCode = parseResponse(response, "memuat status", true);
        if (resultCode <= 0) {
            Log.e(TAG, "Json parsing error status: " + response);
            return null;
        } else {
            try {

                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = new JSONArray(
                        jsonObject.getString("data"));
                // Returning null for an empty list guarantees that listStatus.get(0) below has an
                // element.
                if (jsonArray.length() <= 0) {
                    return null;

                } else {

                    boolean found = false;

                    for (int count = 0; count < jsonArray.length(); count++) {

                        jsonObject = jsonArray.getJSONObject(count);
                        // Matching ignores case. A null ZantrioZ.currentStatusKey never matches, so it
                        // falls through to the first status.
                        if (jsonObject.getString("status_id")
                                .equalsIgnoreCase(ZantrioZ.currentStatusKey)) {

                            ZantrioZ.currentStatusLabel = jsonObject
                                    .getString("status_nama");
                            ZantrioZ.currentStatusKey = jsonObject
                                    .getString("status_id");
                            ZantrioZ.currentStatusIndex = count;
                            found = true;
                        }

                        // status_emoticon is passed as the raw value from get, so it can be
                        // whatever JSON type the server sent.
                        listStatus.add(new StatusItem(
                                jsonObject.getString("status_id"),
                                jsonObject.getString("status_nama"),
                                jsonObject.getInt("status_poin"),
                                jsonObject.getString("status_aktif"),
                                jsonObject.get("status_emoticon")));

                    }

                    // When nothing matched, the first status becomes current, but currentStatusIndex
                    // keeps its previous value.
                    if (!found) {
                        ZantrioZ.currentStatusKey = listStatus.get(0).key;
                        ZantrioZ.currentStatusLabel = listStatus.get(0).label();
                    }

                    return listStatus;
                }

            } catch (JSONException e) {
                return null;
            }
        }

    }

    /**
     * Claims bonus bonusId and, on success, replaces ZantrioZ.points with the server's value.
     */
    public final boolean claimBonus(int bonusId) {
        String response = httpGet(baseUrl + "bonus" + SLASH + ZantrioZ.userId
                + SLASH + bonusId);
        int resultCode = parseResponse(response, "bonus", true);
        if (resultCode <= 0) {
            return false;
        } else {
            try {

                JSONObject jsonObject = new JSONObject(response);
                jsonObject = new JSONObject(jsonObject.getString("data"));
                ZantrioZ.points = jsonObject.getInt(KEY_POIN);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Posts nama and the user id to ganti_nama using the same form flow as changeNc, but without
     * console logging. A non-200 status or any I/O error returns false with no dialog.
     */
    public final boolean changeName(String nickname) {
        HttpURLConnection conn = null;
        BufferedWriter buffereWriter;
        OutputStream outputStream;
        final String requestURL = baseUrl + "ganti_nama";
        HashMap<String, String> queryString = new HashMap<String, String>();
        queryString.put(KEY_NAMA, nickname);
        queryString.put("id", ZantrioZ.userId);

        String response = null;
        try {
            URL url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(METHOD_POST);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            outputStream = conn.getOutputStream();
            buffereWriter = new BufferedWriter(
                    new OutputStreamWriter(outputStream, ENCODING_UTF8));
            buffereWriter.write(buildQuery(queryString));
            buffereWriter.flush();
            buffereWriter.close();
            outputStream.close();
            String line;
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;

                }

            } else {
                return false;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;

        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Removes the "null" prefix that the concatenation above leaves on the reply.
        response = response.replaceFirst("^null", "");
        int resultCode = parseResponse(response, "ganti nama", true);
        if (resultCode <= 0) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * Posts a registration form and returns true only on a success reply. The form carries name,
     * ZantrioZ.email, ZantrioZ.nickname under the pin key, the user id, ZantrioZ.imsiList[10],
     * ZantrioZ.detail and a device description.
     */
    public final boolean register(String name, String address) {

        HttpURLConnection conn = null;

        BufferedWriter buffereWriter;
        OutputStream outputStream;
        final String requestURL = baseUrl + "register";
        // The address is stored before the request and stays set even if registration fails.
        ZantrioZ.address = address;

        HashMap<String, String> queryString = new HashMap<String, String>();
        queryString.put(KEY_NAMA, name);
        queryString.put("email", ZantrioZ.email);
        queryString.put(KEY_PIN, ZantrioZ.nickname);
        queryString.put("id", ZantrioZ.userId);
        // imsiList must have at least 11 entries, or this throws before any request is made.
        queryString.put("imsi", ZantrioZ.imsiList[10]);
        queryString.put("detail", ZantrioZ.detail);
        StringBuilder builder = new StringBuilder();
        // The android field joins fifteen android.os.Build strings with # and ends with
        // Build.TIME, giving sixteen #-separated values unless a field itself contains #.
        builder.append(android.os.Build.BOARD).append("#");

        builder.append(android.os.Build.BOOTLOADER).append("#");

        builder.append(android.os.Build.BRAND).append("#");
        builder.append(android.os.Build.DEVICE).append("#");
        builder.append(android.os.Build.DISPLAY).append("#");
        builder.append(android.os.Build.FINGERPRINT).append("#");
        builder.append(android.os.Build.HARDWARE).append("#");
        builder.append(android.os.Build.HOST).append("#");
        builder.append(android.os.Build.ID).append("#");
        builder.append(android.os.Build.MANUFACTURER).append("#");
        builder.append(android.os.Build.MODEL).append("#");
        builder.append(android.os.Build.PRODUCT).append("#");
        builder.append(android.os.Build.TAGS).append("#");
        builder.append(android.os.Build.TYPE).append("#");
        builder.append(android.os.Build.USER).append("#");
        builder.append(String.valueOf(android.os.Build.TIME));

        queryString.put("android", builder.toString());
        String response = null;

        try {
            URL url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(METHOD_POST);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            outputStream = conn.getOutputStream();
            buffereWriter = new BufferedWriter(
                    new OutputStreamWriter(outputStream, ENCODING_UTF8));
            buffereWriter.write(buildQuery(queryString));
            buffereWriter.flush();
            buffereWriter.close();
            outputStream.close();
            String line;
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            } else {
                return false;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;

        } catch (ProtocolException e) {

            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Uses the same null-prefix strip as changeNc; an HTTP 200 reply that parses as success is
        // the only path to true.
        response = response.replaceFirst("^null", "");
        int resultCode = parseResponse(response, "register", true);
        if (resultCode <= 0) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * Loads server settings into ZantrioZ: the channel bounds and special channels, the server
     * port, the gantiNc flag and the newest build number. login relies on minChannel, maxChannel
     * and masukChannel, so this should succeed before login is called.
     */
    public final boolean loadSettings() {
        String url = baseUrl + "setting" + SLASH + ZantrioZ.userId;
        String response = httpGet(url);

        // Merges adjacent JSON arrays by replacing every ][ with a comma, so [{"a":1}][{"b":2}]
        // becomes [{"a":1},{"b":2}]. The replacement applies anywhere in the text, including
        // inside string values.
        if (response != null)
            response = response.replace("][", ",");

        // The empty action label makes failure dialogs read FAILED ACTION:. with no action name.
        int resultCode = parseResponse(response, "", true);

        if (resultCode <= 0) {
            return false;

        } else {
            try {

                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = new JSONArray(
                        jsonObject.getString("data"));

                // Only the first element of data is read.
                jsonObject = jsonArray.getJSONObject(0);

                ZantrioZ.minChannel = jsonObject.getInt("minch");
                // The wheel's lowest selectable index follows minChannel as soon as it is read,
                // before the remaining fields are parsed.
                ZantrioZ.channelWheel.setMinSelectableIndex(ZantrioZ.minChannel);
                ZantrioZ.maxChannel = jsonObject.getInt("maxch");
                ZantrioZ.standbyChannel = jsonObject.getInt("chstandby");
                ZantrioZ.radioChannel = jsonObject.getInt("chradio");
                ZantrioZ.masukChannel = jsonObject.getInt("chmasuk");
                ZantrioZ.serverPort = jsonObject.getInt("mport");
                ZantrioZ.gantiNc = jsonObject.getBoolean("ganti_nc");

                buildNumber = jsonObject.getInt("build");
                // A server build above 138 produces an update notice naming mversion; 138 or less
                // leaves updateMessage unchanged.
                if (138 < buildNumber) {
                    ZantrioZ.updateMessage = "Silahkan update aplikasi ZantrioZ Versi "
                            + jsonObject.getString("mversion")
                            + " melalui playstore";
                    System.out.println(ZantrioZ.updateMessage);

                }

                return true;
            } catch (JSONException e) {
                return false;
            }

        }

    }

    /**
     * Fetches login-related profile data from the server, including channel
     * assignment rules and any account-specific overrides.
     */
    public final int login() {
        String url = baseUrl + "login" + SLASH + ZantrioZ.userId;
        String response = httpGet(url);
        int resultCode = parseResponse(response, "login", false);
        if (resultCode <= 0) {
            // Failure codes from parseResponse are returned unchanged, and no dialog is shown for
            // a sukses false reply.
            return resultCode;

        } else {
            try {

                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = new JSONArray(
                        jsonObject.getString("data"));

                jsonObject = jsonArray.getJSONObject(0);

                String name = jsonObject.getString(KEY_NAMA);

                // Remove double space
                while (name.contains("  ")) {
                    // Repeats until no double space remains, because one pass over three spaces
                    // leaves two: "A   B" becomes "A  B" and then "A B".
                    name = name.replace("  ", " ");
                }
                ZantrioZ.displayName = name;

                ZantrioZ.wargaChannel = jsonObject.getString(KEY_WARGA);
                ZantrioZ.points = jsonObject.getInt(KEY_POIN);
                ZantrioZ.nickname = jsonObject.getString(KEY_PIN);
                ZantrioZ.grade = jsonObject.getInt(KEY_GRADE);

                int startChannel = 0;

                // A user with no points and no grade starts at minChannel, with the wheel limited
                // from masukChannel upward. Anyone else gets minChannel raised to masukChannel + 1
                // and a random start channel.
                if (ZantrioZ.points <= 0 && ZantrioZ.grade <= 0) {
                    ZantrioZ.channelWheel.setMinSelectableIndex(
                            ZantrioZ.masukChannel);
                    ZantrioZ.savedChannel = ZantrioZ.masukChannel;
                    startChannel = ZantrioZ.minChannel;

                } else {
                    ZantrioZ.minChannel = ZantrioZ.masukChannel + 1;
                    // nextInt(max - min + 1) + min picks evenly from min to max inclusive. With
                    // masukChannel 5 and maxChannel 10, min becomes 6 and the result lies between
                    // 6 and 10. maxChannel must be at least minChannel, or nextInt throws for a
                    // bound below 1.
                    startChannel = new Random().nextInt(
                            ZantrioZ.maxChannel - ZantrioZ.minChannel + 1) +
                            ZantrioZ.minChannel;

                    ZantrioZ.channelWheel
                            .setMinSelectableIndex(ZantrioZ.minChannel);
                    ZantrioZ.savedChannel = startChannel;
                }
                ZantrioZ.channel = startChannel;

                // A non-empty warga value overrides the start channel chosen above. It must parse
                // as an integer; otherwise getInt throws and login returns -3.
                if (!jsonObject.getString(KEY_WARGA).isEmpty()) {
                    startChannel = jsonObject.getInt(KEY_WARGA);
                    ZantrioZ.wargaChannel = String.valueOf(startChannel);
                    ZantrioZ.channelWheel
                            .setSelectedIndex(startChannel);
                    ZantrioZ.channelWheel
                            .setMinSelectableIndex(ZantrioZ.minChannel);
                    ZantrioZ.channel = startChannel;
                    ZantrioZ.savedChannel = startChannel;
                }

                // Only a ch value exactly three characters long, such as 105, triggers the net
                // control check against the account tokens.
                if (jsonObject.getString(KEY_CH).length() == 3) {
                    try {

                        // ZantrioZ.accountEmail is split on colons, and each token is looked for
                        // as a substring of akun. The first match sets the net control channel and
                        // wargaChannel, raises maxChannel to 400 and returns 1 at once.
                        String[] accountTokens = ZantrioZ.accountEmail
                                .split(":");

                        for (String token : accountTokens) {
                            if (jsonObject.getString("akun").contains(token)) {
                                try {
                                    ZantrioZ.netControlChannel = jsonObject
                                            .getInt(KEY_CH);
                                    ZantrioZ.wargaChannel = jsonObject
                                            .getString(KEY_CH);
                                    ZantrioZ.channel = ZantrioZ.netControlChannel;
                                    ZantrioZ.maxChannel = 400;

                                    return 1;
                                } catch (NumberFormatException ex) {
                                    ZantrioZ.showErrorDialog("1. "
                                            + "Gagal memuat akun net control");
                                }
                            }

                        }

                        // Reached when no token led to a return. The dialog appears only if no net
                        // control channel is already set, and login still returns 1 afterwards.
                        if (ZantrioZ.netControlChannel <= 0) {
                            ZantrioZ.showErrorDialog("2. "
                                    + "Gagal memuat akun net control"
                                    + jsonObject.getString("akun"));

                        }

                    } catch (NumberFormatException ex) {
                        ZantrioZ.showErrorDialog(
                                "3. " + "Gagal memuat akun net control");
                    }

                }
                return 1;
            } catch (JSONException e) {
                return -3;
            }
        }

    }

    /**
     * Sends a colek request and, on success, replaces ZantrioZ.points with the server's value.
     */
    public final boolean poke() {
        String url = baseUrl + "colek" + SLASH + ZantrioZ.userId;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "colek", true);
        if (resultCode <= 0) {
            return false;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject = new JSONObject(jsonObject.getString("data"));
                ZantrioZ.points = jsonObject.getInt(KEY_POIN);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

    }

    /**
     * Same flow as poke against the privat endpoint, with failure dialogs labelled privat.
     */
    public final boolean goPrivate() {
        String url = baseUrl + "privat" + SLASH + ZantrioZ.userId;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "privat", true);
        if (resultCode <= 0) {
            return false;

        } else {
            try {

                JSONObject jsonObject = new JSONObject(response);
                jsonObject = new JSONObject(jsonObject.getString("data"));
                ZantrioZ.points = jsonObject.getInt(KEY_POIN);

                return true;
            } catch (JSONException e) {
                return false;
            }
        }

    }

    /**
     * Same flow as poke against kirim. Only the user id goes into the URL, so no amount or
     * recipient is sent.
     */
    public final boolean sendPoints() {
        String url = baseUrl + "kirim" + SLASH + ZantrioZ.userId;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "kirim poin", true);
        if (resultCode <= 0) {
            return false;

        } else {

            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject = new JSONObject(jsonObject.getString("data"));
                ZantrioZ.points = jsonObject.getInt(KEY_POIN);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Loads the net control message for ZantrioZ.netControlChannel, so login must have set that
     * channel first. Returns {title, body}. A parseResponse failure returns a fixed title with a
     * blank body, and no dialog is shown for sukses false.
     */
    public final String[] loadNcMessage() {
        String url = baseUrl + "pesan_nc" + SLASH + userId + SLASH
                + ZantrioZ.netControlChannel;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "pesan", false);
        if (resultCode <= 0) {
            return new String[] { "gagal memuat pesan", " " };
        } else {
            String ncMessage[] = new String[2];

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(
                            jsonObject.getString("data"));

                    jsonObject = jsonArray.getJSONObject(0);
                    ncMessage[1] = jsonObject.getString("pesan_isi");
                    ncMessage[0] = jsonObject.getString("pesan_judul");

                } catch (JSONException e) {

                    // One trailing dot marks a JSON error, which leaves the body null; two dots
                    // mark a null response.
                    ncMessage[0] = "gagal memuat pesan.";

                }
            } else {

                ncMessage[0] = "gagal memuat pesan..";
            }

            return ncMessage;
        }
    }

    /**
     * Loads the message for ZantrioZ.wargaChannel as {title, body}. Unlike loadNcMessage, data
     * must be a JSON object rather than an array, and a JSON error returns the array with both
     * entries null.
     */
    public final String[] loadReplacementMessage() {
        String url = baseUrl + "pesan_pergantian_nc" + SLASH + userId + SLASH
                + ZantrioZ.wargaChannel;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "pesan", false);
        if (resultCode <= 0) {
            return new String[] { "gagal memuat pesan", " " };
        } else {
            String ncMessage[] = new String[2];

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("data");

                    ncMessage[1] = jsonObject.getString("pesan_isi");
                    ncMessage[0] = jsonObject.getString("pesan_judul");

                } catch (JSONException e) {
                }
            } else {

                ncMessage[0] = "gagal memuat pesan..";
            }

            return ncMessage;
        }
    }

    /**
     * Builds a ChannelInfo from the id, link, nama and frek of each station in data. It skips
     * parseResponse, so sukses is not checked and no dialog is shown. Null is returned for a
     * missing response, an empty list or any JSON error.
     */
    public final ArrayList<ChannelInfo> loadRadioChannels() {
        String url = baseUrl + "channel_radio" + SLASH + ZantrioZ.userId;
        String response = httpGet(url);

        ArrayList<ChannelInfo> stations = new ArrayList<ChannelInfo>();

        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = new JSONArray(
                        jsonObject.getString("data"));
                if (jsonArray.length() <= 0) {
                    return null;

                } else {

                    for (int count = 0; count < jsonArray.length(); count++) {

                        jsonObject = jsonArray.getJSONObject(count);
                        stations.add(new ChannelInfo(jsonObject.getInt("id"),
                                jsonObject.getString("link"),
                                jsonObject.getString("nama"),
                                jsonObject.getString("frek")));
                    }

                }
                return stations;
            } catch (JSONException e) {
                return null;
            }
        } else
            return null;

    }

    /**
     * Returns {jam, jumlah_aktif, nc} for ZantrioZ.wargaChannel on success, but a two-element
     * fallback on failure, so callers must check the length before reading index 2. A JSON error
     * leaves the entries not yet read as null.
     */
    public final String[] loadChannelMessage() {
        String url = baseUrl + "pesan_channel" + SLASH + userId + SLASH
                + ZantrioZ.wargaChannel;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "pesan", false);
        if (resultCode <= 0) {
            return new String[] { "gagal memuat pesan", " " };
        } else {

            String channelMessage[] = new String[3];

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("data");
                    channelMessage[1] = jsonObject.getString("jumlah_aktif");
                    channelMessage[0] = jsonObject.getString("jam");
                    channelMessage[2] = jsonObject.getString("nc");

                } catch (JSONException e) {

                }
            } else {

                channelMessage[0] = "gagal memuat pesan..";
            }

            return channelMessage;
        }
    }

    /**
     * Loads the user's own message as {title, body}. It is the only message loader that shows the
     * server's failure message in a dialog, and its fallback is two blanks.
     */
    public final String[] loadUserMessage() {
        String url = baseUrl + "pesan_user" + SLASH + userId;
        String response = httpGet(url);

        int resultCode = parseResponse(response, "pesan", true);
        if (resultCode <= 0) {
            return new String[] { " ", " " };
        } else {
            String userMessage[] = new String[2];

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(
                            jsonObject.getString("data"));

                    jsonObject = jsonArray.getJSONObject(0);
                    userMessage[1] = jsonObject.getString("pesan_isi");
                    userMessage[0] = jsonObject.getString("pesan_judul");

                } catch (JSONException e) {

                }
            }

            return userMessage;
        }
    }

}
