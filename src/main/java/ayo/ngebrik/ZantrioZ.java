/*
 * Main activity of the walkie-talkie client and holder of the app's shared state: almost
 * everything lives in static fields that the socket threads, timer tasks, dialogs and listener
 * classes read and write directly. onCreate builds the UI and runs start on a background thread,
 * which derives the identity, loads settings and logs in. power(true) opens three sockets through
 * connectToServer. Incoming replies, user list changes and events land in static fields, and
 * refreshDisplay, run every 100 ms by GameLoopTask, copies them to the views on the main thread
 * through redraw.
 */
package ayo.ngebrik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

import ayo.ngebrik.radio.Radio;
import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.AudioPlayerThread;
import unnamed.ChannelDialog;
import unnamed.ChannelWheel;
import unnamed.CommandSender;
import unnamed.DatabaseHelper;
import unnamed.EventDispatcher;
import unnamed.FrameReader;
import unnamed.GameLoopTask;
import unnamed.GameTickTask;
import unnamed.InputReader;
import unnamed.NameEditDialog;
import unnamed.NameGradeDialog;
import unnamed.OutputWriter;
import unnamed.StatusItem;
import unnamed.TermsDialog;
import unnamed.VoiceSession;

/**
 * Main screen: channel wheel, power, push-to-talk, user list and the state shared with the helper
 * classes, which read and write the static fields below.
 */
public class ZantrioZ extends Activity {

    /** Connection watchdog, run by GameLoopTask. */
    public static final class LatencyProbe {
        /**
         * Setting reconnectPending before the thread starts keeps later ticks from starting a
         * second attempt; ConnectRunnable clears it when the attempt ends, so a failed attempt is
         * retried on a later tick while power stays on.
         */
        public void update() {
            if (powerOn && (!socketsOpen || !connected) && !reconnectPending && !connectPending && appContext != null) {
                reconnectPending = true;
                new Thread(new ConnectRunnable((ZantrioZ) appContext)).start();
            }
        }
    }

    public interface UpdateListener { void update(); }
    public interface RefreshListener { void refresh(); }

    // voice server protocol
    public static final byte[] controlStartTag = "<C>".getBytes();
    public static final byte[] controlEndTag = "</C>".getBytes();
    public static final byte[] frameInfoStartTag = "#O#".getBytes();
    public static final byte[] frameInfoEndTag = "#H#".getBytes();
    public static final byte[] audioFrameTag = "<AUDIO>|".getBytes();
    public static final byte[] endOfStreamTag = "<EOS>".getBytes();
    public static final int sampleRate = 11025;
    /**
     * Each tone has rate / 5 samples, 2205 at 11025 and 3200 at 16000, of two bytes each; see
     * tone.
     */
    public static final byte[] endTone11025 = tone(11025);
    public static final byte[] endTone16000 = tone(16000);
    public static final String handshakeCommand = "me", identityCommand = "nama", versionCommand = "ver",
            timedMuteCommand = "mute", unmuteCommand = "unmute", permitCommand = "ijin", muteCommand = "diam",
            timeCommand = "waktu", labelCommand = "warga", kickCommand = "lepas", roomCommand = "room",
            closeCallCommand = "tutup", activeCountCommand = "aktif";
    public static final int versionValue = 138;
    public static final String clientTag = "ZZ";
    /** The own user entry, built afresh whenever a sender writes it. */
    public static final Object handshakeValue = new Object() {
        @Override
        public String toString() {
            return ownEntry();
        }
    };
    public static volatile String pendingCommand = "";
    public static int serverPort;
    /**
     * Random from 1 to Integer.MAX_VALUE, drawn per connection; it names all three sockets, and
     * putEntry compares it with column 0 to find the own entry.
     */
    public static volatile long sessionId;
    public static BufferedWriter writer;
    public static BufferedReader reader;
    /**
     * -1 until readReplies reads a numeric line.
     */
    public static volatile int writeResult = -1;
    /**
     * Volatile because socket threads, timer tasks and the UI thread all read and write these
     * flags.
     */
    public static volatile boolean powerOn, connected, socketsOpen, sending, connectPending, reconnectPending;
    public static boolean controlPaused, joinAllowed = true;
    public static VoiceSession voiceSession;
    public static OutputWriter audioWriter;
    public static LatencyProbe latencyProbe = new LatencyProbe();
    public static UpdateListener updateListener;
    public static RefreshListener refreshListener;
    /**
     * Control, event and audio sockets in that order; empty rather than null when disconnected, so
     * disconnect can loop without a check.
     */
    private static Socket[] sockets = new Socket[0];
    private static InputReader inputReader;
    private static FrameReader frameReader;
    private static AudioPlayerThread player;

    // account
    public static Context appContext;
    public static String rawCode = "", derivedCode = "", userId = "", userKey = "", nickname = "", displayName = "";
    public static String email = "", profilePhoto, address = "", detail = "", pendingLocation = "", accountEmail = "?";
    /**
     * Only index 10 is written here, with the subscriber id or an empty string.
     */
    public static final String[] imsiList = new String[11];
    public static int points, grade, netControlChannel, statusCode;
    /**
     * Set in afterLogin from netControlChannel: 400 makes both moderator and admin, 12 only
     * moderator, 0 neither.
     */
    public static boolean isAdmin, isModerator, blocked, registered, gantiNc;
    public static String wargaChannel = "", updateMessage;
    public static ArrayList<StatusItem> statuses = new ArrayList<>();
    public static String currentStatusKey = "", currentStatusLabel = "";
    public static int currentStatusIndex;
    public static boolean showPoints, showPhone, showPhoto, showExtras;
    public static double latitude, longitude;
    public static String locationString = "", savedLocation = "", savedCoordinates = "";
    public static DatabaseHelper databaseHelper;

