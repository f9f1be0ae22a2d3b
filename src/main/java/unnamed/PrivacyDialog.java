/*
 * A modal notice that shows a fixed privacy text in the shared info_dialog layout and displays
 * itself from its constructor. The OK button is the only way out: it cancels the dialog. The back
 * key is intercepted and only puts an error marker on that button. No state outside the dialog is
 * read or changed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ayo.ngebrik.R;

public final class PrivacyDialog extends Dialog {
    /**
     * Kept as a field so onBackPressed() can still reach the button after construction.
     */
    private Button okButton;

    public PrivacyDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.info_dialog);
        TextView infoTextView = findViewById(R.id.info_dialog_info);
        okButton = findViewById(R.id.info_dialog_ok);
        // Bilingual text, Indonesian first and English after a row of em dashes. The leading and
        // trailing newlines pad it inside the text view.
        infoTextView.setText(" \n\n* Kebijakan privasi ZantrioZ\n" +
                "\nKebijakan privasi ini berlaku untuk aplikasi ZantrioZ dan yang berhubungan dengan itu." +
                "\n\n* Persetujuan Pengguna\n" +
                "Setiap pengguna aplikasi ini sudah kami anggap menyetujui semua aturan yang berlaku, yang sudah kami tulis di dalam aplikasi yang tampil sesudah menginstall aplikasi ini. Atau bisa anda lihat melalui menu setting.\n" +
                "\n* Ijin pencatatan data\n" +
                "Setiap pengguna wajib paham akan pengambilan data yg diperlukan dari handphone, berupa  LOKASI ,EMAIL dan EMEI." +
                "\nLOKASI kami gunakan untuk ditampilkan sebagai lokasi anda di list, dan kami hanya menampilkan setingkat kebupaten keatas." +
                "\nEMAIL kami gunakan untuk membuat account anda di ngebrik." +
                "\nIMEI kami gunakan untuk membuat ID unik dan sudah kami encrypt sebelum disimpan." +
                "\nSemua data informasi kami simpan dan kami jaga kerahasiaannya." +
                "\n\n* Hubungi kami" +
                "\nAnda bisa menghubungi kami untuk pertanyaan tentang peraturan dan kebijakan privacy kami melalui email: info@support.example" +
                "\n\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014" +
                "\n\n*  ZantrioZ privacy policy" +
                "\n\nThis privacy policy applies to applications ZantrioZ and connected with it." +
                "\n\n* User Agreement\n" +
                "Each user\u2019s own application we deem agree to all the rules, we had written in the application that appears after installing this app. Or you can look through the settings menu." +
                "\n\n* Permit data recording" +
                "\nEach user is required to understand the data collection needful of mobile phones, such as the LOCATION , EMAIL and IMEI," +
                "\nwe use your LOCATION to create a more responsible user in the modulation." +
                "\nwe use your EMAIL to creat account on database ngebrik." +
                "\nwe use your EMEI to form a unique call sign." +
                "\nand all data information will be stored and safeguarded." +
                "\n\n* Contact us" +
                "\nYou can contact us for any questions about our privacy policies and regulations via email: info@support.example" +
                "\n\n\n");
        // cancel() only dismisses the dialog and records nothing, so the notice can be shown again
        // by constructing a new instance.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        show();
    }

    /**
     * Overriding without calling super keeps the back key from dismissing the dialog, so the user
     * must press OK. setError shows the message as an error marker on the button.
     */
    @Override
    public void onBackPressed() {
        okButton.setError("ini harus di OK");
    }
}
