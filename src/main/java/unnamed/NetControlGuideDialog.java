/*
 * Builds and immediately shows a title-less dialog from the item_details layout that holds a fixed
 * guide for net controllers. The title shows ZantrioZ.displayName, the grade line shows "NC CH"
 * followed by wargaChannel, and the rank view holds the guide text. Its single button closes this
 * dialog and opens NameGradeDialog on the same activity.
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

final class NetControlGuideDialog extends Dialog{

    @SuppressLint("SetTextI18n")
    public NetControlGuideDialog(final Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_details);

        TextView titleView = findViewById(R.id.itemDetailsTitle);
        // The value is read once when the dialog is built, so later changes to displayName or
        // wargaChannel do not update a dialog that is already open.
        titleView.setText(ZantrioZ.displayName);
        TextView gradeView = findViewById(R.id.itemDetailsGrade);
        gradeView.setText("NC CH "+ ZantrioZ.wargaChannel);
        // Throws ClassCastException when the context is not a ZantrioZ. Because this happens in
        // the constructor before show, the dialog never appears for any other context.
        final ZantrioZ activity = (ZantrioZ)context;
        TextView guideView = findViewById(R.id.itemDetailsRank);
        // The fixed Indonesian guide covers channel rules, when to use hang up and mute,
        // private-line permission, resident labels and modulation time. Lines holding a single
        // space give vertical spacing.
        guideView.setText(" \n" +
                " \n" +
                " \nPanduan Net Control\n" +
                " \n" +
                "* Net Control kami anggap sudah paham dengan aturan yang dituliskan di halaman Peraturan\n" +
                " \n" +
                "* SILAHKAN MENGURUS CH MASING-MASING DAN JANGAN MENCAMPURI URUSAN NC DI CH LAIN.\n" +
                " \n" +
                "* Pengelolaan masing2 CH dilimpahkan ke masing2 NC untuk mengelola CH masing2, untuk itu Admin tidak bertanggung jawab kepada apa yg anda lakukan kepada user, karena itu adalah sudah kewenangan anda sendiri. dan sebaiknya Net Control bisa saling bekerjasama jika ada masalah di CH 400 yg sudah disediakan, atau melalui jalur Group telegram yg sudah dibuat.\n" +
                " \n" +
                "* Admin hanya membantu mengkondisikan CH,pelacakan user dan membantu jika NC tidak sanggup untuk mengondisikan user.\n" +
                " \n" +
                "* Penambahan NC baru dan pergantian NC harus dengan musyawarah antara NC dan semua user di channel tersebut.\n" +
                " \n" +
                "* Maksimal NC di satu CH adalah 3NC, kecuali ada kebijakan tertentu dari kami.\n" +
                " \n" +
                "* PENGAJUAN PERGANTIAN NC HANYA KAMI LAYANI SETIAP TANGGAL 1-3 SETIAP BULANNYA, Selain tanggal itu maaf tidak kami layani. \n" +
                " \n" +
                "* Pembukaan CH baru  silahkan diarahkan untuk mengirim email ke info@radio.example, dan NC tidak berhak ikut campur dalam pengondisian CH baru. \n" +
                " \n" +
                "* Kami berhak menghijaukan / CH jika dirasa penggunaan CH tidak efektif lagi.\n" +
                " \n" +
                "* Fasilitas / Sarana NC\n" +
                " \n" +
                "-Hang Up\n" +
                "Lakukan hal ini saat ada user yang melakukan Jamming di jalur/CH.\n" +
                " \n" +
                "-MUTE \n" +
                "Bersifat semi permanen,walaupun hp sudah dimatikan, tetap akan dalam posisi ter-MUTE saat On kembali. Maka,Sebaiknya Penggunaan Mute maksimal 60 detik ,sambil diedukasi/pendekatan yang baik ke user, sesudah 3 kali dilakukan Mute 10detik tetapi user masih membandel, dengan sangat terpakse dilakukan MUTE selama 100 detik, jika memang sudah tidak bisa ditoleransi(berkata jorok,menghina,mengancam), silahkan MUTE Maximal (9999 detik) dan laporkan ID kepada admin, kami akan mengambil tindakan tersendiri.\n" +
                " \n" +
                " Resiko penggunaan Fiture MUTE adalah tanggungjawab NC , maka dari itu silahkan berfikir dengan bijak sebelum anda melakukan MUTE kepada seseorang.\n" +
                " \n" +
                "-Ijin Private\n" +
                "Setiap User yang ingin menggunakan Jalur Private wajib meminta ijin kepada NC, dan gunakan tombol ini untuk membuka ijin private dan menutupnya jika sudah selesai digunakan. Tanyakan juga tujuan private dan berapa lama user ingin menggunkan private. Hal ini dilakukan untuk menjaga hal2 atau modulasi yang tidak semestinya didalam private.\n" +
                " \n" +
                "KAMI MELARANG DENGAN TEGAS PENGGUNAAN PRIVATE UNTUK KEGIATAN NEGATIF, MOJOK, MODUS DLL. BAGI NC YANG KEDAPATAN MELAKUKAN ITU DENGAN TERPAKSA AKAN KAMI LEPAS NC NYA. \n" +
                " \n" +
                "- Menjadikan warga\n" +
                "NC bisa menambah dan melepas label warga kepada user, dan gunkan ini untuk menambah warga di CH anda sebanyak banyaknya untuk membentuk CH yang kompak, dan solid.\n" +
                "-NC menambah waktu modulasi\n" +
                "Dengan adanya NC yang aktif di CH nya, maka setiap user akan bertambah 10 menit waktu untuk modulasi.\n" +
                "User tanpa label > max 1 menit modulasi\n" +
                "User berlabel >max 5 menit modulasi\n" +
                "NC Online > menambah 10 menit modulasi user\n" +
                " \n" +
                "\n");

        // findViewById returns null if the layout has no give_name_grade view, which would make
        // the next call throw.
        View button = findViewById(R.id.give_name_grade);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // The new dialog is shown first, and then this one is cancelled, which also runs
                // any cancel listener set on it.
                NameGradeDialog nameGradeDialog = new NameGradeDialog(activity);
                nameGradeDialog.show();
                cancel();
            }
        });

        // Because show is called here, constructing the dialog is enough to put it on screen.
        show();
    }
}
