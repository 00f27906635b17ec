/*
 * Wraps a title bar layout: the back area, back icon, title and right-side action views are looked
 * up once at construction, and the setters then show these views and fill them in. Most setters
 * first check that the views they need were found and return quietly if not, so layouts that leave
 * out a part still work. Empty text or a resource id of zero or less leaves the current text or
 * background as it is.
 */
package com.torbelio.voice.mobile.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbelio.voice.mobile.anim.ResourceUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.solvifen.audiowow.R;

/**
 * Title Bar
 */
public class TitleBar {
    private BaseActivity activity;
    private View view;

    /************************  Main View（L C R） ************************/
    private View backView;
    private TextView titleView;
    private View rightView;
    private TextView rightText;

    /************************  Content View ************************/
    private ImageView backIcon;


    public TitleBar(BaseActivity activity, View view) {
        this.activity = activity;
        this.view = view;

        // The setters read the view fields, so the lookup has to happen here, before any of them
        // can be called.
        init();
    }

    private void init() {
        // 布局
        backView = ViewUtil.findChildView(view, R.id.pll_back);
        backIcon  = (ImageView) ViewUtil.findChildView(view, R.id.iv_left);
        titleView = (TextView) ViewUtil.findChildView(view, me.nereo.selector.R.id.tv_title);
        rightView = ViewUtil.findChildView(view, R.id.pll_right);
        rightText = (TextView) ViewUtil.findChildView(view, R.id.tv_right);
    }

    /**
     * 左按钮(Back)
     */
    public void showBackButton() {
        // Passing -1 keeps the layout's own icon, and passing null installs the default exit
        // action.
        setLeftButton(-1, null);
    }

    public void setLeftButton(int res, View.OnClickListener listener) {
        // 两个必须都不能为空
        if(backView == null || backIcon == null) {
            return;
        }

        backView.setVisibility(View.VISIBLE);
        // When no listener is given, a tap on the back area calls activity.exit().
        if(listener == null) {
            listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.exit();
                }
            };
        }
        backView.setOnClickListener(listener);
        // Only positive ids are applied, and the id is set as the icon's background, not as its
        // image.
        if(res > 0) {
            backIcon.setBackgroundResource(res);
        }
    }

    /************************  右侧按钮部分 ************************/

    public void setRightAction(View.OnClickListener listener) {
        // With an empty string and -1, only visibility and the listener change; the existing text
        // and background stay.
        showRightAction(-1, "", listener);
    }

    public void setRightActionText(String text, View.OnClickListener listener) {
        showRightAction(-1, text, listener);
    }
    /**
     * 设置右边布局
     */
    public void showRightAction(final int res, String rightContent, final View.OnClickListener listener) {
        // 只要有一个为空, 不做任何处理
        if(rightView == null || rightText == null) {
            return;
        }

        rightView.setVisibility(View.VISIBLE);
        if(rightView != null) {
            rightView.setOnClickListener(listener);
        }
        if(rightText != null && res > 0) {
            // The resource becomes the background of the right text view itself.
            rightText.setBackgroundResource(res);
        }

        if(!TextUtils.isEmpty(rightContent)) {
            rightText.setText(rightContent);
        }
    }

    /**
     * 设置 右按钮的可见性
     */
    public void setRightVisible(boolean isVisible) {
        ViewUtil.setVisible(rightView, isVisible);
    }

    //========================= Title ==========================

    public void setTitle(int titleResourceId) {
        // 标题未创建
        if(titleView == null) {
            return;
        }

        // Ids of zero or less are ignored, and the title is then not made visible either.
        if(titleResourceId > 0){
            setTitle(ResourceUtils.getString(titleResourceId));
        }
    }

    public void setTitle(String title) {
        // 标题未创建
        if(titleView == null) {
            return;
        }

        // The title is made visible even for empty text, which keeps whatever text it showed
        // before.
        titleView.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }
}
