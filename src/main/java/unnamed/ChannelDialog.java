/*
 * A three-digit channel keypad dialog that writes the chosen number into the static
 * ZantrioZ.channel. Each key listener appends to or trims the input string and then calls
 * updateDisplay(). That method redraws the dashed readout and rebuilds buttonEnabled from the
 * input length, and the listeners check that mask before acting, so the mask alone decides which
 * keys work. Submit becomes usable only at three digits. It parses them and either reports a
 * too-high value or applies the channel, stops talking if needed and clears ZantrioZ.dialogActive
 * and channelDialogActive before closing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

public final class ChannelDialog extends Dialog {

    private final TextView display;
    private final TextView statusText;
    private final ImageView backspaceView;
    private final ImageView submitView;

    private final Button digit0;
    private final Button digit1;
    private final Button digit2;
    private final Button digit3;
    private final Button digit4;
    private final Button digit5;
    private final Button digit6;
    private final Button digit7;
    private final Button digit8;
    private final Button digit9;

    /**
     * Digits typed so far. updateDisplay() keeps the length between 0 and 3 by disabling every
     * digit key at length 3 and backspace at length 0.
     */
    private String input = "";

    // indices 0-9: digit buttons, 10: backspace, 11: submit
    private boolean[] buttonEnabled = new boolean[] {
            true, true, true, true, true, true, true, true, true, true
            ,false,false
    };

    /**
     * Binds views from R.layout.channel_dialog, so that layout must hold every id looked up here.
     * All twelve keys must be found before updateDisplay() runs, since it touches each of them.
     */
    public ChannelDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.channel_dialog);

        display = findViewById(R.id.channel_dialog_cha_display);
        statusText = findViewById(R.id.channel_dialog_status);
        backspaceView = findViewById(R.id.channel_dialog_digit_back);
        backspaceView.setImageResource(R.drawable.remove_black_24dp);
        submitView = findViewById(R.id.channel_dialog_digit_submit);
        submitView.setImageResource(R.drawable.subdone);

        digit0 = findViewById(R.id.channel_dialog_digit_0);
        digit1 = findViewById(R.id.channel_dialog_digit_1);
        digit2 = findViewById(R.id.channel_dialog_digit_2);
        digit3 = findViewById(R.id.channel_dialog_digit_3);
        digit4 = findViewById(R.id.channel_dialog_digit_4);
        digit5 = findViewById(R.id.channel_dialog_digit_5);
        digit6 = findViewById(R.id.channel_dialog_digit_6);
        digit7 = findViewById(R.id.channel_dialog_digit_7);
        digit8 = findViewById(R.id.channel_dialog_digit_8);
        digit9 = findViewById(R.id.channel_dialog_digit_9);

        // Replaces the all-digits mask from the field initializer with the empty-input mask, so
        // the first tap can only be 2 or 3 and any finished channel falls between 200 and 399.
        updateDisplay();

        // Each digit listener appends its int to the string by concatenation and then redraws,
        // e.g. input "2" plus 5 gives "25". A tap on a key whose mask entry is false does nothing.
        digit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[1]) {
                    input = input + 1;
                    updateDisplay();
                }
            }
        });
        digit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[2]) {
                    input = input + 2;
                    updateDisplay();
                }
            }
        });
        digit3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[3]) {
                    input = input + 3;
                    updateDisplay();
                }
            }
        });
        digit4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[4]) {
                    input = input + 4;
                    updateDisplay();
                }
            }
        });
        digit5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[5]) {
                    input = input + 5;
                    updateDisplay();
                }
            }
        });
        digit6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[6]) {
                    input = input + 6;
                    updateDisplay();
                }
            }
        });
        digit7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[7]) {
                    input = input + 7;
                    updateDisplay();
                }
            }
        });
        digit8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[8]) {
                    input = input + 8;
                    updateDisplay();
                }
            }
        });
        digit9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[9]) {
                    input = input + 9;
                    updateDisplay();
                }
            }
        });
        // Zero is disabled at length 0, so the input can never start with a zero.
        digit0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[0]) {
                    input = input + 0;
                    updateDisplay();
                }
            }
        });
        // Backspace drops the last character. It is enabled only from one digit upward, so
        // substring never gets a negative end index.
        backspaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[10]) {
                    input = input.substring(0, input.length() - 1);
                    updateDisplay();
                }
            }
        });
        // Submit is enabled only at length 3, so parseInt always sees exactly three digits, e.g.
        // "2", "5", "0" gives 250.
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled[11]) {
                    int newChannel = Integer.parseInt(input);
                    // Above ZantrioZ.maxChannel the dialog stays open with the input kept, and the
                    // status line shows the limit so the user can backspace and retry.
                    if ( newChannel >ZantrioZ.maxChannel) {
                        statusText.setText("Ch Maksimal " + ZantrioZ.maxChannel);
                    } else if ( newChannel >=ZantrioZ.minChannel) {
                        ZantrioZ.channel =newChannel;
                        ZantrioZ.resetChannelDelayed(0);
                        if (ZantrioZ.talking) {
                            ZantrioZ.stopTalking();
                        }
                        ZantrioZ.dialogActive =false;
                        ZantrioZ.channelDialogActive =false;
                        cancel();
                    } else {
                        // Below ZantrioZ.minChannel the channel is clamped up to the minimum and
                        // applied the same way, e.g. 205 would become 210 if the minimum were 210.
                        ZantrioZ.channel =ZantrioZ.minChannel;
                        ZantrioZ.resetChannelDelayed(0);
                        if (ZantrioZ.talking) {
                            ZantrioZ.stopTalking();
                        }
                        ZantrioZ.dialogActive =false;
                        cancel();
                        statusText.setText("Ch Minimal " + ZantrioZ.minChannel);
                    }
                }
                // These two flags are cleared after every submit tap. That includes taps while the
                // key is disabled and taps on a too-high value, where the dialog stays open.
                ZantrioZ.dialogActive =false;
                ZantrioZ.channelDialogActive =false;
            }
        });
    }

    /**
     * Shows a dash for each missing digit, e.g. "2" shows "2--", and rebuilds the key mask from
     * the input length. Digit, submit and backspace backgrounds are reset first, so only enabled
     * keys end up highlighted.
     */
    @SuppressLint("SetTextI18n")
    private void updateDisplay() {
        // Every key is reset to the plain background first. The mask checks below only ever add
        // highlights, so without this reset keys would stay lit from an earlier length.
        digit0.setBackgroundResource(R.drawable.round_button);
        digit1.setBackgroundResource(R.drawable.round_button);
        digit2.setBackgroundResource(R.drawable.round_button);
        digit3.setBackgroundResource(R.drawable.round_button);
        digit4.setBackgroundResource(R.drawable.round_button);
        digit5.setBackgroundResource(R.drawable.round_button);
        digit6.setBackgroundResource(R.drawable.round_button);
        digit7.setBackgroundResource(R.drawable.round_button);
        digit8.setBackgroundResource(R.drawable.round_button);
        digit9.setBackgroundResource(R.drawable.round_button);
        submitView.setBackgroundResource(R.drawable.round_button);
        backspaceView.setBackgroundResource(R.drawable.round_button);

        // At length 0 only 2 and 3 are enabled, so zero and backspace cannot act on empty input.
        // Three dashes fill the readout.
        if (input.length() == 0) {
            buttonEnabled = new boolean[] {
                    false, false, true, true, false, false, false, false, false, false
                    ,false,false
            };
            display.setText(input + "---");
        }
        // Lengths 1 and 2 enable all digits and backspace but keep submit off until the third
        // digit, e.g. "25" shows "25-".
        if (input.length() == 1) {
            display.setText(input + "--");
            buttonEnabled = new boolean[] {
                    true, true, true, true, true, true, true, true, true, true
                    ,true,false
            };
        }
        if (input.length() == 2) {
            display.setText(input + "-");
            buttonEnabled = new boolean[] {
                    true, true, true, true, true, true, true, true, true, true
                    ,true,false
            };
        }
        // At length 3 only backspace and submit work, which caps the input at three characters.
        if (input.length() == 3) {
            display.setText(input);
            buttonEnabled = new boolean[] {
                    false, false, false, false, false, false, false, false, false, false
                    ,true,true
            };
        }

        // Highlights follow the mask just built, so the look of each key matches whether its
        // listener will act.
        if (buttonEnabled[0]) { digit0.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[1]) { digit1.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[2]) { digit2.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[3]) { digit3.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[4]) { digit4.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[5]) { digit5.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[6]) { digit6.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[7]) { digit7.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[8]) { digit8.setBackgroundResource(R.drawable.round_button_enabled); }
        if (buttonEnabled[9]) { digit9.setBackgroundResource(R.drawable.round_button_enabled); }
        // Backspace and submit show their enabled state with their own images rather than
        // round_button_enabled.
        if (buttonEnabled[10]) { backspaceView.setBackgroundResource(R.drawable.remove_black_24dp); }
        if (buttonEnabled[11]) { submitView.setBackgroundResource(R.drawable.subdoneyellow); }
    }
}
