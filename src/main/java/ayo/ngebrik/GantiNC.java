/*
 * Screen for sending a net-control change request. On send it checks the ID text and the agreement
 * checkbox, then passes name, ID and note to ApiClient.changeNc. Whatever the result, it shows a
 * message through ZantrioZ.showInfoDialog, opens ZantrioZ and closes. The back button, the member
 * button and the system back key only close the screen.
 */
package ayo.ngebrik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.BaseActivity;

public class GantiNC extends BaseActivity {
    /**
     * The input views are kept in fields because the send listener reads their current text only
     * when it is clicked.
     */
    private EditText nameInput;
    private EditText idInput;
    private EditText noteInput;
    private CheckBox agreeCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nc_change);

        nameInput = findViewById(R.id.editText3);
        idInput = findViewById(R.id.editText2);
        noteInput = findViewById(R.id.editText5);
        Button backButton = findViewById(R.id.back2);
        Button sendButton = findViewById(R.id.button2);
        agreeCheckBox = findViewById(R.id.checkBox);
        TextView channelIndicator = findViewById(R.id.net2);
        // The header shows the channel held in the shared static ZantrioZ.wargaChannel, for
        // example "CH 5".
        channelIndicator.setText("CH " + ZantrioZ.wargaChannel);

        Button netMember = findViewById(R.id.button4);

        LinearLayout viewNc = findViewById(R.id.viewNc);
        // The net-control section is shown only while ZantrioZ.gantiNc is true.
        if (!ZantrioZ.gantiNc) {
            viewNc.setVisibility(View.GONE);
        } else {
            viewNc.setVisibility(View.VISIBLE);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                // A new ApiClient is built on every click, including clicks that fail validation
                // and never use it.
                ApiClient api = new ApiClient();
                // Checks run in order and stop at the first failure. The ID must start with "ZZ ".
                // The whole text must then be 4 to 11 characters, so "ZZ 1" (4) passes and a bare
                // "ZZ " (3) is rejected.
                if (!idInput.getText().toString().startsWith("ZZ ")) {
                    idInput.setError("ID tidak benar.harus diawali ZZ ");
                } else if (idInput.getText().toString().length() < 4) {
                    idInput.setError("ID tidak benar, jumlah karakter kurang");
                } else if (idInput.getText().toString().length() > 11) {
                    idInput.setError("ID salah, lebih dari ketentuan");
                } else if (!agreeCheckBox.isChecked()) {
                    agreeCheckBox.setError("Harus di setujui");
                } else {
                    // changeNc runs directly inside the click handler. Its boolean only decides
                    // which of the two messages appears.
                    boolean success = api.changeNc(
                            nameInput.getText().toString(),
                            idInput.getText().toString(),
                            noteInput.getText().toString());

                    ZantrioZ.showInfoDialog(
                            success
                                    ? "Permohonan anda berhasil Terkirim, Silahkan tunggu untuk kami review dan setujui."
                                    : "Permohonan anda gagal, silahkan periksa kembali pada pengisian ID, pastikan semua sudah benar.");
                    // Success and failure both leave for ZantrioZ and finish this screen, so a
                    // rejected request is not kept here for editing.
                    startActivity(new Intent(GantiNC.this, ZantrioZ.class));
                    finish();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {

                finish();
            }
        });

        netMember.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {

                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, unlike the info screens, which start ZantrioZ first.
        finish();
    }

}
