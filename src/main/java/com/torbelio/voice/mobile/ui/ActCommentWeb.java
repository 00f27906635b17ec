package com.torbelio.voice.mobile.ui;

import android.os.Bundle;

import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.widget.SabineWebView;
import com.torbelio.voice.mobile.widget.TitleBar;
import com.solvifen.AppConstants;
import com.solvifen.audiowow.R;

/**
 * Web page screen (feedback), opened through ViewUtil.openCommentWeb: a title bar with a back
 * button over a SabineWebView showing the page handed in the "key_url" extra.
 */
public class ActCommentWeb extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comment_web);
        onRecordFinished();
    }

    @Override
    public void onRecordFinished() {
        TitleBar titleBar = new TitleBar(this, findViewById(R.id.list_title_bar));
        titleBar.showBackButton();
        titleBar.setTitle(R.string.setting_feedback);
        String url = getIntent().getStringExtra(AppConstants.PrefKeys.KEY_URL);
        if (url != null) {
            ((SabineWebView) findViewById(R.id.web_view)).loadUrl(url);
        }
    }
}
