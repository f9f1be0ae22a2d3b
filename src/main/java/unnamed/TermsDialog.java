/*
 * A terms-of-use notice that shows fixed text in the info_dialog layout, displays itself from its
 * constructor and can be left only through OK. Pressing OK opens a NameGradeDialog when
 * ZantrioZ.displayName is non-empty and a RegisterDialog otherwise, and then this dialog is
 * cancelled. The back key only marks the OK button with an error.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

public final class TermsDialog extends Dialog {
    private final Button okButton;

    public TermsDialog(final Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.info_dialog);
        // The cast requires the context to be a ZantrioZ and throws a ClassCastException
        // otherwise. The activity then serves as the context of the next dialog.
        final ZantrioZ activity =(ZantrioZ) context;
        final TextView infoTextView = findViewById(R.id.info_dialog_info);
        okButton = findViewById(R.id.info_dialog_ok);
        // Indonesian terms text. Its final paragraph states that pressing OK counts as agreement,
        // which matches OK being the only exit.
        infoTextView.setText(" \n\nZantrioZ Virtual Walkie Talkie\n" +
                "\n1. Aplikasi ZantrioZ ini adalah hak penuh kami sebagai penyedia aplikasi.\n" +
                "\n2. Aplikasi ini menggunakan koneksi Internet telepon Anda dan bukan menggunakan paket panggilan seluler Anda , jadi biaya data akan berlaku.\n" +
                "\n3. Aplikasi ZantrioZ ini hanya diperuntukkan khusus bagi pengguna yang berumur diatas 15tahun dan atau sudah dewasa, serta bisa menjaga perilaku dalam berbicara dengan sesama pengguna.\n" +
                "\n4. Aplikasi ZantrioZ ini dibuat untuk digunakan dengan sebaik-baiknya dengan sopan, sesuai  etika / norma, peraturan & perundang-undangan yang berlaku.\n" +
                "\n5. Aplikasi ini mengambil dan menyimpan  device org handphone, email dan lokasi anda  untuk di generate menjadi ID unik , membuat account ngebrik dan mengetahui lokasi kota anda, dan semua data yang masuk akan kami simpan dengan aman demi privacy masing-masing. \n" +
                "\n6. Pengguna / user bertanggung jawab penuh atas semua yg diperbuat/dilakukan dalam pemakaian Aplikasi ZantrioZ ini .\n" +
                "\n7. Dilarang menggunakan Aplikasi ini untuk berkomunikasi yang berkaitan langsung ataupun tidak langsung dengan isu SARA,Politik dan hal-hal yang bisa menimbulkan perselisihan\n" +
                "\n8. Kami tidak bertanggung jawab atas semua penggunaan Aplikasi ZantrioZ oleh user/pengguna dengan tanpa kecuali.\n" +
                "\n9. Dilarang  merubah /mengedit, mengurangi, atau menambah pada Aplikasi ini.\n" +
                "\n10. Kami berhak melakukan pembatasan akses  kepada pengguna / user .\n" +
                "\n11. Semua kasus kejahatan dan pelanggaran  yang memanfaatkan penggunaan aplikasi ini yang sudah masuk ke ranah hukum akan kami limpahkan kepada pihak berwajib sesuai dengan undang-undang yang berlaku.\n" +
                "\n--------" +
                "\nDemikian untuk dipergunakan dengan baik, tertib & saling menghormati dalam menjalin komunikasi dengan sesama user. " +
                "\n Dengan mengeklik tombol OK dibawah ini berarti anda sudah paham dan setuju dengan semua syarat dan ketentuan yang berlaku \n" +
                "\n");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // displayName must not be null here, since length() is called on it. An empty
                // string sends the user to RegisterDialog.
                if (ZantrioZ.displayName.length() > 0) {
                    new NameGradeDialog(activity).show();
                } else {
                    new RegisterDialog(activity).show();
                }
                // The next dialog is shown before this one is cancelled, so there is never a
                // moment with neither dialog on screen.
                cancel();
            }
        });
        show();
    }

    /**
     * Skipping super keeps the notice open until OK is pressed.
     */
    @Override
    public void onBackPressed() {
        okButton.setError("ini harus di OK");
    }
}