    // channels
    public static final String[] channelNames = new String[1001];
    public static final boolean[] channelHasNc = new boolean[1001];
    public static volatile int channel, savedChannel;
    /**
     * Bounds that nextChannel and previousChannel wrap between.
     */
    public static int minChannel = 1, maxChannel = 999, standbyChannel, radioChannel, masukChannel, targetChannel;
    public static boolean channelLocked = true, awaitingReply, radioMode, scanPending, dialogActive, channelDialogActive;
    public static volatile boolean scanStopped = true;
    public static String selectedChannel = "";
    public static int minUsers = 1, restrictedChannel1 = 300, restrictedChannel2 = -1, restrictedChannel3 = -1,
            restrictedChannel4 = -1, restrictedChannel5 = -1, restrictedChannel6 = -1;
    public static ChannelWheel channelWheel;

    // talking and listening
    public static volatile boolean talking, transmitting, receiving, muted, privateActive, pushToTalkMode, pendingRelease;
    public static int talkTicks, talkLimit = 60, talkGrace = 3, pressCount, holdCounter, activityTicks, statusTicks;
    public static boolean ncMode, shareMode, blinkEnabled, blinkOn, hintVisible, hintPinned;
    public static int frameCount, entryCounter, bonusCountdown, actionCooldown, sendPointsCooldown, sendDelayTicks, configValue;
    public static volatile boolean sendPending, sendPointsEnabled = true;
    /**
     * Nobody is talking while lastSpeak is not positive; refreshDisplay puts a fresh placeholder
     * back after a second of silence.
     */
    public static volatile EventDispatcher activeSpeaker = new EventDispatcher("", "", "0", "0");
    public static String speakerId = "", speakerName = "", lastSpeakerName = "", speakerCode = "", speakerCallsign = "";
    public static boolean speakerActive;
    public static String senderCallsign = "", senderGroup = "", privateCode = "";
    public static SoundPool soundPool;
    public static int soundStart, soundEnd, tickSound, timeoutSound, beepSound, notifySound;
    public static ImageView talkIcon;
    public static View talkBackground;
    private static long micLevel;

    // events shown by refreshDisplay
    public static volatile String statusText = " ", historyText = "", popupMessage = "", previewText = "";
    public static int historyCount;
    /**
     * Work inversely to the other event flags: a writer clears the flag after setting the text,
     * and redraw sets it back to true when it shows the toast.
     */
    public static volatile boolean popupHandled = true, previewHandled = true, userListChanged, newUserJoined;
    /**
     * redraw clears each flag before acting, so two events arriving between redraws are shown
     * once; inCall instead is compared with shownInCall.
     */
    public static volatile boolean inviteReceived, shareInviteReceived, pointReceived, bonusReceived, inCall, callConnected;
    public static String inviteChannel = "", inviteSender = "", inviteSenderId = "", selectedWarga = "", selectedWargaId = "";
    public static String pointInfo = "", pointMessage = "", callPeerLabel = "", callStartTime = "", callInfo = "";
    public static int callCode, closingCallCode, joinPoints;
    public static boolean joinToggle, serviceRunning;
    public static String messageText = "", activeMessage = "", selectedUrl = "";
    /**
     * Shared by both mute-seconds dialogs; each dialog replaces it before showing, and its
     * listener reads whichever field is stored when the button is clicked.
     */
    public static EditText numberInput;
    /**
     * Each element is the split columns of one entry; all access goes through synchronized(users)
     * because reader threads change the list while redraw copies it.
     */
    private static final ArrayList<String[]> users = new ArrayList<>();
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Last values redraw acted on, so changes to inCall and joinToggle are handled once each, and
     * updateShown limits the update dialog to once per process.
     */
    private static boolean shownJoinToggle, shownInCall, updateShown;

