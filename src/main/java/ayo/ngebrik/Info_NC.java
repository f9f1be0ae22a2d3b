/*
 * Shows a net-control message. onCreate puts the first entry of ApiClient.loadNcMessage in the
 * title view and the second in the detail view. Back returns to ZantrioZ.
 */
package ayo.ngebrik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import unnamed.ApiClient;

public class Info_NC extends Activity {
    private final ApiClient infoApi = new ApiClient();
    private TextView titleText;
    private TextView detailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nc_info);

        titleText = findViewById(R.id.text4);
        detailText = findViewById(R.id.text3);

        findViewById(R.id.startSquaw);

        // Entries 0 and 1 are read, so an array with fewer than two entries throws.
        String[] ncInfo = infoApi.loadNcMessage();

        titleText.setText(ncInfo[0]);
        detailText.setText(ncInfo[1]);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ZantrioZ.class));
        finish();
    }
}
