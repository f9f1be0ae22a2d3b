/*
 * Shows channel statistics for ZantrioZ.wargaChannel. onCreate loads a channel array and a
 * replacement array from ApiClient. From the channel array it builds one block with the
 * active-member count, the net-control text and the last-update time. The second entry of the
 * replacement array goes into a separate view. The close button and the back key both open
 * ZantrioZ and finish.
 */
package ayo.ngebrik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.BaseActivity;

public class Info_Channel extends BaseActivity {
    private final ApiClient channelApi = new ApiClient();
    private TextView channelInfoText;
    private TextView netControlText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_channel);

        channelInfoText = findViewById(R.id.grid_text3);
        netControlText = findViewById(R.id.grid_text4);

        TextView channelTitle = findViewById(R.id.net);
        channelTitle.setText("INFO CHANNEL " + ZantrioZ.wargaChannel);

        findViewById(R.id.startSquaw);
        Button closeButton = findViewById(R.id.button3);

        // Both arrays are loaded in onCreate before any text is set. Indexes 0 to 2 of channelData
        // and index 1 of replacementInfo are read, so shorter arrays throw
        // ArrayIndexOutOfBoundsException.
        String[] replacementInfo = channelApi.loadReplacementMessage();
        String[] channelData = channelApi.loadChannelMessage();

        // channelData[1] supplies the member count shown in brackets, channelData[2] the
        // net-control text and channelData[0] the update time.
        String formattedInfo = "Warga aktif di channel " + ZantrioZ.wargaChannel + " : [ " + channelData[1] + " ]\n\n";
        String formattedNcInfo = "Net Control :\n " + channelData[2] + "\n";

        // With channel 5 and a count of 12, the block starts "Warga aktif di channel 5 : [ 12 ]".
        // A blank line, the net-control lines and the update time follow.
        formattedInfo = formattedInfo + formattedNcInfo + "Data terakhir diperbaharui jam " + channelData[0] + " \n\n";

        channelInfoText.setText(formattedInfo);
        netControlText.setText(replacementInfo[1]);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                startActivity(new Intent(Info_Channel.this, ZantrioZ.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ZantrioZ.class));
        finish();
    }
}
