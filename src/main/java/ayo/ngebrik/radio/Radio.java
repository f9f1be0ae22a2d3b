/*
 * Streams the selected radio station through one shared MediaPlayer, shows the current song title
 * and listener count, and hosts a socket.io chat panel. The static stationIndex picks a station
 * from the ApiClient list, and loadStation copies that station's link, frequency and name into the
 * fields that preparePlayback and the chat gate read. A Timer starts the first preparation after
 * one second, and a Handler runs RefreshRunnable every nine seconds to retry playback and fetch
 * statistics. Chat and statistics apply only to stations whose frequency has at most three
 * characters, and onDestroy tears down the socket, sounds, timer, handler and player.
 */
package ayo.ngebrik.radio;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ChannelInfo;
import unnamed.ChannelListAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import unnamed.CommandSender;
import unnamed.ListItem;
import io.socket.client.Socket;
import unnamed.SocketConnectTask;
import unnamed.SocketDisconnectTask;
import io.socket.emitter.Emitter;
import io.socket.client.IO;

public class Radio extends Activity {
    /**
     * Set to true as soon as a play is requested and again in onPrepared, and set to false on
     * pause or on a playback error; RefreshRunnable re-prepares the stream only while it is false.
     */
    boolean isPlaying = false;

    /**
     * Holds the current station's frequency. The chat button, the delayed stats fetches and
     * RefreshRunnable treat a value of at most three characters as a station with chat.
     */
    String chatRoomId = " ";
    private String currentStationName = "";
    private ArrayList<ChannelInfo> stations;
    private String streamUrl;
    private final ApiClient stationRepository = new ApiClient();
    /**
     * Static, so the selected station carries over to a new instance of this screen; the TV button
     * sets it back to 0.
     */
    private static int stationIndex = 0;
    private static TextView stationNameView, statusText, listenersView;
    private String loadingText = "";
    // hasil statistik terakhir, tetap dipakai kalau fetch berikutnya gagal
    private String songTitle = "", listenerCount = "";
    private Button playButton;
    private ProgressBar progressBar;

    private LinearLayout chatPanel;
    private ImageView chatOpenIcon, chatCloseIcon;
    private boolean chatVisible = false;

    /**
     * Sound id returned by SoundPool.load and passed to play when a chat message arrives from
     * another nickname.
     */
    private int notificationSoundId = 0;
    private SoundPool soundPool;

    private RecyclerView messageList;
    private List<ListItem> messages;
    private ChannelListAdapter messageAdapter;
    private EditText messageInput;
    private String nickname;
    private Socket socket;
    // One timer and one handler for the delayed plays, fetches and refreshes; both end at destroy.
    private final Timer timer = new Timer();
    private final Handler handler = new Handler();

