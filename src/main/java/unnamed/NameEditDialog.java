/*
 * A dialog that shows itself from its constructor and edits ZantrioZ.nickname. OK stores the typed
 * name at a cost of 5 from ZantrioZ.points, and the empty button clears the name at no cost. Each
 * change is followed by CommandSender.flushPending(). The context must be a ZantrioZ, since it is
 * cast and then used for the Toast.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

public final class NameEditDialog extends Dialog {
    public NameEditDialog(final Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.name_edit_dialog);
        final ZantrioZ activity = (ZantrioZ) context;
        final EditText nameEditText = findViewById(R.id.name_edit_dialog_name);
        nameEditText.setText(ZantrioZ.nickname);
        findViewById(R.id.name_edit_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without any change when the field and the stored nickname are both empty,
                // or when ZantrioZ.powerOn or connected is false. The clear handler uses the same
                // guard.
                if (( "".equals(nameEditText.getText().toString()) && "".equals(ZantrioZ.nickname) ) || !ZantrioZ.powerOn || !ZantrioZ.connected) {
                    cancel();
                    return;
                }
                // Only a paid change is made and flushed, e.g. 7 points become 2.
                if (ZantrioZ.points>=5) {
                    ZantrioZ.nickname = nameEditText.getText().toString();
                    CommandSender.flushPending();
                    ZantrioZ.points =ZantrioZ.points-5;
                }else{
                    Toast.makeText(activity,"Poin tidak cukup \n perlu 5 poin",Toast.LENGTH_SHORT).show();
                }
                cancel();
            }
        });
        findViewById(R.id.name_edit_dialog_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (( "".equals(nameEditText.getText().toString()) && "".equals(ZantrioZ.nickname) ) || !ZantrioZ.powerOn || !ZantrioZ.connected) {
                    cancel();
                    return;
                }
                // Clearing has no points check, and unlike OK it also resets
                // ZantrioZ.dialogActive.
                ZantrioZ.nickname = "";
                CommandSender.flushPending();
                ZantrioZ.dialogActive =false;
                cancel();
            }
        });
        show();
    }
}
