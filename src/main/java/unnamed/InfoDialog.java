/*
 * Shows a title-less dialog with the user's points and grade, taken from the static ZantrioZ
 * fields, above a fixed Indonesian help text about points, grades and talk-time limits. Its close
 * button cancels the dialog. The constructor calls show() itself, so building the dialog is enough
 * to display it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

public final class InfoDialog extends Dialog {
    @SuppressLint("SetTextI18n")
    public InfoDialog(Context context) {
        super(context);
        // Window features have to be requested before setContentView adds content, or Android
        // throws; keep these two calls in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_dialog);


        TextView pointsHeader = findViewById(R.id.pointsHeader);
        // Points and grade are read once, when the dialog is built, and are not refreshed while it
        // stays open.
        pointsHeader.setText("Poin: "+ZantrioZ.points);
        TextView gradeHeader = findViewById(R.id.gradeHeader);
        gradeHeader.setText("Grade: "+ZantrioZ.grade);
        TextView bodyText = findViewById(R.id.bodyText);
        // The text is fixed and is not computed from live values. Its price rule, where grade n
        // costs n × 1000 points, and its 10000-point name change match the charges NameGradeDialog
        // applies: a user at grade 2 pays (2 + 1) × 1000 = 3000 to reach grade 3.
        bodyText.setText(" \n" +
                "\n" +
                "Info Poin ,GRADE, dan lama modulasi di ZantrioZ\n" +
                "\n" +
                "NAMA, POIN dan GRADE tidak akan hilang selama anda menggunakan Handphone dengan ID yang sama  \n" +
                "\n" +
                "- Poin ini hanya fiture saja, dan bukan untuk diperjual belikan.\n" +
                "\n" +
                "- Poin bisa digunakan untuk membuka private,mencolek, dan menambah  GRADE anda di ZantrioZ\n" +
                "\n" +
                "- Poin bisa didapatkan sesuai lama anda online atau modulasi di ZantrioZ \n" +
                "\n" +
                "\n" +
                "- INFO GRADE \n" +
                "\n- GRADE menandakan tingkatan anda dan berapa lama kah anda bergabung di ZantrioZ" +
                "\n- GRADE bisa menambah lama bicara / modulasi anda di Zantrioz" +
                "\n- Setiap tingkatan Grade akan menambah lama bicara anda kelipatan 3 menit." +
                "\n- GRADE yang sudah mencapai 30 bisa anda gunakan untuk request Id sesuai keinginan anda selama mengikuti yang kami tentukan. " +
                "\n \nINFO LAMA MODULASI:"+
                "\n-User biasa = Max 1 menit"+
                "\n-User berlabel CH = max 5 menit"+
                "\n-CH ada NetControl yg online = 10 menit"+
                "\n"+
                "\nCONTOH:"+
                "\n- Anda user berlabel CH, dan Grade V, maka lama modulasi anda maxsimal = \n" +
                "user berlabel ch + Grade V ( 5menit + 15menit= 20 menit)"+
                "\n- Anda user berlabel CH, grade III , ada NC online di Ch, maka lama max modulasi anda="+
                "\nUser berlabel CH + Grade III + NC online (5menit + 9menit + 10menit = 24menit)"+
                "\n"+
                "\nPENGGUNAAN POIN:"+
                "\n- Mencolek user lain = -2 poin"+
                "\n- Bicara Private = -5 poin"+
                "\n- Ganti Nama = -10000 poin"+
                "\n- Naik ke Grade selanjutnya = 1 Grade kelipatan 1000 poin"+
                "\n- Contoh: grade 1 dibutuhkan 1rb poin, grade 2 dibutuhkan 2rb poin, grade 3 dibutuhkan 3rb poin, dan seterusnya." +
                "\n" +
                "\n" +
                "\n");

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling dismisses the dialog and also runs any cancel listener the caller
                // attached.
                InfoDialog.this.cancel();

            }
        });
        this.show();
    }
}