    /**
     * Callers must set stationIndex first and call preparePlayback afterwards, because
     * preparePlayback reads the streamUrl written here.
     */
    private void loadStation() {
        streamUrl = stations.get(stationIndex).link;
        chatRoomId = stations.get(stationIndex).frequency;
        currentStationName = stations.get(stationIndex).name;
        stationNameView.setText(currentStationName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { // onCreate function start
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_layout);

        // start assigning ui component
        playButton = findViewById(R.id.btn_play); // tombol PAUSE/PLAY
        Button btnPrevious = findViewById(R.id.btn_previous);
        Button btnNext = findViewById(R.id.btn_next);
        Button btnHome = findViewById(R.id.btn_home);
        progressBar = findViewById(R.id.progressBar2); // progressbar animasi loading
        // Replaces the shared static player before any listener or preparation touches it.
        assignPlayer();
        stationNameView = findViewById(R.id.title);
        statusText = findViewById(R.id.artist);
        statusText.setSelected(true);
        statusText.setText(" ");
        listenersView = findViewById(R.id.tv_listeners);
        // The stations.get(stationIndex) calls below throw if this list is empty or shorter than
        // the static index kept from an earlier instance.
        stations = stationRepository.loadRadioChannels();
        soundPool = assignSoundPool();

        chatOpenIcon = findViewById(R.id.img_chat1);
        chatCloseIcon = findViewById(R.id.img_chat2);
        chatCloseIcon.setVisibility(View.GONE);

        streamUrl = stations.get(stationIndex).link;
        chatRoomId = stations.get(stationIndex).frequency;
        currentStationName = stations.get(stationIndex).name;
        stationNameView.setText(currentStationName);

        // The first preparation runs on the Timer's own thread one second after creation, so the
        // stream starts without a button press.
        timer.schedule(timerTask(), 1000);

        // RefreshRunnable reposts itself every nine seconds until onDestroy clears the handler.
        handler.postDelayed(new RefreshRunnable(this, handler), 9000);

        // MENEKAN TOMBOL BUKA TUTUP CHAT
        Button btnChat = findViewById(R.id.btn_chat);
        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A frequency longer than three characters marks a station without chat; the toast
                // explains this and the panel stays as it is.
                if (chatRoomId.length() > 3) {
                    Toast.makeText(Radio.this, "Fasilitas Chat hanya dibuka di CH Radio ZantrioZ saja.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Toggles the panel, the button label and the two icons together, so chatVisible
                // matches what is shown.
                if (chatVisible) {
                    chatPanel.setVisibility(View.GONE);
                    btnChat.setText("CHAT");
                    chatVisible = false;
                    chatOpenIcon.setVisibility(View.VISIBLE);
                    chatCloseIcon.setVisibility(View.GONE);
                } else {
                    chatPanel.setVisibility(View.VISIBLE);
                    btnChat.setText("TUTUP");
                    chatVisible = true;
                    chatOpenIcon.setVisibility(View.GONE);
                    chatCloseIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        // MENEKAN TOMBOL HOME
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moves the task to the back and opens the main screen without stopping or
                // releasing the player.
                moveTaskToBack(true);
                Intent home = new Intent(Radio.this, ZantrioZ.class);
                startActivity(home);
            }
        });

        // MENEKAN TOMBOL PLAY / PAUSE
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pausing keeps the stream prepared, so onResume can restart it with start().
                if (isPlaying) {
                    mediaPlayer.pause();
                    playButton.setText("> PLAY");
                    statusText.setText("pause...");
                    isPlaying = false;
                    return;
                }

                loadingText = " ";
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(loadingText);

                // Resuming resets the player and prepares the current station's stream from
                // scratch instead of calling start().
                mediaPlayer.reset();
                loadStation();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                preparePlayback();
                playButton.setText("II PAUSE");
                // Set before onPrepared fires, so RefreshRunnable does not start a second
                // preparation while this one is pending; onError sets it back to false.
                isPlaying = true;

                // Statistics are fetched one second later, only for stations with chat. The check
                // runs when the task fires, so it sees the station selected at that moment.
                timer.schedule(new TimerTask() {
                    public void run() {
                        if (chatRoomId.length() <= 3)
                            new FetchStatsTask().execute();
                    }
                }, 1000);
            }
        });

        // MENEKAN TOMBOL PREVIOUS
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingText = " ";
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(" ");

                mediaPlayer.stop();
                mediaPlayer.reset();

                // Wraps backwards: with 5 stations, index 0 becomes 4 and index 3 becomes 2.
                int panjangStations = stationIndex == 0 ? stations.size() : stationIndex;
                stationIndex = panjangStations - 1;

                loadStation();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                preparePlayback();

                // Same delayed statistics refresh as in play, but after two seconds.
                timer.schedule(new TimerTask() {
                    public void run() {
                        if (chatRoomId.length() <= 3)
                            new FetchStatsTask().execute();
                    }
                }, 2000);

                // Changing station closes the chat panel and resets its label and icons, so the
                // chat button checks the gate again for the new station.
                chatPanel.setVisibility(View.GONE);
                btnChat.setText("CHAT");
                chatVisible = false;
                chatOpenIcon.setVisibility(View.VISIBLE);
                chatCloseIcon.setVisibility(View.GONE);
            }
        });

        // MENEKAN TOMBOL NEXT
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingText = " ";
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(" ");
                mediaPlayer.reset();

                // Wraps forwards: with 5 stations, index 4 becomes 0 and index 2 becomes 3.
                if (stationIndex == stations.size() - 1) stationIndex = 0;
                else stationIndex++;

                loadStation();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                preparePlayback();
                timer.schedule(new TimerTask() {
                    public void run() {
                        if (chatRoomId.length() <= 3)
                            new FetchStatsTask().execute();
                    }
                }, 2000);

                chatPanel.setVisibility(View.GONE);
                btnChat.setText("CHAT");
                chatVisible = false;
                chatOpenIcon.setVisibility(View.VISIBLE);
                chatCloseIcon.setVisibility(View.GONE);
            }
        });

        Button btnTV = findViewById(R.id.btn_tv);
        btnTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disconnects the chat socket on a background thread before leaving the radio
                // screen.
                AsyncTask.execute(new SocketDisconnectTask(socket));

                loadingText = "";
                // Hands control back to the main screen on channel 300 with radio mode off; the
                // same channel is then selected on the wheel.
                ZantrioZ.channel = 300;
                ZantrioZ.savedChannel = 300;
                ZantrioZ.radioMode = false;

                if (isPlaying) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                // The player is reset and released whatever isPlaying says; stop is called only
                // when it was playing.
                mediaPlayer.reset();
                mediaPlayer.release();
                // The next opening of this screen starts at the first station, because
                // stationIndex is static.
                stationIndex = 0;

                // onDestroy also stops RefreshRunnable, which would retry the released player and
                // keep fetching stats.
                onDestroy();
                // Back to the running main screen (below this one), not a new ZantrioZ.
                Intent home = new Intent(Radio.this, ZantrioZ.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);
                CommandSender.sendDelayed(250);
                ZantrioZ.channelWheel.selectChannel(300);

                finish();
            }
        });

        // First statistics fetch, run whatever the station's frequency is.
        new FetchStatsTask().execute();

        // buat chat realtime
        messageInput = findViewById(R.id.txt_message);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT);
        Button btnSend = findViewById(R.id.btn_send);

        // Example: displayName "dx" with wargaChannel "7" gives "dx(7)", and an empty wargaChannel
        // leaves just "dx".
        nickname = ZantrioZ.wargaChannel.length() <= 0 ? ZantrioZ.displayName : ZantrioZ.displayName + "(" + ZantrioZ.wargaChannel + ")";
        chatPanel = findViewById(R.id.chat_panel);
        chatPanel.setVisibility(View.GONE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace is not sent. Any other input is sent exactly as
                // typed, including surrounding spaces.
                boolean hasText = messageInput.getText().toString().trim().length() > 0;
                if (hasText) {
                    String messageText = messageInput.getText().toString();
                    socket.emit("messagedetection", nickname, messageText);
                    messageInput.setText("");
                }
            }
        });

        // buat chat realtime
        messages = new ArrayList<>();
        messageList = findViewById(R.id.msg_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(new DefaultItemAnimator());

        try {
            // The chat server address comes from the zantrioz.chat system property, with a
            // built-in default.
            socket = IO.socket(System.getProperty("zantrioz.chat", "http://chat.station-host.example:3000"));
            // The connect runs on a background thread, and join is emitted right after without
            // waiting for the connection.
            AsyncTask.execute(new SocketConnectTask(socket));
            socket.emit("join", nickname);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Socket listeners are called off the UI thread, so each one posts its UI work through
        // runOnUiThread.
        socket.on("userjoinedthechat", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first argument is taken as the name of the user who joined.
                        String data = (String) args[0];
                        Toast.makeText(Radio.this, data+" Gabung Chat", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        socket.on("userdisconnect", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        socket.on("message", new Emitter.Listener() {

            @Override
            public void call(final Object... args) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each message event carries a JSON object with senderNickname and
                        // message. A missing key throws JSONException, and the message is then
                        // neither added to the list nor announced with a sound.
                        JSONObject data = (JSONObject) args[0];
                        try {
                            String nickname = data.getString("senderNickname");
                            String message = data.getString("message");

                            ListItem m = new ListItem(nickname, message);
                            messages.add(m);

                            // The notification sound plays only for others' messages: the sender
                            // nickname differs from the one this screen sends under.
                            if (!Objects.equals(nickname, Radio.this.nickname))
                                soundPool.play(notificationSoundId, 1.0f, 1.0f, 5, 0, 1.0f);

                            // A new adapter over the whole list is installed for every message,
                            // and the list scrolls to the newest entry.
                            messageAdapter = new ChannelListAdapter(messages);
                            messageAdapter.notifyDataSetChanged();
                            messageList.setAdapter(messageAdapter);
                            messageList.scrollToPosition(messages.size() - 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    } // onCreate function end

    @Override
    protected void onResume() {
        super.onResume();
        // start() is valid only on a prepared stream; the first one starts in onPrepared.
        if (isPlaying) mediaPlayer.start();
    }

    // inner class
    final class FetchStatsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a background thread. It downloads the statistics JSON and stores songtitle and
         * currentlisteners from each entry of streams, so with streams [A, B] the title and count
         * of B are shown.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The statistics address comes from the zantrioz.stats system property, with a
                // built-in default.
                JSONObject json = fetchJson(System.getProperty("zantrioz.stats", "http://203.0.113.10:8000/statistics?json=1"));
                try {
                    JSONArray arrStream = json.getJSONArray("streams");
                    for (int a = 0; a < arrStream.length(); a++) {
                        JSONObject detailStream = arrStream.getJSONObject(a);
                        String judul = detailStream.getString("songtitle");
                        String dengar = detailStream.getString("currentlisteners");
                        Log.e("Constraints", "judul: " + judul + ", dengar: " + dengar);

                        songTitle = judul;
                        listenerCount = dengar;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and writes the stored title and count even
         * when that fetch failed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            statusText.setText(songTitle);
            listenersView.setText(listenerCount);
        }
    }

    // helper public method
    @Override
    public void onBackPressed() { // supaya tidak bisa di backpress
    }

    /**
     * Expects an idle player, as after creation or reset(): otherwise setDataSource throws
     * IllegalStateException, which the catch below drops. Each call replaces both listeners.
     */
    void preparePlayback() { // pasang listener lalu siapkan stream secara async
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { //onError listener interface
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                // Resets the player to idle so that the next preparePlayback, from a button or
                // from RefreshRunnable, can set a data source again.
                mp.reset();
                statusText.setText("Loading gagal, silahkan geser");

                progressBar.setVisibility(View.INVISIBLE);

                // False lets RefreshRunnable retry this station on its next run.
                isPlaying = false;
                // Returning false reports the error as unhandled, so MediaPlayer then calls the
                // completion listener, and none is set here.
                return false;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // onPrepared listener interface
            public final void onPrepared(MediaPlayer mp) {
                // Playback starts here rather than after prepareAsync, because the stream can only
                // play once it is prepared.
                mp.start();
                progressBar.setVisibility(View.INVISIBLE);
                isPlaying = true;
                playButton.setText("II PAUSE");

            }
        });

        try {
            mediaPlayer.setDataSource(streamUrl); // incoming url
            mediaPlayer.prepareAsync(); // returns void
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // error diabaikan
        }
    }

    // Global Variables & Assign Methods
    private static MediaPlayer mediaPlayer;

    @SuppressWarnings("deprecation")
    private SoundPool assignSoundPool() {
        SoundPool pool;

        // Up to four sounds can play at once on the music stream; the last argument is the
        // sample-rate quality, where 0 is the default.
        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        // load works asynchronously; the returned id is kept for the play calls in the message
        // listener.
        notificationSoundId = pool.load(this, R.raw.notify_top, 1);
        return pool;
    }

    private void assignPlayer() {
        if (mediaPlayer != null) mediaPlayer.release(); // the player of an earlier instance
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Wraps preparePlayback for the one-time Timer start in onCreate; the task runs on the Timer's
     * own thread.
     */
    private TimerTask timerTask() {
        return new TimerTask() {
            public void run() {
                preparePlayback();
            }
        };
    }

    //onPause
    @Override
    protected void onPause(){
        // The player is left running here, so only pause, the TV button or destroy stop it.
        super.onPause();
    }

    //ondestroy function
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen no longer controls its chat, sounds, refresh or player: all end here.
        socket.off();
        AsyncTask.execute(new SocketDisconnectTask(socket));
        soundPool.release();
        // cancel discards any stats fetch or first preparation still waiting on the timer.
        timer.cancel();
        // A null token removes every pending callback, which ends the RefreshRunnable loop.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    // Helper Private Functions
    private static String readAll(Reader rd) throws IOException {
        // Reads one char at a time until the reader returns -1 and returns all of it. An empty
        // body gives an empty string, which the JSONObject constructor then rejects with
        // JSONException.
        StringBuilder sb = new StringBuilder();
        int cp;
        do {
            cp = rd.read();
            if (cp == -1) break;
            sb.append((char) cp);
        } while (true);
        return sb.toString();
    }

    private static JSONObject fetchJson(String url) throws IOException, JSONException {
        InputStream is = new URL(url).openStream();
        try {
            // The body is decoded as UTF-8 whatever charset the server declares.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            return new JSONObject(readAll(rd));
        }
        finally {
            // Runs in finally, so the stream is closed even when reading or parsing throws.
            is.close();
        }
    }
}
