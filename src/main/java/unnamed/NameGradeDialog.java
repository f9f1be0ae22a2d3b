/*
 * Builds the profile dialog for a ZantrioZ activity. Here the user edits a display name, picks a
 * status from a spinner, sets privacy checkboxes, spends points on a grade upgrade or a name
 * change, and toggles the loudness and virtualizer effects. The constructor fills the views from
 * the static ZantrioZ fields and wires listeners. Those listeners call ApiClient for server-side
 * changes, write the results back into the same static fields, and push them out through
 * CommandSender and SendGradeRunnable. The dialog cannot be closed until a name exists. Two static
 * helpers derive ZantrioZ.nickname and ZantrioZ.derivedCode from ZantrioZ.rawCode with a
 * letter-based base-25 encoding.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NameGradeDialog extends Dialog {
    /**
     * Static, so the last toggle outlives this dialog and decides which on/off button shows the
     * next time it opens; both flags start false.
     */
    private static boolean virtualizerOn;
    private static boolean loudnessOn;
    /**
     * Created anew each time the change-name prompt opens; that prompt's confirm handler reads the
     * typed name from it.
     */
    EditText nameInput;
    final AppUtils nameFilter = new AppUtils();
    final ZantrioZ activity;
    private final boolean hasName;
    final TextView nameLabel;
    final LinearLayout pointsLayout;
    private AudioManager audioManager = null;
    private String pendingNotice = "";
    /**
     * An index into ZantrioZ.statuses, not a spinner position. It stays 0 until the spinner
     * reports a selection.
     */
    private int selectedIndex = 0;
    /**
     * The spinner position of the user's current status. It can differ from
     * ZantrioZ.currentStatusIndex once unaffordable statuses are skipped.
     */
    private int currentStatusIndex = 0;
    final ApiClient apiClient = new ApiClient();
    final EditText nameField;
    /**
     * While true, the save button skips CommandSender.sendIdentity. The change-name handler sets
     * it around its own sendIdentity call.
     */
    boolean syncing = false;

    public NameGradeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.name_dialog);
        // The cast means the dialog can only be built from a ZantrioZ context; any other context
        // throws ClassCastException here.
        activity = (ZantrioZ) context;

        LinearLayout termsButton = findViewById(R.id.termsButton);

        nameField = findViewById(R.id.nameField);
        // The editable copy drops every '#' from the stored name.
        nameField.setText(ZantrioZ.displayName.replace("#", ""));

        Spinner statusSpinner = findViewById(R.id.statusSpinner);
        List<String> spinnerItems = new ArrayList<>();
        // The status index of each item, as statuses left out leave gaps.
        final List<Integer> itemStatus = new ArrayList<>();

        // Lists each status the user can afford, plus the current one even when it costs more than
        // the user now has. Example: with 500 points, costs [0, 1000, 200] and current status 0,
        // the items are statuses 0 and 2, so itemStatus is [0, 2].
        for (int i = 0; i < ZantrioZ.statuses.size();i++){
            if (ZantrioZ.points >= ZantrioZ.statuses.get(i).points){

                spinnerItems.add(ZantrioZ.statuses.get(i).label() + " - "+ZantrioZ.statuses.get(i).points+" Poin");
                itemStatus.add(i);
                if (i == ZantrioZ.currentStatusIndex){
                    currentStatusIndex = spinnerItems.size()-1;
                }
            }else{
                // The current status is kept even when unaffordable, so the spinner can still
                // preselect it.
                if (i == ZantrioZ.currentStatusIndex){
                    spinnerItems.add(ZantrioZ.statuses.get(i).label() + " - "+ZantrioZ.statuses.get(i).points+" Poin");
                    itemStatus.add(i);
                    currentStatusIndex = spinnerItems.size()-1;

                }

            }
        }



        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(spinnerAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Maps the spinner position to a status index through itemStatus. In the example
                // above, position 1 gives status 2.
                selectedIndex = itemStatus.get(index);
                int pointCost = ZantrioZ.statuses.get(selectedIndex).points;
                // Reselecting the current status or choosing a free one gives no warning. Choosing
                // any other paid status shows its cost as a toast.
                if (pointCost > 0 && index != currentStatusIndex){
                    pendingNotice = "poin anda akan berkurang "+pointCost;
                    Toast.makeText(activity, "poin anda akan berkurang " + pointCost, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                pendingNotice = "";
            }
        });
        // Preselects the user's current status by its spinner position; the listener above is
        // already attached when this runs.
        statusSpinner.setSelection(currentStatusIndex);

        CheckBox privacyCheck = findViewById(R.id.privacyCheck);
        privacyCheck.setChecked(ZantrioZ.showPoints);

        gradeButton = findViewById(R.id.gradeButton);
        // The button always names the next grade, for example "Naikkan Ke Grade 4" at grade 3.
        gradeButton.setText("Naikkan Ke Grade "+(ZantrioZ.grade+1));





        CheckBox phoneCheck = findViewById(R.id.phoneCheck);
        phoneCheck.setChecked(ZantrioZ.showPhone);

        CheckBox videoCheck = findViewById(R.id.videoCheck);
        videoCheck.setChecked(ZantrioZ.showPhoto);



        gradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Grade 50 is the ceiling; at 50 or above only the "Grade Maximum" toast
                    // appears.
                    if (ZantrioZ.grade < 50) {

                        try {
                            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                                @SuppressLint("SetTextI18n")
                                public void onClick(DialogInterface dialog, int which) {
                                    // The price is recomputed when the user confirms, not taken
                                    // from the prompt. At grade 4 it is 5 × 1000 = 5000 points,
                                    // checked against the local balance before any server call.
                                    int price = (ZantrioZ.grade + 1) * 1000;
                                    if (ZantrioZ.points >= price) {
                                        // On success the labels and button text are re-read from
                                        // ZantrioZ.points and ZantrioZ.grade. On failure nothing
                                        // local changes and a connection toast is shown.
                                        if (apiClient.upgradeGrade(ZantrioZ.grade)) {
                                            pointsLabel.setText("Poin : "+ZantrioZ.points);
                                            gradeLabel.setText("Grade "+ZantrioZ.grade);
                                            gradeButton.setText("Naikkan Ke Grade "+(ZantrioZ.grade+1));
                                            Toast.makeText(ZantrioZ.appContext, "Sukses Menaikkan Grade", Toast.LENGTH_LONG).show();
                                            // SendGradeRunnable runs on a new thread, so the click
                                            // handler returns without waiting for it.
                                            new Thread(
                                                    new Runnable() {
                                                        public void run() {
                                                            new SendGradeRunnable().run();
                                                        }
                                                    }
                                            ).start();
                                        }else{
                                            Toast.makeText(ZantrioZ.appContext, "Gagal Menaikkan Grade, Silahkan cek koneksi internet anda", Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast.makeText(ZantrioZ.appContext, "Poin tidak cukup, perlu " + price + " poin", Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            AlertDialog dialog = builder.create();
                            dialog.setTitle("Yakin Naikkan Grade");
                            dialog.setMessage("Poin anda akan berkurang " + ((ZantrioZ.grade + 1) * 1000));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Lanjut", ok);
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Batal", cancel);
                            dialog.show();

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else {
                        Toast.makeText(ZantrioZ.appContext, "Grade Maximum", Toast.LENGTH_LONG).show();
                    }

                }

        });


        LinearLayout nameCard = findViewById(R.id.nameCard);
        nameLabel = findViewById(R.id.nameLabel);
        pointsLayout = findViewById(R.id.pointsLayout);
        LinearLayout content = findViewById(R.id.content);
        Button changeName = findViewById(R.id.changeName);
        // ZantrioZ.showExtras alone decides whether the extra content block is visible.
        if (ZantrioZ.showExtras){
            content.setVisibility(View.VISIBLE);
        }else{
            content.setVisibility(View.GONE);
        }


        // Fixed when the dialog is built. It decides whether the name card is hidden and whether
        // cancel and back are allowed.
        hasName = ZantrioZ.displayName.length() > 0;
        if (hasName) {
            nameCard.setVisibility(View.GONE);
            nameLabel.setText(ZantrioZ.displayName);

        }

        // The points panel, which holds the change-name button, appears only for a named user with
        // strictly more than 10000 points. Exactly 10000 keeps it hidden.
        if (ZantrioZ.points > 10000 && hasName){
            pointsLayout.setVisibility(View.VISIBLE);

        }else{
            pointsLayout.setVisibility(View.GONE);
        }

        DateFormat.getDateTimeInstance().format(new Date());

        Button saveButton = findViewById(R.id.saveButton);
        Button infoButton = findViewById(R.id.infoButton);
        Button netControlGuideButton = findViewById(R.id.playingTestButton);
        TextView deviceInformation = findViewById(R.id.deviceInfo);
        deviceInformation.setText("" +
                "Merk HP: "+Build.BRAND  +"\n " +
                "Type HP: "+Build.MODEL);

        pointsLabel = findViewById(R.id.pointsLabel);
        gradeLabel = findViewById(R.id.gradeLabel);

        findViewById(R.id.activePhoneVerify);
        pointsLabel.setText("Poin : "+ZantrioZ.points);
        gradeLabel.setText("Grade "+ZantrioZ.grade);



        Button loudButton = findViewById(R.id.loudOn);
        Button loudOffButton = findViewById(R.id.loudOff);
        Button virtualOffButton = findViewById(R.id.virtualOff);
        Button virtualOnButton = findViewById(R.id.virtualOn);
        findViewById(R.id.clearPoints);
        Button closeAppButton = findViewById(R.id.closeAppButton);
        // The close-app button is offered only while ZantrioZ.connected is false.
        if (ZantrioZ.connected){
            closeAppButton.setVisibility(View.GONE);
        }else{
            closeAppButton.setVisibility(View.VISIBLE);
            closeAppButton.setText("TUTUP  ZANTRIOZ");
        }
        closeAppButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Kills the app's own process at once, without finishing activities or
                        // saving state.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
        );
        loudOffButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        loudnessOn = false;
                        // A fresh LoudnessEnhancer on audio session 0 is created on each click and
                        // is not kept in a field.
                        LoudnessEnhancer loudnessEnhancer = new LoudnessEnhancer(0);
                        loudnessEnhancer.setTargetGain(0);
                        loudnessEnhancer.setEnabled(false);
                        loudButton.setVisibility(View.VISIBLE);
                        loudOffButton.setVisibility(View.GONE);
                        return;


                    }
                }
        );
        loudButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        loudnessOn = true;
                        LoudnessEnhancer loudnessEnhancer = new LoudnessEnhancer(0);
                        // setTargetGain takes millibels, so 1000 asks for a 10 dB boost.
                        loudnessEnhancer.setTargetGain(1000);
                        loudnessEnhancer.setEnabled(true);
                        loudButton.setVisibility(View.GONE);
                        loudOffButton.setVisibility(View.VISIBLE);
                        return;


                    }
                }
        );
        // Restores the button pair from the static flag, so a reopened dialog shows the opposite
        // action to the last one chosen.
        if (loudnessOn == false){
            loudButton.setVisibility(View.VISIBLE);
            loudOffButton.setVisibility(View.GONE);
        }else{

            loudButton.setVisibility(View.GONE);
            loudOffButton.setVisibility(View.VISIBLE);
        }
        virtualOffButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        virtualizerOn = false;
                        // Session 0 again. The new instance replaces whatever
                        // AudioPlayerThread.virtualizer held before, which is released.
                        if (AudioPlayerThread.virtualizer != null) AudioPlayerThread.virtualizer.release();
                        AudioPlayerThread.virtualizer = new Virtualizer(0, 0);

                        // Virtualizer strength runs from 0 to 1000. Here 0 is paired with
                        // disabling the effect.
                        AudioPlayerThread.virtualizer.setStrength((short) 0);
                        AudioPlayerThread.virtualizer.setEnabled(false);
                        virtualOffButton.setVisibility(View.GONE);
                        virtualOnButton.setVisibility(View.VISIBLE);
                        return;



                    }
                }
        );
        virtualOnButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        virtualizerOn = true;
                        if (AudioPlayerThread.virtualizer != null) AudioPlayerThread.virtualizer.release();
                        AudioPlayerThread.virtualizer = new Virtualizer(0, 0);

                        // 1000 is the top of the Virtualizer strength range.
                        AudioPlayerThread.virtualizer.setStrength((short) 1000);
                        AudioPlayerThread.virtualizer.setEnabled(true);
                        virtualOffButton.setVisibility(View.VISIBLE);
                        virtualOnButton.setVisibility(View.GONE);
                        return;


                    }
                }
        );
        // As with loudness, the static flag picks which virtualizer button is visible when the
        // dialog opens.
        if (virtualizerOn == false) {
            virtualOnButton.setVisibility(View.VISIBLE);
            virtualOffButton.setVisibility(View.GONE);
        }else{

            virtualOffButton.setVisibility(View.VISIBLE);
            virtualOnButton.setVisibility(View.GONE);
        }
        changeName.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                                @SuppressLint("SetTextI18n")
                                public void onClick(DialogInterface dialog, int which) {

                                    // The whole typed text is checked again, because the input
                                    // filter only vets each inserted chunk.
                                    if (AppUtils.isAlphanumeric(nameInput.getText().toString())) {

                                        if (apiClient.changeName(nameInput.getText().toString()))
                                        {

                                            syncing =   true ;
                                            // The server call has succeeded, so the 10000-point
                                            // charge named in the prompt is also taken from the
                                            // local balance. The panel is then shown or hidden by
                                            // the same above-10000 rule.
                                            ZantrioZ.points -= 10000;
                                            if (ZantrioZ.points > 10000) {
                                                pointsLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                pointsLayout.setVisibility(View.GONE);
                                            }

                                            ZantrioZ.displayName = nameInput.getText().toString();
                                            nameLabel.setText(ZantrioZ.displayName);
                                            pointsLabel.setText("Poin : " + ZantrioZ.points);
                                            // Announces the new name; it runs while syncing is
                                            // true. The new name is then copied into this dialog's
                                            // field and the activity's name view.
                                            CommandSender.sendIdentity();
                                            nameField.setText(ZantrioZ.displayName);
                                            activity.nameView.setText(ZantrioZ.displayName);
                                            syncing =   false ;



                                        } else {
                                            Toast.makeText(ZantrioZ.appContext, "Koneksi ke server. Gagal Menyimpan Nama " +  nameInput.getText().toString()
, Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast.makeText(ZantrioZ.appContext, "Gagal Menyimpan Nama " + nameInput.getText().toString(), Toast.LENGTH_LONG).show();
                                    }


                                }
                            };
                            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };
                            nameInput = new EditText(getContext());
                            nameInput.setText(ZantrioZ.displayName.replace("#", ""));

                            // Lets an empty source through, so deletions work. Any inserted chunk
                            // that is not all alphanumeric is dropped whole, so pasting "ab c"
                            // inserts nothing.
                            InputFilter filter = new InputFilter() {
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                                    if (source.equals("")) return source;
                                    if (AppUtils.isAlphanumeric(source.toString())) return source;
                                    return "";
                                }
                            };
                            // At most 20 characters; the length filter runs before the character
                            // filter.
                            InputFilter lengthFilter = new InputFilter.LengthFilter(20);
                            nameInput.setFilters(new InputFilter[]{lengthFilter, filter});
                            // Turning off long-click keeps the long-press text-selection menu away
                            // from the prompt's field.
                            nameInput.setLongClickable(false);


                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            AlertDialog dialog = builder.create();
                            dialog.setTitle("Yakin Nama Akan Diganti");
                            dialog.setView(nameInput);
                            dialog.setMessage("Poin anda akan berkurang 10000");
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Lanjut", ok);
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Batal", cancel);
                            dialog.show();

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }
        );

        // The guide button is shown only when ZantrioZ.statusCode is 400.
        if (ZantrioZ.statusCode ==400){
            netControlGuideButton.setVisibility(View.VISIBLE);
        }else{
            netControlGuideButton.setVisibility(View.GONE);
        }
        netControlGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation button opens its dialog and then cancels this one. These cancels
                // bypass the name check that the cancel button and back key apply.
                new NetControlGuideDialog(activity).show();
                cancel();


            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TermsDialog(activity).show();
                cancel();


            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InfoDialog(activity).show();
                cancel();


            }
        });










        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: trimmed length of at least 3, then profanity, then allowed
                // characters. A name such as "123" passes the first two but is rejected as all
                // digits.
                if (nameField.getText().toString().trim().length() < 3) {
                    nameField.setError("Pakai Nama Yang Benar");
                    return;
                }

                if (AppUtils.containsProfanity(nameField.getText().toString())) {
                    nameField.setError("Pakai Nama Yang Baik");
                    return;
                }

                if (AppUtils.isAlphanumeric(nameField.getText().toString()) && !AppUtils.isInteger(nameField.getText().toString())) {
                    // The name is stored and shown before the status is applied, so it sticks even
                    // if the paid status update below fails.
                    ZantrioZ.displayName = nameField.getText().toString();
                    activity.nameView.setText(nameField.getText().toString());
                    System.out.println("status terpilih" + ZantrioZ.statuses.get(selectedIndex).points);
                    // Stays true unless a paid status change is refused by the server. A refusal
                    // keeps the dialog open.
                    boolean connectNow = true;
                    // A paid status is sent to the server only when its key differs, ignoring
                    // case, from ZantrioZ.currentStatusKey. A free status is applied locally
                    // without a server call.
                    if (ZantrioZ.statuses.get(selectedIndex).points > 0) {
                        if (!ZantrioZ.statuses.get(selectedIndex).key.equalsIgnoreCase(ZantrioZ.currentStatusKey)) {
                            connectNow = apiClient.updateStatus(ZantrioZ.statuses.get(selectedIndex).key,ZantrioZ.statuses.get(selectedIndex).points);
                            if (connectNow) {
                                ZantrioZ.currentStatusKey = ZantrioZ.statuses.get(selectedIndex).key;
                                ZantrioZ.currentStatusLabel = ZantrioZ.statuses.get(selectedIndex).label();
                                ZantrioZ.currentStatusIndex = selectedIndex;
                            }
                        }
                    } else {
                        ZantrioZ.currentStatusIndex = selectedIndex;
                        ZantrioZ.currentStatusKey = ZantrioZ.statuses.get(selectedIndex).key;
                        ZantrioZ.currentStatusLabel = ZantrioZ.statuses.get(selectedIndex).label();
                    }
                    // Only a connected user has version, identity and grade pushed. Any exception
                    // here ends in a "NOT SUPPORT" toast, and the rest of the save still runs.
                    try {
                        if (ZantrioZ.connected) {
                            CommandSender.sendVersion();
                            if (!syncing) {
                                CommandSender.sendIdentity();
                            }

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new SendGradeRunnable().run();
                                }
                            }).start();

                        }
                    } catch (Exception e) {
                        activity.showCenteredToast("NOT SUPPORT");

                    }
                    if (connectNow) {
                        NameGradeDialog.this.cancel();
                    }
                    // Without a profile photo the photo checkbox is ignored and ZantrioZ.showPhoto
                    // keeps its old value.
                    if (ZantrioZ.profilePhoto != null) {
                        ZantrioZ.showPhoto = videoCheck.isChecked();
                    } else {
                        Toast.makeText(context, "Anda harus menampilkan foto profile untuk melihat profile orang lain", Toast.LENGTH_SHORT).show();
                    }
                    ZantrioZ.showPhone = phoneCheck.isChecked();
                    ZantrioZ.showPoints = privacyCheck.isChecked();
                    activity.refreshState();
                    // Kept, and sent to the channel with the handshake (own entry).
                    activity.saveState();
                    // Queued commands are flushed only while connected.
                    if (ZantrioZ.connected) CommandSender.flushPending();


                } else {
                    nameField.setError("Karakter tidak diperbolehkan");
                    return;
                }


            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is refused until a name existed when the dialog opened; the field
                // shows an error instead.
                if (!hasName) {

                    nameField.setError("Nama harus diisi");

                    return;

                }
                NameGradeDialog.this.cancel();


            }
        });
        this.show();
    }
    /**
     * Twenty-five letters, used as base-25 digits 0 to 24 by their position.
     */
    private final static String BASE25_CHARS = "ABCDEFGHIJKLNMOPQRSTUVWXY";

    /**
     * Repeatedly takes n % 25 as the next digit from the right. Example: 30 gives 5 ('F'), then 1
     * ('B'), so "BF". Zero gives the lowercase "z". A negative n gives an empty string, because
     * the loop never runs.
     */
    private static String toBase25(long n) {
        if (n == 0) return "z";
        StringBuilder sb = new StringBuilder();
        while (n > 0) {
            sb.insert(0, BASE25_CHARS.charAt((int)(n % 25)));
            n /= 25;
        }
        return sb.toString();
    }

    /**
     * Replaces one decimal digit with the entry at that position in a fixed ten-item table.
     * Anything other than a single digit throws, either NumberFormatException or
     * ArrayIndexOutOfBounds.
     */
    private static String digitPermute(String digit) {
        String[] map = "4,8,5,6,3,2,9,0,1,7".split(",");
        return map[Integer.parseInt(digit)];
    }

    /**
     * Expects rawCode to be a string of at least 15 digits. Returns false when every step
     * succeeds, and true when any step throws, for example when rawCode is null, shorter than 15
     * characters or not numeric.
     */
    public static boolean decodeVersionCode() {
        try {
            String raw = ZantrioZ.rawCode;

            // Characters 11 to 14, four digits, become the last word of the nickname.
            ZantrioZ.nickname =  toBase25(Long.parseLong(raw.substring(11, 15)));

            String prefix = raw.substring(7, 10);
            // Of characters 7 to 9, the first is kept and the other two go through digitPermute.
            // This gives the middle word, so the result reads "ZZ <prefix> <base25>".
            prefix = prefix.substring(0, 1) + digitPermute(prefix.substring(1, 2)) + digitPermute(prefix.substring(2, 3));
            ZantrioZ.nickname = "ZZ " + prefix + " " + ZantrioZ.nickname;

            // Characters 8 to 14 are encoded first, then characters 0 to 7; the two base-25
            // strings are joined with no separator.
            ZantrioZ.derivedCode = toBase25(Long.parseLong(raw.substring(8, 15)))
                    + toBase25(Long.parseLong(raw.substring(0, 8)));

            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    public static void decodeHexCode() {
        try {
            // Only the part before the first '=' is read, trimmed and uppercased, so lowercase hex
            // digits still match the lookup string.
            String hex = ZantrioZ.rawCode.split("=")[0].trim().toUpperCase();
            // accumulated as int, so long hex strings wrap around
            int hexValue = 0;
            for (int i = 0; i < hex.length(); i++) {
                // A character outside 0-9A-F makes indexOf return -1, so the value gains -1
                // instead of throwing.
                hexValue = hexValue * 16 + "0123456789ABCDEF".indexOf(hex.charAt(i));
            }
            Long value = (long) hexValue;

            // The nickname is assigned before derivedCode. If the decimal form is too short, for
            // example 8 characters, substring(8) yields an empty string and parseLong throws. In
            // that case the nickname is already updated and derivedCode keeps its old value,
            // because the exception is swallowed.
            ZantrioZ.nickname = toBase25(Long.parseLong(String.valueOf(value).substring(6)));
            ZantrioZ.nickname = "ZZ " + String.valueOf(value).substring(3, 6) + " " + ZantrioZ.nickname;

            ZantrioZ.derivedCode = toBase25(Long.parseLong(String.valueOf(value).substring(8)))
                    + toBase25(Long.parseLong(String.valueOf(value).substring(0, 8)));

            value.intValue();
        } catch (Exception ex) {

        }
    }
    /**
     * The three fields below are assigned in the constructor and are used by the grade upgrade
     * handler.
     */
    TextView pointsLabel;
    TextView gradeLabel;
    Button gradeButton;
    @Override
    public void onBackPressed() {

        // Same rule as the cancel button: the back key cannot dismiss the dialog for a user who
        // had no name when it opened.
        if (!hasName) {

            nameField.setError("Isi Nama, Alamat dan klik SIMPAN");

            return;

        }
        cancel();
    }
}
