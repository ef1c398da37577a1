/*
 * Shows the launcher settings screen and writes each change straight to AppSettings. Each switch
 * is first set from the stored value and only then given a listener. Every toggle logs through
 * DebugLog, updates its setting and calls AppSettings.save, and three switches also show a
 * blocking notice when turned on. Two three-step seek bars map positions 1..3 to fixed values. A
 * delete button asks for confirmation before starting the system uninstall screen, and the cache
 * line reads a filter from the hosting MainActivity.
 */
package ru.caldebex.launcher.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;
import ru.caldebex.launcher.listeners.TouchScaleListener;
import ru.caldebex.launcher.server.AppSettings;
import ru.caldebex.launcher.util.DebugLog;

public final class SettingsFragment extends Fragment {

    public final static SettingsFragment.Factory Factory = new SettingsFragment.Factory();

    public final static class Factory {

        public SettingsFragment create() {
            SettingsFragment fragment = new SettingsFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_page, container, false);

        {
            final SwitchCompat timestamp_switch = view.findViewById(R.id.timestamp_switch);
            // The checked state is set before the listener is attached, so restoring it neither
            // fires the listener nor saves.
            timestamp_switch.setChecked(AppSettings.isTimestampEnabled());
            timestamp_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new DebugLog().log("Timestamp: " + isChecked);
                AppSettings.setTimestampEnabled(isChecked);
                // Saving on every toggle keeps the value even if the screen is left without any
                // further action.
                AppSettings.save();
            });
        }
        {
            final SwitchCompat displayfps_switch = view.findViewById(R.id.displayfps_switch);
            displayfps_switch.setChecked(AppSettings.isDisplayFpsEnabled());
            displayfps_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new DebugLog().log("Display FPS: " + isChecked);
                AppSettings.setDisplayFpsEnabled(isChecked);
                AppSettings.save();
            });
        }
        {
            final SwitchCompat voice_switch = view.findViewById(R.id.voice_switch);
            voice_switch.setChecked(AppSettings.isVoiceEnabled());
            voice_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new DebugLog().log("Voice: " + isChecked);
                AppSettings.setVoiceEnabled(isChecked);
                AppSettings.save();

                // Only turning the option on shows the notice; turning it off just saves.
                if (isChecked) {

                    // requireActivity throws if the fragment is no longer attached when the switch
                    // changes.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setMessage(R.string.voice_alert_text);

                    // A null listener means OK simply dismisses. With cancel and outside touch
                    // both disabled, OK is the only way to close the dialog.
                    dialogBuilder.setPositiveButton(R.string.ok, null);
                    final Dialog dialog = dialogBuilder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                }
            });
        }
        {
            final SwitchCompat fastconnect_switch = view.findViewById(R.id.fastconnect_switch);
            fastconnect_switch.setChecked(AppSettings.isFastConnectEnabled());
            fastconnect_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new DebugLog().log("Fastconnect: " + isChecked);
                AppSettings.setFastConnectEnabled(isChecked);
                AppSettings.save();

                // Same notice pattern as the voice switch, with its own message text.
                if (isChecked) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setMessage(R.string.fastconnect_alert_text);

                    dialogBuilder.setPositiveButton(R.string.ok, null);
                    final Dialog dialog = dialogBuilder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                }
            });
        }
        {
            final SwitchCompat modifymode_switch = view.findViewById(R.id.modifymode_switch);
            modifymode_switch.setChecked(AppSettings.isModifyModeEnabled());
            modifymode_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new DebugLog().log("Modify Mode: " + isChecked);
                AppSettings.setModifyModeEnabled(isChecked);
                AppSettings.save();

                // Same notice pattern again, shown only when modify mode is switched on.
                if (isChecked) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setMessage(R.string.modifymode_alert_text);

                    dialogBuilder.setPositiveButton(R.string.ok, null);
                    final Dialog dialog = dialogBuilder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                }
            });
        }
        {
            final SwitchCompat systemkeyboard_switch = view.findViewById(R.id.systemkeyboard_switch);
            systemkeyboard_switch.setChecked(AppSettings.isSystemKeyboardEnabled());
            systemkeyboard_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new DebugLog().log("System Keyboard: " + isChecked);
                AppSettings.setSystemKeyboardEnabled(isChecked);
                AppSettings.save();
            });
        }
        {
            final SeekBar fpsLimitBar = view.findViewById(R.id.fpslimitBar);
            final TextView fpsLimitText = view.findViewById(R.id.fpslimitText);
            fpsLimitBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Positions are clamped to 1..3. For example, progress 0 becomes 1 and shows
                    // 30, while 2 shows 60 and 3 shows 90.
                    progress = progress < 1 ? 1 : progress > 3 ? 3 : progress;
                    fpsLimitText.setText(String.valueOf(progress == 1 ? 30 : progress == 2 ? 60 : 90));
                    // Writing the clamped value back moves the thumb off 0. When this changes the
                    // progress, the listener runs again with the clamped value and stores the same
                    // setting.
                    fpsLimitBar.setProgress(progress);

                    int checkFps = progress == 1 ? 30 : progress == 2 ? 60 : 90;
                    AppSettings.setFpsLimit(checkFps);
                    // Saved on every progress change, including each step while dragging, not only
                    // when the touch ends.
                    AppSettings.save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            int fpsLimit = AppSettings.getFpsLimit();
            // Stored values other than 30, 60 or 90 map to position 0. The listener is already
            // attached, so if this moves the bar it fires, and the clamp turns 0 into 1, storing
            // 30.
            int fpsLimitProgress = fpsLimit == 90 ? 3 : fpsLimit == 60 ? 2 : fpsLimit == 30 ? 1 : 0;
            fpsLimitBar.setProgress(fpsLimitProgress);
        }
        {
            final SeekBar chatStringsBar = view.findViewById(R.id.chatStringsBar);
            final TextView chatStringsText = view.findViewById(R.id.chatStringsText);
            chatStringsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same clamp as the FPS bar: position 1 shows 5 lines, 2 shows 10 and 3 shows
                    // 15.
                    progress = progress < 1 ? 1 : progress > 3 ? 3 : progress;
                    chatStringsText.setText(String.valueOf(progress == 1 ? 5 : progress == 2 ? 10 : 15));
                    chatStringsBar.setProgress(progress);

                    int checkStrings = progress == 1 ? 5 : progress == 2 ? 10 : 15;
                    AppSettings.setChatStrings(checkStrings);
                    AppSettings.save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            int chatStrings = AppSettings.getChatStrings();
            // Unknown stored counts map to 0, which the listener clamps to 1, saving 5 lines, if
            // the bar moves.
            int chatStringsBarProgress = chatStrings == 15 ? 3 : chatStrings == 10 ? 2 : chatStrings == 5 ? 1 : 0;
            chatStringsBar.setProgress(chatStringsBarProgress);
        }
        {
            TextView cacheText = view.findViewById(R.id.cache_text);
            // The text is the your_cache string, a space, then the name of the activity's current
            // filter. The cast requires MainActivity as the host.
            cacheText.setText(getResources().getString(R.string.your_cache) + " " + ((MainActivity) requireActivity()).getFilter().name());
        }
        {
            Button deleteGame = view.findViewById(R.id.delete_button);
            // TouchScaleListener handles the touch feedback, while the click listener opens the
            // confirmation.
            deleteGame.setOnTouchListener(new TouchScaleListener(getContext(), deleteGame));
            deleteGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setMessage(R.string.delete_game_request);

                    dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String packageName = "ru.caldebex.launcher";
                                // ACTION_DELETE with a package URI asks the system to show the
                                // uninstall screen for the named package. Request code 0 is used,
                                // and no result is handled in this class.
                                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
                                startActivityForResult(intent, 0);
                            } catch (Exception e) {
                                // A failure to start the intent, such as no activity handling it,
                                // only prints the stack trace.
                                e.printStackTrace();
                            }
                        }
                    });
                    // No just dismisses. With cancel and outside touch disabled, the user must
                    // pick one of the two buttons.
                    dialogBuilder.setNegativeButton(R.string.no, null);

                    final Dialog dialog = dialogBuilder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
