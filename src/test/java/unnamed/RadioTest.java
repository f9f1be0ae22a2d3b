/*
 * Robolectric tests drive the Radio screen end to end against the app host's servers. up() starts
 * the servers, registers a user, and registers the three stations' stream URLs with the shadow
 * MediaPlayer. It then connects a separate socket.io client that records chat events into heard,
 * launches the main screen and waits until it reaches channel 77 and radio channel 305. Finally it
 * selects that channel and builds Radio from the intent the main screen started. Network results
 * arrive on other threads, so tests poll with AppHost.waitFor. down() leaves Radio through the TV
 * button if it is still open, then closes the client and the host.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;
import ayo.ngebrik.radio.Radio;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.AppHost;

/** Radio on the API, statistics and chat stand-ins; a raw socket.io client is the second radio screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The main activity for each test; its shadow reports which activities it started, which is
     * how Radio's intent is obtained.
     */
    ZantrioZ z;
    ActivityController<Radio> screen;
    Radio radio;
    Socket guest;
    /**
     * A copy-on-write list, because socket.io listeners append from their own threads while the
     * test thread polls contains().
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void up() throws Exception {
        AppHost.startServers();
        // Budi as warga of 77: his chat nickname is "Budi(77)".
        AppHost.api.addUser("EHKRJOA", "Budi", "ZZ 372 KE", "budi@zantrioz.test", 1000, 0, "77", "");
        // Each station URL gets media info with a one-hour duration and no preparation delay, so
        // the shadow player can prepare and start any of the three streams.
        for (int i = 1; i <= 3; i++) // the host's part: the device plays the stations' streams
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        IO.Options o = new IO.Options();
        // forceNew gives this client its own connection instead of reusing a cached manager for
        // the same URL, so it acts as a second chat screen.
        o.forceNew = true;
        guest = IO.socket(AppHost.chat.url(), o);
        guest.on("userjoinedthechat", a -> heard.add("join " + a[0]));
        guest.on("userdisconnect", a -> heard.add("left " + a[0]));
        // A message payload is a JSONObject; it is recorded as "nickname: message", the exact form
        // the chat test searches for.
        guest.on("message", a -> heard.add(((JSONObject) a[0]).optString("senderNickname") + ": " + ((JSONObject) a[0]).optString("message")));
        guest.connect();
        z = AppHost.launch("2b3c4d5e");
        // Both the guest connection and the main screen's channel state must be ready before
        // tuning, or selectChannel would not open Radio.
        assertTrue(AppHost.waitFor(10000, () -> guest.connected() && ZantrioZ.channel == 77 && ZantrioZ.radioChannel == 305));
        // Selecting the radio channel makes the main screen start Radio; that started intent is
        // passed to buildActivity, so Radio sees what the app sent.
        ZantrioZ.channelWheel.selectChannel(ZantrioZ.radioChannel);
        Intent open = shadowOf(z).getNextStartedActivity();
        assertEquals(Radio.class.getName(), open.getComponent().getClassName());
        screen = Robolectric.buildActivity(Radio.class, open).setup();
        radio = screen.get();
    }

    @After
    public void down() {
        // The TV button finishes Radio and releases its player and chat, as the tvDisconnects test
        // shows; it is skipped when a test already finished the screen.
        if (!radio.isFinishing()) click(R.id.btn_tv);
        guest.close();
        // Puts the stats URL back to the host's endpoint, because the stats test points the
        // property at an unreachable port.
        System.setProperty("zantrioz.stats", AppHost.api.statsUrl());
        AppHost.close();
    }

    static String url(int station) {
        return AppHost.api.url() + "stream/" + station;
    }

    /**
     * Reads a private field of Radio by reflection; passing null as owner reads a static field,
     * which is how mediaPlayer is read.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = Radio.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    ShadowMediaPlayer player() throws Exception {
        return shadowOf((MediaPlayer) field(null, "mediaPlayer"));
    }

    String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    void click(int id) {
        radio.findViewById(id).performClick();
    }

    /** The station's name shows and its stream is prepared and playing. */
    boolean on(int station, String name) throws Exception {
        // Polls for up to 5 seconds until title, player state and data source all match. A
        // reflection failure is rethrown as an unchecked AssertionError so the lambda can throw
        // it.
        return AppHost.waitFor(5000, () -> {
            try {
                return text(R.id.title).equals(name) && player().getState() == ShadowMediaPlayer.State.STARTED
                        && player().getDataSource().equals(DataSource.toDataSource(url(station)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void tuningToRadioChannelOpensRadioAndPlaysTheFirstStation() throws Exception {
        // Tuning to the radio channel alone puts the main screen into radio mode.
        assertTrue(ZantrioZ.radioMode);
        assertTrue(on(1, "ZZ Radio"));
        // The play button shows the action it offers, so while the stream plays it reads as pause.
        assertEquals("II PAUSE", text(R.id.btn_play));
        // The menu entry must also start Radio.
        shadowOf(z).clickMenuItem(R.id.menu_radio);
        assertEquals(Radio.class.getName(), shadowOf(z).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playPauseAndNextPrepareTheStation() throws Exception {
        assertTrue(on(1, "ZZ Radio"));
        click(R.id.btn_play);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals("> PLAY", text(R.id.btn_play));
        assertEquals("pause...", text(R.id.artist));
        // A full leave-and-return cycle on the same instance must not restart playback, so
        // onResume must respect a user pause.
        screen.pause().stop().restart().start().resume(); // leaving and coming back keeps the pause
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        click(R.id.btn_play);
        assertTrue(on(1, "ZZ Radio"));
        assertEquals("II PAUSE", text(R.id.btn_play));
        click(R.id.btn_next);
        assertTrue(on(2, "Radio Dangdut"));
    }

    @Test
    public void statsShowAndAFailedFetchKeepsTheLastValues() throws Exception {
        // The first stats fetch from the host fills both the artist line and the listener count.
        assertTrue(AppHost.waitFor(5000, () -> text(R.id.artist).equals("Lagu Percobaan - ZZ Band") && text(R.id.tv_listeners).equals("12")));
        assertTrue(on(1, "ZZ Radio"));
        // Port 1 on localhost refuses connections, so the next stats fetch fails.
        System.setProperty("zantrioz.stats", "http://127.0.0.1:1/statistics?json=1");
        click(R.id.btn_play); // pause
        assertEquals("pause...", text(R.id.artist));
        // Advancing the main looper 9 seconds runs the periodic refresh. The failed fetch must
        // restore the last known artist over "pause..." and keep the listener count at 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // RefreshRunnable's turn
        assertTrue(AppHost.waitFor(5000, () -> text(R.id.artist).equals("Lagu Percobaan - ZZ Band")));
        assertEquals("12", text(R.id.tv_listeners));
    }

    @Test
    public void chatWithASecondScreenThroughTheStandIn() throws Exception {
        // soundPool is an instance field, read up front so notify_top playbacks can be counted
        // later.
        SoundPool sounds = (SoundPool) field(radio, "soundPool");
        // Radio joins the chat as the user's name followed by the channel in parentheses.
        assertTrue(AppHost.waitFor(5000, () -> heard.contains("join Budi(77)")));
        // A guest join must surface in Radio as a toast naming the guest.
        guest.emit("join", "Tamu");
        assertTrue(AppHost.waitFor(5000, () -> "Tamu Gabung Chat".equals(ShadowToast.getTextOfLatestToast())));
        View panel = radio.findViewById(R.id.chat_panel);
        click(R.id.btn_chat);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText input = radio.findViewById(R.id.txt_message);
        input.setText("   ");
        click(R.id.btn_send); // blank: not sent
        input.setText("halo semua");
        click(R.id.btn_send);
        // A successful send clears the input field.
        assertEquals("", input.getText().toString());
        RecyclerView list = radio.findViewById(R.id.msg_list);
        assertTrue(AppHost.waitFor(5000, () -> heard.contains("Budi(77): halo semua") && list.getAdapter() != null));
        assertFalse(heard.contains("Budi(77):    "));
        // The user's own message appears once in the list and plays no sound.
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.notify_top)); // own message: no sound
        // A message from another nickname adds a second row and plays notify_top exactly once.
        guest.emit("messagedetection", "Tamu", "halo juga");
        assertTrue(AppHost.waitFor(5000, () -> list.getAdapter().getItemCount() == 2));
        ChannelListAdapter adapter = (ChannelListAdapter) list.getAdapter();
        // A row is created and bound at position 1 by hand to read what the list shows for the
        // guest's message.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("Tamu", ((TextView) row.itemView.findViewById(R.id.connectionName)).getText().toString());
        assertEquals("halo juga", ((TextView) row.itemView.findViewById(R.id.connectionValue)).getText().toString());
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.notify_top).size());
        // Station 2 has no short chat room id, so opening chat only shows a refusal toast and the
        // panel stays hidden.
        click(R.id.btn_next); // a station without a short chat room id
        assertTrue(on(2, "Radio Dangdut"));
        click(R.id.btn_chat);
        assertEquals("Fasilitas Chat hanya dibuka di CH Radio ZantrioZ saja.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tvDisconnectsReleasesAndReturnsToChannel300() throws Exception {
        // The power button connects the main screen to the voice server; the wait ends once the
        // server has its session on channel 305.
        z.findViewById(R.id.power_button).performClick();
        assertTrue(AppHost.waitFor(10000, () -> ZantrioZ.connected && "305".equals(AppHost.voice.channelOf(String.valueOf(ZantrioZ.sessionId)))));
        assertTrue(on(1, "ZZ Radio"));
        assertTrue(AppHost.waitFor(5000, () -> heard.contains("join Budi(77)")));
        // The TV button must release the player (END state), leave radio mode, finish Radio,
        // announce the chat leave, and return the main screen to channel 300 on both label and
        // server.
        click(R.id.btn_tv);
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertFalse(ZantrioZ.radioMode);
        assertTrue(radio.isFinishing());
        Intent back = shadowOf(radio).getNextStartedActivity();
        assertEquals(ZantrioZ.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // the running main screen, not a new one
        assertTrue(AppHost.waitFor(5000, () -> heard.contains("left Budi(77)")));
        assertTrue(AppHost.waitFor(5000, () -> AppHost.text(z, R.id.channel_label).startsWith("CH 300")
                && "300".equals(AppHost.voice.channelOf(String.valueOf(ZantrioZ.sessionId)))));
        ((TextView) radio.findViewById(R.id.artist)).setText("-");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the radio's refresh has stopped
        assertFalse(AppHost.waitFor(1000, () -> !text(R.id.artist).equals("-")));
    }

    @Test
    public void recreatingReleasesTheOldPlayerAndChat() throws Exception {
        assertTrue(on(1, "ZZ Radio"));
        assertTrue(AppHost.waitFor(5000, () -> heard.contains("join Budi(77)")));
        // The old player is kept because mediaPlayer is static; after recreate the field holds the
        // new player.
        MediaPlayer old = (MediaPlayer) field(null, "mediaPlayer");
        // recreate destroys and rebuilds the activity, so the old chat connection must leave and
        // the new instance must play station 1 again.
        radio = screen.recreate().get(); // e.g. a rotation
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertTrue(AppHost.waitFor(5000, () -> heard.contains("left Budi(77)")));
        assertTrue(on(1, "ZZ Radio"));
    }

    @Test
    public void stationsWrapBothWays() throws Exception {
        assertTrue(on(1, "ZZ Radio"));
        // From station 1, previous wraps down to 3, four nexts go 1, 2, 3 and wrap to 1, and two
        // previous go 3 then 2; names is indexed by station number, so slot 0 is unused.
        int[] buttons = {R.id.btn_previous, R.id.btn_next, R.id.btn_next, R.id.btn_next, R.id.btn_next, R.id.btn_previous, R.id.btn_previous};
        int[] stations = {3, 1, 2, 3, 1, 3, 2};
        String[] names = {null, "ZZ Radio", "Radio Dangdut", "Radio Kota"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue("step " + i, on(stations[i], names[stations[i]]));
        }
    }
}
