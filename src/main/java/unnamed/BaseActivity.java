/*
 * Activity subclass with no members; it behaves exactly as Activity does.
 */
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
