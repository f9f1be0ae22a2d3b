/*
 * Call screen that redraw starts once when inCall changes to true. It keeps a static reference to
 * itself so that other code can reach the visible screen and finish it. The labels are filled once
 * in onCreate from the static call fields, so later changes to those fields do not reach an open
 * screen.
 */
package ayo.ngebrik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.SendActiveRunnable;

/**
 * Private call screen: shows the peer, start time and info of the call that InputReader set up
 * (type 2). Its close button ends the call on the server; InputReader finishes it on type 3.
 */
public class Mute extends Activity {
    private static Mute instance;

    /**
     * The shown call screen, or null when none is open.
     */
    public static Mute getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.mute);

        TextView peerText = findViewById(R.id.call_peer);
        TextView startText = findViewById(R.id.call_start);
        TextView infoText = findViewById(R.id.call_info);
        Button closeButton = findViewById(R.id.call_close);
        peerText.setText(ZantrioZ.callPeerLabel);
        startText.setText(ZantrioZ.callStartTime);
        infoText.setText(ZantrioZ.callInfo);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callCode is copied into closingCallCode before the thread starts, so the value
                // is already in place when SendActiveRunnable runs.
                ZantrioZ.closingCallCode = ZantrioZ.callCode;
                // The screen closes when the server's type 3 reaches InputReader.
                new Thread(new SendActiveRunnable()).start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Destroying an older screen after a newer one has been created leaves the newer reference
        // in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
