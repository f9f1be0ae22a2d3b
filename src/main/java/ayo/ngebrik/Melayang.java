/*
 * Service that floats a draggable push-to-talk panel over other apps and drives the radio state
 * kept in ZantrioZ's static fields. onCreate inflates the overlay, adds it through WindowManager
 * and wires its controls. Minimize and expand swap the two containers, and the arrow buttons step
 * the channel and send a delayed command. The lock button either re-locks to the saved channel or
 * queries the active-user count and unlocks when enough users are on an unrestricted channel. The
 * talk button calls startTalk and releaseTalk. The overlay's views are published in public static
 * fields, and onDestroy reopens ZantrioZ, clears serviceRunning and removes the overlay.
 */
package ayo.ngebrik;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.CommandSender;

public class Melayang extends Service {
    /**
     * These public static view references are assigned in onCreate and are null until the service
     * has been created.
     */
    public static TextView expandedStatus;
    public static TextView expandedTitle;
    public static TextView timerText;
    public static TextView channelText;
    public static Button talkButton;
    public static ImageView iconImage;
    private static Handler handler;
    private static WindowManager windowManager;
    private static View overlayView;
    private boolean keepTalking;

    /**
     * The toast is centred and then moved 450 px up, so it stays clear of the lower part of the
     * screen.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, -450);
        toast.show();
    }

    // Starts transmitting unless the channel, mute state or another speaker prevents it.
    private void startTalk() {
        // The checks run in order: channel 300 needs privateActive, then mute, then another
        // speaker (lastSpeak above 0). Only after those does an idle, unblocked state start
        // talking.
        if (ZantrioZ.channel == 300 && !ZantrioZ.privateActive) {
            Toast.makeText(ZantrioZ.appContext, "Khusus Yang punya ijin saja yang bisa bermodulasi di CH 300", Toast.LENGTH_SHORT).show();
        } else if (ZantrioZ.muted) {
            showToast("MUTE");
        } else if (ZantrioZ.activeSpeaker.lastSpeak > 0L) {
            showToast("Sedang Ada Yang Berbicara");
        } else if (!ZantrioZ.talking && !ZantrioZ.blocked) {
            // Starting resets holdCounter, marks talking and switches the main screen's button to
            // its active look.
            ZantrioZ.holdCounter = 0;
            ZantrioZ.talking = true;
            ZantrioZ.talkIcon.setImageResource(R.drawable.mic_black);
            ZantrioZ.talkBackground.setBackgroundResource(R.drawable.tombol_hitam);
            // A talk started while the channel is unlocked re-locks it and jumps back to
            // savedChannel.
            if (!ZantrioZ.channelLocked) {
                ZantrioZ.channelLocked = true;
                ZantrioZ.channel = ZantrioZ.savedChannel;
                ZantrioZ.updateChannelLabel();
            }
            // The session flags are touched only when a session exists and power and connection
            // are both on.
            if (ZantrioZ.voiceSession != null && ZantrioZ.powerOn && ZantrioZ.connected) {
                boolean someoneSpeaking = !(ZantrioZ.activeSpeaker == null || ZantrioZ.activeSpeaker.lastSpeak <= 0L);
                // Only reached while the session is not ready. releaseTalk increments pressCount,
                // so from the third release on pendingRelease is set instead of clearing
                // released.
                if (!ZantrioZ.voiceSession.ready) {
                    if (ZantrioZ.pressCount > 2) {
                        ZantrioZ.pendingRelease = true;
                    } else {
                        if ((!keepTalking || !someoneSpeaking) && !ZantrioZ.pendingRelease) {
                            ZantrioZ.voiceSession.released = false;
                        }
                    }
                }
            }
        }
    }

    // Stops transmitting and plays the end sound.
    private static void releaseTalk() {
        // Only an active talk changes anything. It restores the idle icon, counts the press in
        // pressCount and re-locks to savedChannel if needed.
        if (ZantrioZ.talking) {
            ZantrioZ.talkIcon.setImageResource(R.drawable.mic);
            ZantrioZ.talkBackground.setBackgroundResource(R.drawable.tombol);
            ZantrioZ.pressCount++;
            if (!ZantrioZ.channelLocked) {
                ZantrioZ.channelLocked = true;
                ZantrioZ.channel = ZantrioZ.savedChannel;
                ZantrioZ.updateChannelLabel();
            }
            // Marks the session released and plays soundEnd at full volume on both sides, priority
            // 5, no loop, normal rate.
            if (ZantrioZ.voiceSession != null && ZantrioZ.powerOn) {
                ZantrioZ.voiceSession.released = true;
                if (ZantrioZ.voiceSession != null && ZantrioZ.powerOn) {
                    ZantrioZ.voiceSession.released = true;
                    ZantrioZ.soundPool.play(ZantrioZ.soundEnd, 1, 1, 5, 0, 1);
                }
            }
        }
        // talking is cleared even when no talk was active.
        ZantrioZ.talking = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final int layoutType;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
        // older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // get Overlay layout
        overlayView = LayoutInflater.from(this).inflate(R.layout.bottom_overlay, null);
        // get LayoutParams
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // Top-left gravity makes params.x and params.y offsets from the screen's top-left corner.
        // The panel starts at (0, 100), and the drag handlers change these values.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        // The window is not focusable, so key input still goes to the app underneath the overlay.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlayView, params);

        final View expandedViewContainer = overlayView.findViewById(R.id.expandedContainer);
        final View minimizedViewContainer = overlayView.findViewById(R.id.minimizedContainer);

        ImageView btnMinimize = overlayView.findViewById(R.id.minimizeButton);
        btnMinimize.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                expandedViewContainer.setVisibility(View.GONE);
                minimizedViewContainer.setVisibility(View.VISIBLE);
            }
        });

        final Button button_notif = new Button(this);
        button_notif.setBackgroundResource(R.drawable.talk_button);
        final Button button_pin = new Button(this);
        button_pin.setBackgroundResource(R.drawable.circle_tool);

        timerText = overlayView.findViewById(R.id.timer);

        expandedTitle = overlayView.findViewById(R.id.line3);
        expandedStatus = overlayView.findViewById(R.id.line2);
        channelText = overlayView.findViewById(R.id.text1);

        // Stop Button
        ImageView stopButton = overlayView.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // stopSelf leads to onDestroy, which removes the overlay and brings ZantrioZ
                // forward.
                stopSelf();

            }
        });

        // Next channel button
        ImageView nextChannelButton = overlayView.findViewById(R.id.nextChannelButton);
        nextChannelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel stepping is allowed only while not talking, not muted, not blocked and
                // with selectedChannel empty.
                if (!ZantrioZ.talking && !ZantrioZ.muted && "".equals(ZantrioZ.selectedChannel) && !ZantrioZ.blocked) {
                    ZantrioZ.nextChannel();
                    CommandSender.sendDelayed(250);
                }
            }
        });

        // Previous channel button
        ImageView previousChannelButton = overlayView.findViewById(R.id.button5);
        previousChannelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ZantrioZ.talking && !ZantrioZ.muted && "".equals(ZantrioZ.selectedChannel) && !ZantrioZ.blocked) {
                    ZantrioZ.previousChannel();
                    CommandSender.sendDelayed(250);
                }
            }
        });

        // Lock channel button
        Button buttonLock = overlayView.findViewById(R.id.button7);
        buttonLock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ZantrioZ.talking && !ZantrioZ.muted && "".equals(ZantrioZ.selectedChannel) && !ZantrioZ.blocked) {
                    // Running threads are stopped and the start sound plays before the lock state
                    // is toggled.
                    ZantrioZ.stopThreads();
                    ZantrioZ.soundPool.play(ZantrioZ.soundStart, 1, 1, 5, 0, 1);
                    // The button toggles the lock. A locked channel triggers a user-count query
                    // that may unlock it; an unlocked channel is locked back to savedChannel.
                    if (ZantrioZ.channelLocked) {
                        if (!ZantrioZ.muted && !ZantrioZ.blocked) {
                            // Cleared before the query goes out, so a quick reply is not overwritten.
                            ZantrioZ.writeResult = -1;
                            CommandSender.writeCommand(ZantrioZ.writer, ZantrioZ.activeCountCommand, ZantrioZ.savedChannel);
                            // Ends when the reply sets ZantrioZ.writeResult, connected or powerOn
                            // change elsewhere, or after 3 s (60 checks of 50 ms) without a reply,
                            // so a query that is never answered does not freeze the overlay.
                            int checks = 0;
                            while (ZantrioZ.writeResult < 0 && ZantrioZ.connected && ZantrioZ.powerOn && checks++ < 60) {
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException interruptedException) {
                                }
                            }
                            // This covers both no reply (writeResult stays -1) and a count of
                            // zero.
                            if (ZantrioZ.writeResult <= 0) {
                                Toast.makeText(ZantrioZ.appContext, "CH Aktif Tidak ditemukan", Toast.LENGTH_SHORT).show();
                            }
                            // Unlocking needs at least minUsers active and a current channel that
                            // matches none of the six restricted channels. With minUsers 3, a
                            // reply of 5 unlocks; a reply of 2 keeps the lock.
                            if (ZantrioZ.writeResult >= ZantrioZ.minUsers && ZantrioZ.channel != ZantrioZ.restrictedChannel1 && ZantrioZ.channel != ZantrioZ.restrictedChannel2 && ZantrioZ.channel != ZantrioZ.restrictedChannel3 && ZantrioZ.channel != ZantrioZ.restrictedChannel4 && ZantrioZ.channel != ZantrioZ.restrictedChannel5 && ZantrioZ.channel != ZantrioZ.restrictedChannel6) {
                                ZantrioZ.channelLocked = false;
                            }
                        }
                        // The label is refreshed whether or not the lock changed.
                        ZantrioZ.updateChannelLabel();
                    } else {
                        ZantrioZ.channelLocked = true;
                        ZantrioZ.channel = ZantrioZ.savedChannel;
                        ZantrioZ.updateChannelLabel();
                    }
                }
            }
        });

        // Expand button
        ImageView expandButton = overlayView.findViewById(R.id.expandButton);
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandedViewContainer.setVisibility(View.VISIBLE);
                minimizedViewContainer.setVisibility(View.GONE);
            }
        });


        // region Move button
        View moveButton = overlayView.findViewById(R.id.moveButton);
        moveButton.setOnTouchListener(new OnTouchListener() {
            // The panel position and the finger position are captured on ACTION_DOWN as the
            // reference for the whole drag.
            private int startParamX;
            private int startParamY;
            private float startRawX;
            private float startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startParamX = params.x;
                        startParamY = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start position plus the finger's movement, with
                        // the cast dropping fractions. Starting at x 0 and moving the finger from
                        // raw 200 to 260.5 gives x 60.
                        float dx = event.getRawX() - startRawX;
                        float dy = event.getRawY() - startRawY;
                        params.x = startParamX + (int) dx;
                        params.y = startParamY + (int) dy;
                        windowManager.updateViewLayout(overlayView, params);
                        return true;
                }
                // Other actions, such as ACTION_UP, are not consumed.
                return false;
            }
        });

        // endregion

        // region Move minimized button
        View moveMinimizedButton = overlayView.findViewById(R.id.moveMinimizedButton);
        // The minimized handle uses the same params object, so the position carries over when
        // switching between the expanded and minimized views.
        moveMinimizedButton.setOnTouchListener(new OnTouchListener() {
            private int startParamX;
            private int startParamY;
            private float startRawX;
            private float startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startParamX = params.x;
                        startParamY = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startRawX;
                        float dy = event.getRawY() - startRawY;
                        params.x = startParamX + (int) dx;
                        params.y = startParamY + (int) dy;
                        windowManager.updateViewLayout(overlayView, params);
                        return true;
                }
                return false;
            }
        });

        // endregion
        iconImage = overlayView.findViewById(R.id.imageView4);
        // talk button
        talkButton = overlayView.findViewById(R.id.button8);
        talkButton.setOnTouchListener(new OnTouchListener() {

            public final boolean onTouch(View v, MotionEvent event) {
                // The talk button does nothing while power is off.
                if (ZantrioZ.powerOn) {
                    // In hold mode ACTION_UP releases; every other action reaches startTalk below,
                    // whose talking check stops repeated move events from starting again.
                    if (!ZantrioZ.pushToTalkMode) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            releaseTalk();
                            return false;
                        }
                    } else {
                        // In toggle mode only ACTION_UP acts.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        // The first releaseTalk ends the talk. The second finds talking already
                        // false and only clears it again, so pressCount rises once.
                        if (ZantrioZ.talking) {
                            releaseTalk();
                            releaseTalk();
                            return false;
                        }
                        // startTalk runs again below; once this first call has set talking, the
                        // second call changes nothing.
                        startTalk();
                    }
                    startTalk();
                }
                // Every path returns false, so the touch event is never consumed here.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A service must use FLAG_ACTIVITY_NEW_TASK to start an activity. REORDER_TO_FRONT brings
        // an existing ZantrioZ instance forward instead of stacking a new one.
        Intent intent = new Intent(Melayang.this, ZantrioZ.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        ZantrioZ.serviceRunning = false;
        // Removes the overlay window that was added in onCreate.
        windowManager.removeView(overlayView);
        stopSelf();
    }

}
