/*
 * Keeps a NumberPicker's range and value in step with the app's channel limits: every setter first
 * widens the maximum through fit, then changes the minimum or the value, always on the main
 * thread. The setters differ only in whether the stored listener is told, since setValue alone
 * never notifies it.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import ayo.ngebrik.ZantrioZ;

/**
 * The channel wheel. Its range runs from the lowest selectable channel to ZantrioZ.maxChannel.
 * Every method may be called from any thread; off the view's thread the change is posted to it.
 */
public final class ChannelWheel extends NumberPicker {

    /**
     * Kept so that selectChannel can call the listener itself, because NumberPicker.setValue does
     * not fire it.
     */
    private OnValueChangeListener listener;

    public ChannelWheel(Context context) {
        super(context);
    }

    public ChannelWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnValueChangedListener(OnValueChangeListener onValueChangedListener) {
        super.setOnValueChangedListener(onValueChangedListener);
        this.listener = onValueChangedListener;
    }

    /**
     * Runs action at once on the main thread; from any other thread it goes to the view's message
     * queue and runs later, so callers see no change when the call returns.
     */
    private void onViewThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            post(action);
        }
    }

    // Widens the top of the range so that value and ZantrioZ.maxChannel both fit.
    private void fit(int value) {
        // Example: with maxChannel 40, value 55 and minimum 1 the result is 55, and value 10 gives
        // 40. This runs before setValue because NumberPicker clamps values above the maximum, and
        // setMaxValue is skipped when the top is unchanged.
        int max = Math.max(Math.max(ZantrioZ.maxChannel, value), getMinValue());
        if (max != getMaxValue()) {
            setMaxValue(max);
        }
    }

    public final void setMinSelectableIndex(final int min) {
        onViewThread(new Runnable() {
            @Override
            public void run() {
                fit(min);
                setMinValue(min);
            }
        });
    }

    /**
     * Shows channel as the selected one without telling the listener.
     */
    public final void setSelectedIndex(final int channel) {
        onViewThread(new Runnable() {
            @Override
            public void run() {
                fit(channel);
                setValue(channel);
            }
        });
    }

    /**
     * Only shows channel, as during a scan.
     */
    public final void setChannel(int channel) {
        setSelectedIndex(channel);
    }

    /**
     * Selects channel as if the wheel had been turned by hand: the listener hears the change.
     */
    public final void selectChannel(final int channel) {
        onViewThread(new Runnable() {
            @Override
            public void run() {
                int old = getValue();
                fit(channel);
                setValue(channel);
                // Compares after setValue, which may clamp the value to the range, so the listener
                // hears only a real change.
                if (listener != null && old != getValue()) {
                    listener.onValueChange(ChannelWheel.this, old, getValue());
                }
            }
        });
    }
}
