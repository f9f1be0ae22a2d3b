/*
 * A registration form that validates a name and an address, then calls ApiClient.register and, if
 * that succeeds, ApiClient.login. A positive login result sets ZantrioZ.registered and closes the
 * dialog. Both failure paths report through ZantrioZ.showInfoDialog and also close it. Unlike the
 * other dialogs it does not show itself, so the caller must call show().
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ayo.ngebrik.R;
import ayo.ngebrik.ZantrioZ;

final class RegisterDialog extends Dialog {
    private final EditText nameField;
    private final EditText addressField;
    private final Button submitButton;
    private final TextView statusText;
    private final AppUtils nameValidator = new AppUtils();
    private final ApiClient apiClient = new ApiClient();
    public RegisterDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.register_dialog);
        nameField = findViewById(R.id.register_name);
        addressField = findViewById(R.id.register_address);
        submitButton = findViewById(R.id.register_done);
        statusText = findViewById(R.id.register_status);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString();
                String address = addressField.getText().toString();

                // A field is rejected if its trimmed length is under 3, e.g. " ab " trims to 2
                // characters, or if any of the AppUtils checks fails. The name is checked first,
                // so only one error shows per tap.
                if (name.trim().length() < 3 || (nameValidator.containsProfanity(name)) || !nameValidator.isAlphanumeric(name) || nameValidator.isInteger(name)) {
                    nameField.setError("Nama tidak di perbolehkan");
                } else if (address.trim().length() < 3 || nameValidator.containsProfanity(address) || !nameValidator.isAlphanumeric(address) || nameValidator.isInteger(address)) {
                    addressField.setError("Alamat tidak di perbolehkan");
                } else {
                    // Login is tried only after a successful register. Either failure closes the
                    // dialog and leaves ZantrioZ.registered unchanged.
                    if (apiClient.register(name, address)) {
                        int loginResult = apiClient.login();
                        if (loginResult > 0) {
                            ZantrioZ.registered = true;
                            cancel();
                        } else {
                            statusText.setText("REGISTER GAGAL 1");
                            ZantrioZ.showInfoDialog("Login gagal");
                            cancel();
                        }
                    } else {
                        statusText.setText("REGISTER GAGAL 2");
                        ZantrioZ.showInfoDialog("REGISTER GAGAL");
                        cancel();
                    }
                }
            }
        });
    }
    /**
     * The back key is intercepted without calling super, so the dialog can only close through the
     * submit flow.
     */
    @Override
    public void onBackPressed() {
        submitButton.setError("Klik disini");
    }
}
