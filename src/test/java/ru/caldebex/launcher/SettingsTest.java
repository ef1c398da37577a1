/*
 * Checks on tab 2 of MainActivity that each settings control writes its value to the settings file
 * at once and updates its label, and that voice also shows a notice.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsPersistClampAndShowTheirNotices() throws Exception {
        Host.device();
        MainActivity activity = Host.mainActivityOnTab(2);
        // A single click on the timestamp switch stores true.
        activity.findViewById(R.id.timestamp_switch).performClick();
        assertEquals("true", Host.settingsFile().getProperty("timestamp"));

        // Progress 3 shows and stores 90. Progress 0 is pushed back to 1, which stores 30, so the
        // bar cannot rest below its first step.
        SeekBar fps = activity.findViewById(R.id.fpslimitBar);
        fps.setProgress(3);
        assertEquals("90", ((TextView) activity.findViewById(R.id.fpslimitText)).getText().toString());
        assertEquals("90", Host.settingsFile().getProperty("fps_limit"));
        fps.setProgress(0);
        assertEquals(1, fps.getProgress());
        assertEquals("30", Host.settingsFile().getProperty("fps_limit"));
        ((SeekBar) activity.findViewById(R.id.chatStringsBar)).setProgress(2);
        assertEquals("10", ((TextView) activity.findViewById(R.id.chatStringsText)).getText().toString());
        assertEquals("10", Host.settingsFile().getProperty("chat_strings"));

        // Turning voice on shows the voice_alert_text dialog and stores true. The value is checked
        // without dismissing the dialog, so it is saved before any answer is given.
        activity.findViewById(R.id.voice_switch).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.voice_alert_text), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals("true", Host.settingsFile().getProperty("voice"));
    }
}