    public ApiClient apiClient;
    public String selectedLabel = "";
    public double selectedDistanceKm;
    public AlertDialog talkModeDialog;
    public Toast timedToast;
    public TextView nameView;
    private TextView channelLabel, statusView, historyView, speakerView, pointsView;
    private ProgressBar micBar;
    private ArrayAdapter<String[]> userAdapter;
    private GoogleSignInClient signInClient;
    private Timer timer;
    private long powerOnTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static methods, timer tasks and listeners reach this activity through appContext, so it
        // is set before anything below starts work that reads it.
        appContext = this;
        // The dialogs call the API from their click handlers.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // When blocked, the wheel, step, scan and keypad controls do nothing and press refuses to
        // start talking; the lock button still works.
        blocked = AppUtils.isRooted() || AppUtils.isAppInstalled(this);
        setContentView(R.layout.activity_main);
        channelLabel = findViewById(R.id.channel_label);
        statusView = findViewById(R.id.status_text);
        historyView = findViewById(R.id.history_text);
        speakerView = findViewById(R.id.speaker_name);
        nameView = findViewById(R.id.name_view);
        pointsView = findViewById(R.id.points_view);
        micBar = findViewById(R.id.mic_level);
        talkIcon = findViewById(R.id.talk_icon);
        talkBackground = findViewById(R.id.talk_background);
        channelWheel = new ChannelWheel(this);
        ((FrameLayout) findViewById(R.id.channel_wheel_holder)).addView(channelWheel);
        channelWheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheel(newVal));
        channelWheel.setEnabled(!blocked);
        findViewById(R.id.power_button).setOnClickListener(v -> power(!powerOn));
        // Stepping is refused while talking or muted; the new channel goes out 250 ms later
        // through CommandSender.sendDelayed.
        findViewById(R.id.next_button).setOnClickListener(v -> { if (!talking && !muted && !blocked) { nextChannel(); CommandSender.sendDelayed(250); } });
        findViewById(R.id.previous_button).setOnClickListener(v -> { if (!talking && !muted && !blocked) { previousChannel(); CommandSender.sendDelayed(250); } });
        // scanStopped true means no scan is running, so the tap starts one with mode 1; otherwise
        // mode 0 stops it and resends the channel.
        findViewById(R.id.scan_button).setOnClickListener(v -> { if (!blocked) setScanMode(scanStopped ? 1 : 0); });
        findViewById(R.id.lock_button).setOnClickListener(v -> { channelLocked = !channelLocked; updateChannelLabel(); });
        findViewById(R.id.keypad_button).setOnClickListener(v -> { if (!blocked) { channelDialogActive = true; new ChannelDialog(this).show(); } });
        talkBackground.setOnTouchListener(this::onTalkTouch);
        speakerView.setOnClickListener(v -> speakerActions());
        // Each row writes seven values into its text views, and UserRowClickListener reads them
        // back from the tapped view.
        userAdapter = new ArrayAdapter<String[]>(this, R.layout.user_row, new ArrayList<>()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.user_row, parent, false);
                String[] u = getItem(position);
                int[] ids = {R.id.row_id, R.id.row_label, R.id.row_name, R.id.row_flags, R.id.row_latlng, R.id.row_place, R.id.row_url};
                // Label example: columns 1 "A", 3 "2", 4 "150", 5 "S" and 10 "hi" give A  G2  150
                // S  "hi"; an empty column 10 drops the quoted part. putEntry's padding guarantees
                // index 10.
                String[] text = {u[0], u[1] + "  G" + u[3] + "  " + u[4] + "  " + u[5] + (u[10].isEmpty() ? "" : "  \"" + u[10] + "\""),
                        u[2], u[6], u[7], u[8], u[9]};
                for (int i = 0; i < ids.length; i++) ((TextView) view.findViewById(ids[i])).setText(text[i]);
                return view;
            }
        };
        ListView userList = findViewById(R.id.user_list);
        userList.setAdapter(userAdapter);
        userList.setOnItemClickListener(new UserRowClickListener(this));

        // Up to five sounds at once; the ids returned by load are what play takes later.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundStart = soundPool.load(this, R.raw.sound_start, 1);
        soundEnd = soundPool.load(this, R.raw.sound_end, 1);
        tickSound = soundPool.load(this, R.raw.tick, 1);
        timeoutSound = soundPool.load(this, R.raw.timeout, 1);
        beepSound = soundPool.load(this, R.raw.beep, 1);
        notifySound = soundPool.load(this, R.raw.notify_top, 1);
        // Built once and reused; setTalkMode changes its message text instead of building a new
        // dialog.
        talkModeDialog = new AlertDialog.Builder(this).setTitle("Mode bicara").setMessage(talkModeText())
                .setPositiveButton("Tahan", new HoldTalkModeListener(this)).setNegativeButton("Tekan sekali", new ToggleTalkModeListener(this))
                .setNeutralButton("Tutup", new TalkModeCancelListener(this)).create();

        signInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        // Restores email and photo from the last Google sign-in, or clears them when there is
        // none.
        setAccount(this, GoogleSignIn.getLastSignedInAccount(this));
        // Must exist before the thread started below reaches saveState through afterLogin.
        databaseHelper = new DatabaseHelper(this);
        SharedPreferences prefs = getSharedPreferences("zantrioz", MODE_PRIVATE);
        pushToTalkMode = prefs.getBoolean("toggle", false);
        showPoints = prefs.getBoolean("points", true);
        showPhone = prefs.getBoolean("phone", false);
        showPhoto = prefs.getBoolean("photo", false);
        showExtras = true; // the profile's audio effect toggles (API 19+, below minSdk)
        detail = pendingLocation;
        updateListener = this::refreshState;
        refreshListener = () -> userListChanged = true;
        // Login does network work, so it runs off the main thread.
        new Thread(this::start).start();
        timer = new Timer(true);
        // Both tasks run on the timer's daemon thread; GameLoopTask drives refreshDisplay and the
        // LatencyProbe every 100 ms.
        timer.schedule(new GameTickTask(), 1000L, 1000L);
        timer.schedule(new GameLoopTask(), 100L, 100L);
    }

    @Override
    protected void onDestroy() {
        // The timer stops first so no task runs on a torn-down activity; power-off and clearing
        // appContext happen only if no newer instance has replaced appContext.
        timer.cancel();
        if (appContext == this) {
            power(false);
            appContext = null;
        }
        super.onDestroy();
    }

    /** Identity, settings, login; an unknown user registers first. */
    private void start() {
        String id = null;
        try {
            // Without the phone permission these calls throw, and the catch leaves id null and
            // index 10 empty.
            TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            id = telephony.getDeviceId();
            String imsi = telephony.getSubscriberId();
            imsiList[10] = imsi == null ? "" : imsi;
        } catch (Exception e) {
            imsiList[10] = "";
        }
        // A device id that passes isValidCardNumber goes through decodeVersionCode; otherwise the
        // ANDROID_ID goes through decodeHexCode, and String.valueOf turns a null id into the text
        // null.
        if (id != null && AppUtils.isValidCardNumber(id)) {
            rawCode = id;
            NameGradeDialog.decodeVersionCode();
        } else {
            rawCode = String.valueOf(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            NameGradeDialog.decodeHexCode();
        }
        // Reads derivedCode, so the decode call above must run first.
        userId = userKey = derivedCode;
        apiClient = new ApiClient();
        // If loadSettings fails, start returns with no login and no dialog.
        if (!apiClient.loadSettings()) return;
        // A positive result continues on this thread; zero or less shows TermsDialog, and redraw
        // later reruns afterLogin when registered is set.
        if (apiClient.login() > 0) {
            afterLogin();
        } else {
            runOnUiThread(() -> new TermsDialog(this).show());
        }
    }

    private void afterLogin() {
        apiClient.loadChannels();
        statuses = apiClient.loadStatuses();
        isModerator = netControlChannel > 0;
        isAdmin = netControlChannel == 400;
        statusCode = isModerator ? 400 : 0;
        ncMode = isModerator;
        senderCallsign = nickname;
        senderGroup = wargaChannel;
        savedChannel = channel;
        saveState();
        updateChannelLabel();
        // afterLogin runs on a background thread from start or redraw, so the view update is
        // posted.
        runOnUiThread(this::refreshState);
    }

    private void onWheel(int value) {
        channel = value;
        savedChannel = value;
        awaitingReply = true;
        updateChannelLabel();
        // Reaching radioChannel opens Radio; a radioChannel of 0 or less never matches.
        if (value == radioChannel && radioChannel > 0) {
            radioMode = true;
            startActivity(new Intent(this, Radio.class));
        }
    }

    /** Power on connects through ConnectRunnable; power off disconnects and logs out. */
    private void power(boolean on) {
        // A call with the current state does nothing.
        if (on == powerOn) return;
        powerOn = on;
        if (on) {
            powerOnTime = System.currentTimeMillis();
            connectPending = true;
            new Thread(new ConnectRunnable(this)).start();
        } else {
            disconnect();
            // Example: 90500 ms since power-on gives 90 seconds; apiClient is still null if start
            // has not reached it, and then no logout is sent.
            final long seconds = (System.currentTimeMillis() - powerOnTime) / 1000L;
            if (apiClient != null) new Thread(() -> apiClient.logout(seconds)).start();
        }
        statusText = on ? "ON" : "OFF";
    }

    public static void connectToServer() {
        // Closes whatever an earlier connection left, so each attempt starts with no sockets and
        // an empty user list.
        disconnect();
        try {
            // The system property overrides the host when set; otherwise the host of ApiClient's
            // baseUrl is used. serverPort must already hold the port.
            String host = System.getProperty("zantrioz.voice", new URL(new ApiClient().baseUrl).getHost());
            sessionId = 1L + new Random().nextInt(Integer.MAX_VALUE);
            String[] kinds = {"ctl", "evt", "aud"};
            Socket[] opened = new Socket[3];
            // Each socket first sends its kind and the shared id, for example ctl 12345 followed
            // by a newline, so all three carry the same session.
            for (int i = 0; i < 3; i++) {
                opened[i] = new Socket(host, serverPort);
                OutputStream out = opened[i].getOutputStream();
                out.write((kinds[i] + " " + sessionId + "\n").getBytes());
                out.flush();
            }
            // sockets is replaced only after all three have connected.
            sockets = opened;
            writer = new BufferedWriter(new OutputStreamWriter(opened[0].getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(opened[0].getInputStream()));
            // A local copy lets readReplies check later whether its reader is still the current
            // one.
            final BufferedReader replies = reader;
            new Thread(() -> readReplies(replies)).start();
            // The event stream feeds InputReader, incoming audio goes through FrameReader to the
            // player, and outgoing audio goes out through OutputWriter.
            inputReader = new InputReader(opened[1].getInputStream());
            inputReader.start();
            player = new AudioPlayerThread();
            player.start();
            frameReader = new FrameReader(opened[2].getInputStream(), player);
            frameReader.start();
            audioWriter = new OutputWriter(opened[2].getOutputStream());
            audioWriter.start();
            voiceSession = new VoiceSession();
            voiceSession.start();
            // The flags turn true only after every thread has started, which is what stops
            // LatencyProbe from retrying.
            connected = true;
            socketsOpen = true;
            pendingCommand = "ch";
            CommandSender.flushPending();
            CommandSender.sendIdentity();
            CommandSender.sendVersion();
            // Resends the channel after 300 ms and marks the user list for redraw.
            resetChannelDelayed(300);
            userListChanged = true;
        } catch (Exception e) {
            // Both flags end false, so LatencyProbe retries on a later tick while power stays on.
            e.printStackTrace();
            connected = false;
            socketsOpen = false;
        }
    }

    /** ctl replies: a number answers the last activeCountCommand query. */
    private static void readReplies(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    // Non-numeric lines are skipped; a line " 42 " sets writeResult to 42.
                    writeResult = Integer.parseInt(line.trim());
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Only the current reader marks the sockets closed, so a reader replaced by a newer
        // connection ends without touching the new state.
        if (in == reader) socketsOpen = false;
    }

    private static void disconnect() {
        // The flags drop before the sockets close, so other threads see the disconnect first.
        connected = false;
        socketsOpen = false;
        talking = false;
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
        sockets = new Socket[0];
        // Threads are told to stop through their flags and are not waited for.
        if (inputReader != null) inputReader.stopped = true;
        if (frameReader != null) frameReader.stopped = true;
        if (player != null) player.stopRequested = true;
        if (audioWriter != null) audioWriter.finished = true;
        if (voiceSession != null) voiceSession.finished = true;
        synchronized (users) {
            users.clear();
        }
        userListChanged = true;
    }

    /** Own entry, in the user list's format; the server fills in the session and the flags. */
    static String ownEntry() {
        // Example: sessionId 7, displayName A, nickname n, grade 1, points 20, status S and empty
        // other fields give 7;A;n;1;20;S;;;;; with 11 columns. With showPoints off, column 4 is
        // "-".
        return sessionId + ";" + displayName + ";" + nickname + ";" + grade + ";" + (showPoints ? String.valueOf(points) : "-")
                + ";" + currentStatusLabel + ";;" + locationString + ";" + savedLocation + ";"
                + (showPhoto && profilePhoto != null ? profilePhoto : "") + ";" + activeMessage;
    }

    private static byte[] tone(int rate) {
        // Example at 11025: 2205 samples in 4410 bytes, each a 1200 Hz sine of amplitude 6000
        // stored low byte first.
        byte[] pcm = new byte[rate / 5 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (6000 * Math.sin(2 * Math.PI * 1200 * i / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    // user list (types 30 to 33)
    private static void putEntry(String entry) {
        // The eleven semicolons guarantee at least twelve columns, so u[6] and u[10] exist even
        // for short entries; the -1 limit keeps empty trailing columns.
        String[] u = (entry + ";;;;;;;;;;;").split(";", -1);
        // An entry with an empty id column, such as the empty string from an empty list, is
        // skipped.
        if (u[0].isEmpty()) return;
        // For the own entry, an m in the flags column sets muted.
        if (u[0].equals(String.valueOf(sessionId))) muted = u[6].contains("m");
        synchronized (users) {
            // A known id is replaced in place and keeps its list position; a new id is appended.
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i)[0].equals(u[0])) {
                    users.set(i, u);
                    return;
                }
            }
            users.add(u);
        }
    }

    public static void addUserEntry(String entry) {
        putEntry(entry);
    }

    public static void updateUserEntry(String entry) {
        putEntry(entry);
    }

    public static void parseUserList(String list) {
        synchronized (users) {
            users.clear();
        }
        // Example: "1;A|2;B" clears the list and adds two users.
        for (String entry : list.split("\\|")) putEntry(entry);
    }

    public static void removeUserById(long id) {
        synchronized (users) {
            // Walking backwards means a removal does not skip the next element; every row with
            // that id goes.
            for (int i = users.size() - 1; i >= 0; i--) {
                if (users.get(i)[0].equals(String.valueOf(id))) users.remove(i);
            }
        }
    }

    /** Runs on every GameLoopTask tick and redraws on the UI thread. */
    public static void refreshDisplay() {
        final ZantrioZ z = appContext instanceof ZantrioZ ? (ZantrioZ) appContext : null;
        // Returns once the activity is gone, so ticks after onDestroy change nothing.
        if (z == null) return;
        EventDispatcher speaker = activeSpeaker;
        // The speaker counts as gone after more than 1000 ms without a new setPendingEntry.
        if (speaker.lastSpeak > 0 && System.currentTimeMillis() - speaker.lastSpeak > 1000L) {
            activeSpeaker = new EventDispatcher("", "", "0", "0");
        }
        if (!talking) {
            pressCount = 0;
            pendingRelease = false;
        }
        // configValue is a one-shot request: it is copied to sendDelayTicks, flagged through
        // sendPending, then cleared.
        if (configValue > 0) {
            sendDelayTicks = configValue;
            sendPending = true;
            configValue = 0;
        }
        // Example: a warga member (300) at grade 2 (360) on an NC channel (600) gets 1260; a
        // non-member at grade 0 on a channel without NC gets 60.
        talkLimit = (wargaChannel.length() > 0 ? 300 : 60) + 180 * grade
                + (channel >= 0 && channel < channelHasNc.length && channelHasNc[channel] ? 600 : 0);
        // Views may only be touched on the main thread, so drawing is posted there.
        ui.post(z::redraw);
    }

    private void redraw() {
        statusView.setText(statusText);
        pointsView.setText("Poin: " + points);
        EventDispatcher speaker = activeSpeaker;
        speakerView.setText(speaker.lastSpeak > 0 ? speaker.name : "");
        speakerView.setAlpha(blinkOn ? 0.5f : 1f);
        // Example: micLevel 2500 fills half the bar, and 5000 or more fills it.
        micBar.setProgress((int) Math.min(100, micLevel / 50));
        // The overlay's fields are updated only while its service runs and its views exist.
        if (serviceRunning && Melayang.channelText != null) {
            Melayang.channelText.setText("CH " + channel);
            Melayang.expandedTitle.setText(speaker.lastSpeak > 0 ? speaker.name : displayName);
            Melayang.expandedStatus.setText(statusText);
            Melayang.timerText.setText(talking ? String.valueOf(talkTicks) : "");
            Melayang.iconImage.setImageResource(talking ? R.drawable.mic_black : R.drawable.mic);
        }
        if (userListChanged) {
            // The flag is cleared before the copy, so a change during the copy sets it again for
            // the next tick.
            userListChanged = false;
            userAdapter.clear();
            synchronized (users) {
                userAdapter.addAll(users);
            }
        }
        if (!popupHandled) {
            popupHandled = true;
            // Made here and repeated by PopupToastTimer rather than shown once.
            timedToast = Toast.makeText(this, popupMessage, Toast.LENGTH_LONG);
            new PopupToastTimer(this).start();
        }
        if (!previewHandled) {
            previewHandled = true;
            Toast.makeText(this, previewText, Toast.LENGTH_SHORT).show();
        }
        if (inviteReceived) {
            inviteReceived = false;
            // Stored before the dialog so InviteAcceptListener finds them on click.
            selectedWarga = inviteChannel;
            selectedWargaId = inviteSenderId;
            new AlertDialog.Builder(this).setTitle("Undangan warga")
                    .setMessage(inviteSender + " mengajak anda menjadi warga channel " + inviteChannel)
                    .setPositiveButton("Terima", new InviteAcceptListener(this)).setNegativeButton("Tolak", new InviteDeclineListener(this)).show();
        }
        if (shareInviteReceived) {
            shareInviteReceived = false;
            saveState();
            Toast.makeText(this, "Status warga dicabut oleh " + inviteSender, Toast.LENGTH_LONG).show();
        }
        if (pointReceived) {
            pointReceived = false;
            // pointInfo is a label, a colon and a number, so x:15 claims 15; the claim runs off
            // the main thread.
            final int amount = Integer.parseInt(pointInfo.split(":")[1]);
            new Thread(() -> apiClient.claimBonus(amount)).start();
            Toast.makeText(this, pointMessage, Toast.LENGTH_SHORT).show();
        }
        if (bonusReceived) {
            bonusReceived = false;
            saveState();
        }
        if (inCall != shownInCall) {
            shownInCall = inCall;
            // Reacts only to a change, so the call screen starts once per call.
            if (inCall) startActivity(new Intent(this, Mute.class));
        }
        if (joinToggle != shownJoinToggle) {
            shownJoinToggle = joinToggle;
            points = joinPoints;
        }
        if (registered) {
            registered = false;
            // A registration event reruns afterLogin off the main thread.
            new Thread(this::afterLogin).start();
        }
        if (updateMessage != null && !updateShown) {
            updateShown = true;
            new AlertDialog.Builder(this).setMessage(updateMessage).setPositiveButton("Update", new StoreListingListener(this))
                    .setNegativeButton("Nanti", new UpdateCancelListener(this)).show();
        }
    }

    public static void refreshHistory() {
        if (appContext instanceof ZantrioZ) {
            final ZantrioZ z = (ZantrioZ) appContext;
            ui.post(() -> z.historyView.setText(historyText));
        }
    }

    public static void updateChannelLabel() {
        if (!(appContext instanceof ZantrioZ)) return;
        final ZantrioZ z = (ZantrioZ) appContext;
        final int ch = channel;
        // The wheel is set from the calling thread; only the label text is posted.
        channelWheel.setChannel(ch);
        ui.post(() -> {
            boolean known = ch >= 0 && ch < channelNames.length;
            // Example: channel 12 named X, with NC and the lock on, reads CH 12 X [NC] [LOCK].
            z.channelLabel.setText("CH " + ch + (known && channelNames[ch] != null ? " " + channelNames[ch] : "")
                    + (known && channelHasNc[ch] ? " [NC]" : "") + (channelLocked ? " [LOCK]" : ""));
        });
    }

    public void refreshState() {
        nameView.setText(displayName + "  " + nickname + "  " + currentStatusLabel);
        pointsView.setText("Poin: " + points);
    }

    public void saveState() {
        try {
            ContentValues row = new ContentValues();
            row.put("id", DatabaseHelper.mixChars(userKey, userKey));
            row.put("nama", displayName);
            row.put("email", email);
            row.put("warga", DatabaseHelper.mixChars(wargaChannel, userKey + "5"));
            row.put("pin", nickname);
            row.put("grade", String.valueOf(grade));
            row.put("poin", String.valueOf(points));
            // CONFLICT_REPLACE replaces a row whose key already exists instead of failing the
            // insert.
            databaseHelper.getWritableDatabase().insertWithOnConflict("zantrioz", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Preferences are written even if the database write failed.
        getSharedPreferences("zantrioz", MODE_PRIVATE).edit().putBoolean("toggle", pushToTalkMode).putBoolean("points", showPoints)
                .putBoolean("phone", showPhone).putBoolean("photo", showPhoto).apply();
    }

    public void showCenteredToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showInfoDialog(final String message) {
        showDialog("Info", message);
    }

    public static void showErrorDialog(final String message) {
        showDialog("Error", message);
    }

    private static void showDialog(final String title, final String message) {
        final Context context = appContext;
        // Does nothing once appContext is null; the dialog is built on the main thread, whichever
        // thread calls this.
        if (context != null) {
            ui.post(() -> new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show());
        }
    }

    // sounds and levels
    public static void notifyUser() {
        if (soundPool != null) soundPool.play(notifySound, 1f, 1f, 5, 0, 1f);
    }

    public static void playBeep() {
        if (soundPool != null) soundPool.play(beepSound, 1f, 1f, 5, 0, 1f);
    }

    public static void onPointReceived() {
        notifyUser();
    }

    public static void onBonusPoints() {
        notifyUser();
    }

    public static void setMicLevel(long level) {
        micLevel = level;
    }

    public static void setReceiveLevel(long level) {
        receiving = level > 0;
        if (!receiving) blinkEnabled = false;
    }

    public static void setPendingEntry(EventDispatcher entry) {
        // The stamp makes press refuse to talk and keeps the name shown until a second passes
        // without a new stamp.
        entry.lastSpeak = System.currentTimeMillis();
        activeSpeaker = entry;
    }

    /** Type 18: somebody went on air. */
    public static void startTalking() {
        receiving = true;
        blinkEnabled = true;
    }

    /** Releases the own talk. */
    public static void stopTalking() {
        talking = false;
        // released signals voiceSession; the icon reset is posted because callers may be on any
        // thread.
        if (voiceSession != null) voiceSession.released = true;
        ui.post(() -> {
            if (talkIcon != null) {
                talkIcon.setImageResource(R.drawable.mic);
                talkBackground.setBackgroundResource(R.drawable.tombol);
            }
        });
    }

    /** Stops a scan and drops the received audio still queued. */
    public static void stopThreads() {
        scanStopped = true;
        if (player != null) player.clearBuffer();
        if (frameReader != null) frameReader.resetBuffer();
    }

    // channels
    public static void setScanMode(int mode) {
        if (mode == 1) {
            scanStopped = false;
        } else {
            scanStopped = true;
            resetChannelDelayed(0);
        }
    }

    public static void resetChannelDelayed(int milliseconds) {
        savedChannel = channel;
        updateChannelLabel();
        CommandSender.sendDelayed(milliseconds);
    }

    /** Steps the channel (wrapping within min..max) and shows it; the caller sends the join, as Melayang does. */
    public static void nextChannel() {
        // Example with the default range 1 to 999: channel 999 wraps to 1, and previousChannel
        // from 1 goes to 999.
        channel = channel >= maxChannel ? minChannel : channel + 1;
        savedChannel = channel;
        updateChannelLabel();
    }

    public static void previousChannel() {
        channel = channel <= minChannel ? maxChannel : channel - 1;
        savedChannel = channel;
        updateChannelLabel();
    }

    // push-to-talk on the main screen: hold, or toggle in pushToTalkMode
    private boolean onTalkTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Every event is consumed; moves and cancels are ignored, and nothing happens while power
        // is off.
        if (!powerOn || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) return true;
        if (pushToTalkMode) {
            if (action == MotionEvent.ACTION_UP) {
                if (talking) release(); else press();
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            press();
        } else {
            release();
        }
        return true;
    }

    private void press() {
        // Checked in order: channel 300 needs privateActive, then muted, then a current speaker;
        // talking starts only after all three pass and only while connected.
        if (channel == 300 && !privateActive) {
            Toast.makeText(this, "Khusus Yang punya ijin saja yang bisa bermodulasi di CH 300", Toast.LENGTH_SHORT).show();
        } else if (muted) {
            Toast.makeText(this, "Anda sedang di diamkan", Toast.LENGTH_SHORT).show();
        } else if (activeSpeaker.lastSpeak > 0L) {
            Toast.makeText(this, "Tunggu, " + activeSpeaker.name + " sedang bicara", Toast.LENGTH_SHORT).show();
        } else if (!talking && !blocked && connected) {
            talking = true;
            talkIcon.setImageResource(R.drawable.mic_black);
            talkBackground.setBackgroundResource(R.drawable.tombol_hitam);
            soundPool.play(soundStart, 1, 1, 5, 0, 1);
            // connected is true only after connectToServer has created voiceSession.
            voiceSession.released = false;
        }
    }

    private void release() {
        if (talking) {
            stopTalking();
            soundPool.play(soundEnd, 1, 1, 5, 0, 1);
        }
    }

    /** Actions on the name of who is talking now. */
    private void speakerActions() {
        final long id;
        try {
            // Uses the live speaker's session id while someone talks, otherwise speakerId; a
            // non-numeric id means no menu appears.
            id = Long.parseLong(activeSpeaker.lastSpeak > 0 ? activeSpeaker.sessionId : speakerId);
        } catch (NumberFormatException e) {
            return;
        }
        String name = activeSpeaker.lastSpeak > 0 ? activeSpeaker.name : lastSpeakerName;
        // Items 2 and 3 exist only in the admin and moderator array.
        String[] items = isAdmin || isModerator
                ? new String[]{"Colek", "Ijin private", "Diam 20 detik", "Diam ... detik"} : new String[]{"Colek", "Ijin private"};
        new AlertDialog.Builder(this).setTitle(name).setItems(items, (d, which) -> {
            AlertDialog.Builder confirm = new AlertDialog.Builder(this).setTitle(name).setMessage(items[which] + "?")
                    .setNegativeButton("Batal", new SpeakerActionCancelListener(this));
            if (which == 0) confirm.setPositiveButton("Ya", new SpeakerPokeListener(this, id));
            if (which == 1) confirm.setPositiveButton("Ya", new SpeakerPermitListener(this, id));
            if (which == 2) confirm.setPositiveButton("Ya", new SpeakerMuteListener(this, id));
            if (which == 3) {
                // A new field is created right before the dialog that reads it.
                numberInput = new EditText(this);
                confirm.setView(numberInput).setPositiveButton("Ya", new SpeakerMuteSecondsListener(this, id));
            }
            confirm.show();
        }).show();
    }

    /** Details of a user row and its action list. */
    static void showUserActions(ZantrioZ z, String name, String id, String flags, String place) {
        LinearLayout box = new LinearLayout(z);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(z);
        // One decimal is shown, so 2.46 km prints as 2.5.
        info.setText(z.selectedLabel + "\nLokasi: " + place + "\nJarak: " + String.format("%.1f", z.selectedDistanceKm) + " km");
        Button view = new Button(z);
        view.setText("LIHAT");
        view.setOnClickListener(new UserPageListener(z, name));
        box.addView(info);
        box.addView(view);
        boolean own = name.equals(nickname);
        // The order and choice of labels must match the indexes that UserActionListener handles.
        String[] items = {own ? "Profil" : "Kirim 10 poin", flags.contains("p") && activeMessage.length() > 0 ? "Panggilan private" : "Colek (2 poin)",
                flags.contains("m") ? "Buka diam" : "Diamkan", "Ijin private", flags.contains("u") ? "Putus bicara" : "Cabut ijin",
                flags.contains("w") ? "Lepas warga" : "Ajak jadi warga"};
        // A non-numeric id throws here, and UserRowClickListener's catch turns it into its toast.
        new AlertDialog.Builder(z).setTitle(name).setView(box)
                .setItems(items, new UserActionListener(z, name, Long.parseLong(id), flags))
                .setNegativeButton("Tutup", new UserActionsCancelListener(z)).show();
    }

    static void showMuteSecondsDialog(ZantrioZ z, long id) {
        numberInput = new EditText(z);
        new AlertDialog.Builder(z).setTitle("Diam berapa detik?").setView(numberInput)
                .setPositiveButton("OK", new UserMuteSecondsListener(z, id)).setNegativeButton("Batal", new UserActionsCancelListener(z)).show();
    }

    static void setTalkMode(ZantrioZ z, int mode) {
        // Only 9 turns on press-once mode; 8 or any other value means hold.
        pushToTalkMode = mode == 9;
        z.talkModeDialog.setMessage(talkModeText());
        z.saveState();
        ui.post(z.talkModeDialog::show); // after the button's own dismiss
    }

    private static String talkModeText() {
        return pushToTalkMode ? "Sekarang: tekan sekali untuk bicara, tekan lagi untuk selesai" : "Sekarang: tahan tombol selama bicara";
    }

    static void revokeGoogleAccess(ZantrioZ z) {
        z.signInClient.revokeAccess().addOnCompleteListener(new RevokeAccessListener(z));
    }

    static void setAccount(ZantrioZ z, GoogleSignInAccount account) {
        email = account == null || account.getEmail() == null ? "" : account.getEmail();
        profilePhoto = account == null || account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();
        accountEmail = email.length() > 0 ? email : "?";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_profile) {
            new NameGradeDialog(this).show();
        } else if (id == R.id.menu_nickname) {
            dialogActive = true;
            new NameEditDialog(this).show();
        } else if (id == R.id.menu_private_message) {
            final EditText input = new EditText(this);
            input.setText(activeMessage);
            new AlertDialog.Builder(this).setTitle("Pesan privat (5 poin)").setView(input)
                    .setPositiveButton("Kirim", (d, w) -> {
                        messageText = input.getText().toString();
                        // onClick is called directly, after the text has been copied, with this
                        // dialog's own arguments.
                        new PrivateMessageListener(this).onClick(d, w);
                    }).setNegativeButton("Batal", new PrivateMessageCancelListener(this)).show();
        } else if (id == R.id.menu_info_nc) {
            startActivity(new Intent(this, Info_NC.class));
        } else if (id == R.id.menu_info_channel) {
            startActivity(new Intent(this, Info_Channel.class));
        } else if (id == R.id.menu_info_user) {
            startActivity(new Intent(this, info_user.class));
        } else if (id == R.id.menu_ganti_nc) {
            startActivity(new Intent(this, GantiNC.class));
        } else if (id == R.id.menu_radio) {
            radioMode = true;
            startActivity(new Intent(this, Radio.class));
        } else if (id == R.id.menu_overlay) {
            // The flag is set before the service starts, so redraw starts filling the overlay as
            // soon as Melayang's views exist.
            serviceRunning = true;
            startService(new Intent(this, Melayang.class));
        } else if (id == R.id.menu_talk_mode) {
            talkModeDialog.show();
        } else if (id == R.id.menu_sign_out) {
            signInClient.signOut().addOnCompleteListener(new SignOutListener(this));
        } else if (id == R.id.menu_revoke) {
            revokeGoogleAccess(this);
        } else if (id == R.id.menu_about) {
            new AlertDialog.Builder(this).setTitle("ZantrioZ").setMessage("Virtual Walkie Talkie")
                    .setPositiveButton("Keluar", new ExitListener(this)).setNeutralButton("Privasi", new PrivacyListener(this))
                    .setNegativeButton("Beri nilai", new StoreListingListener(this)).show();
        }
        return true;
    }
}
