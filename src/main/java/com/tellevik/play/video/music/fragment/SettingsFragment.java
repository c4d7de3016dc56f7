/*
 * Shows the settings screen: language, how many songs the history keeps, feedback, about, and an
 * upgrade entry. onCreate loads the preferences and reads the history-count choices once.
 * onViewCreated then wires the click handlers and fills both summaries from the stored values.
 * Clicks go through one onClick switch to dialogs whose choices are written to SharedPreferences
 * with apply() and update the summary text. The upgrade entry and the banner ad appear only when
 * the checked package is absent.
 */
package com.tellevik.play.video.music.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bsoft.core.BannerAdLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.ToastHelper;

import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final int REQUEST_CODE = 1234;

    private SharedPreferences prefs;
    private TextView languageSummary;
    private TextView songHistoryView;
    /**
     * These display strings are also parsed as integers when saved, so each entry must be a plain
     * number.
     */
    private String[] songCountEntries;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = IntentHelper.getPreferences(getActivity());
        songCountEntries = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        showCurrentLanguage();
        showSongHistoryCount();
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void initViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        songHistoryView = view.findViewById(R.id.num_of_song);

        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);

        // hide the upgrade option when the pro version is already installed
        if (IntentHelper.isPackageInstalled("com.tellevik.play.video.music.pro", requireContext().getPackageManager())) {
            view.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.buy_pro).setOnClickListener(this);
            FrameLayout adContainerView = view.findViewById(R.id.admob_banner);
            // The banner loads only in this branch, so devices with the checked package installed
            // show no ad.
            BannerAdLoader.with(requireContext(), adContainerView).setAdUnitId(getString(R.string.banner_ad_id)).load();
        }
    }

    private void showCurrentLanguage() {
        try {
            // Falls back to the device language when nothing is stored. The code becomes a Locale
            // whose display name, in the current locale, is shown, e.g. "fr" gives "French" on an
            // English device.
            String currentLang = prefs.getString("pref_language", null);
            if (currentLang == null) {
                currentLang = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(currentLang);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSongHistoryCount() {
        // Defaults to 50 when nothing has been stored.
        int count = prefs.getInt("pref_num_of_song_history", 50);
        songHistoryView.setText(String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.feedback:
                IntentHelper.sendFeedback(requireActivity(), getString(R.string.app_name), "contact@mail.example");
                break;
            case R.id.about:
                try {
                    // Reads this app's own versionName for the about text; a NameNotFoundException
                    // is only logged and no dialog appears.
                    PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                    String message = getString(R.string.msg_about) + ": " + pInfo.versionName;
                    DialogHelper.showMessageDialog(getActivity(), getString(R.string.menu_about), message, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy_pro:
                // Opens the store entry for the same package that initViews checks.
                IntentHelper.openStore(requireContext(), "com.tellevik.play.video.music.pro");
                break;
            case R.id.num_of_song_history:
                showSongCountDialog();
                break;
            default:
                break;
        }
    }

    private void showSongCountDialog() {
        // Preselects the entry whose text equals the shown count, so the dialog opens on the
        // stored value; with no match, the first entry is selected.
        int which = 0;
        String songHistoryCount = songHistoryView.getText().toString();
        for (int i = 0; i < songCountEntries.length; i++) {
            if (songCountEntries[i].equalsIgnoreCase(songHistoryCount)) {
                which = i;
                break;
            }
        }

        final AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, which, this::onSongCountSelected)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // The animation is set only when the dialog has a window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();
    }

    private void onSongCountSelected(DialogInterface dialog, int which) {
        songHistoryView.setText(songCountEntries[which]);
        // The chosen entry text is parsed to an int and stored, so "100" is saved as 100.
        prefs.edit().putInt("pref_num_of_song_history", Integer.parseInt(songCountEntries[which])).apply();
        dialog.dismiss();
    }

    private void showLanguageDialog() {
        try {
            String currentLang = prefs.getString("pref_language", null);
            if (currentLang == null) {
                currentLang = Locale.getDefault().getLanguage();
            }

            int which = 0;
            String[] langsValue = getResources().getStringArray(R.array.entries_list_language);
            String[] langsText = new String[langsValue.length];
            // Turns each language code from the array into its display name and preselects the
            // code equal to the current language, ignoring case; with no match, index 0 stays
            // selected.
            for (int i = 0; i < langsValue.length; i++) {
                Locale locale = new Locale(langsValue[i]);
                langsText[i] = locale.getDisplayLanguage();
                if (currentLang.equalsIgnoreCase(langsValue[i])) {
                    which = i;
                }
            }

            // The lambda hands both arrays on, so the chosen index picks the code to store and the
            // name to show.
            final AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(langsText, which, (dialog1, which1) -> onLanguageSelected(langsValue, langsText, dialog1, which1))
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLanguageSelected(String[] langsValue, String[] langsText, DialogInterface dialog, int which) {
        // Only the stored preference changes; as the toast says, the new language takes effect
        // after a restart.
        prefs.edit().putString("pref_language", langsValue[which]).apply();
        languageSummary.setText(langsText[which]);
        ToastHelper.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
        dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
