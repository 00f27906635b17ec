/*
 * Shows the recognition languages as a bottom sheet and reports which row was tapped. The
 * constructor picks the option array from the UI locale, strips each entry down to its display
 * label and wires the list. setTitleText and setOnLanguageSelectedListener return the picker, so
 * they chain before showDialog.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvifen.audiowow.R;
import com.torbelio.subtitle.LanguageOptions;

import java.util.Locale;

/**
 * Bottom sheet listing the recognition languages of LanguageOptions for the UI locale (zh-CN, zh-TW,
 * otherwise English). A tap closes it and reports the row index.
 */
public class LanguagePickerDialog {

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(int which);
    }

    private final Dialog dialog;
    private final TextView titleView;
    private OnLanguageSelectedListener listener;

    public LanguagePickerDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_language_picker, null);
        titleView = view.findViewById(R.id.language_title);
        Locale locale = activity.getResources().getConfiguration().locale;
        String[] options;
        // The key joins language and country, so only exact zh-CN and zh-TW match; zh-HK, or zh
        // with no country (giving "zh-"), gets the English list.
        switch (locale.getLanguage() + "-" + locale.getCountry()) {
            case "zh-CN":
                options = LanguageOptions.ZH_CN;
                break;
            case "zh-TW":
                options = LanguageOptions.ZH_TW;
                break;
            default:
                options = LanguageOptions.EN_US;
        }
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            // Each label is the text after the first colon, so "x:Label" gives "Label"; with no
            // colon, indexOf returns -1 and the whole entry is kept.
            labels[i] = options[i].substring(options[i].indexOf(':') + 1);
        }
        ListView listView = view.findViewById(R.id.language_list);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, row, position, id) -> {
            dialog.dismiss();
            // The sheet closes before the callback runs, and position indexes the array chosen for
            // the locale, so callers must read that same array; with no listener set, a tap only
            // closes the sheet.
            if (listener != null) listener.onLanguageSelected(position);
        });
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // The sheet is pinned to the bottom at full width, and its height follows the list.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public LanguagePickerDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public LanguagePickerDialog setOnLanguageSelectedListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog() {
        dialog.show();
    }
}
