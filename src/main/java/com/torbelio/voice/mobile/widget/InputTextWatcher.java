/*
 * Keeps an EditText's text within a weighted length limit and shows its clear button only while
 * text is present. On each edit, onTextChanged sets the clear view's visibility, reads the field
 * into inputStr and, when space filtering is on, stores a copy without ' ' characters in
 * resultStr. afterTextChanged then cuts resultStr to maxLength units and writes it back only when
 * it differs from the text that was read, placing the cursor at the end. The two callbacks share
 * inputStr and resultStr, so afterTextChanged depends on onTextChanged having run first for the
 * same edit.
 */
package com.torbelio.voice.mobile.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 使用TextWatcher+EditText系统自带模式达到显示,删除模式
 */
public class InputTextWatcher implements TextWatcher {

    private EditText editText;  //输入框
    private View clearView;  //清除按钮
    /**
     * Counted in units from truncateToMaxLength, not in chars: a char that encodes to three UTF-8
     * bytes counts 2, and any other char counts 1.
     */
    private int maxLength = 28;  //允许输入最大长度
    private String inputStr;
    private String resultStr;  //用于处理最终信息的临时变量
    private boolean spacefiltering = true;  //过滤空格

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setSpacefiltering(boolean isFiltering){
        this.spacefiltering = isFiltering;
    }

    public InputTextWatcher(EditText editText, View clearView) {
        this.editText = editText;
        this.clearView = clearView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(!TextUtils.isEmpty(s)){
            clearView.setVisibility(View.VISIBLE);
        }else if(TextUtils.isEmpty(s)){
            clearView.setVisibility(View.GONE);
        }

        inputStr = editText.getText().toString();
        if (spacefiltering)
            resultStr = stripSpaces(inputStr);  //过滤空格
        else
            resultStr = inputStr;  //不过滤空格
    }

    @Override
    public void afterTextChanged(Editable s) {
        //执行这段代码,达到删除超出部分字符
        String editableString = truncateToMaxLength(resultStr);
        // setText fires this watcher again. On that second pass the text already fits and has no
        // spaces, so this comparison matches and the loop stops.
        if (!editableString.equals(inputStr)) {
            editText.setText(editableString);
            editText.setSelection(editableString.length());//移动光标到末尾
        }
    }

    /**
     * Removes only the ASCII space character; tabs, newlines and other whitespace are kept.
     */
    public String stripSpaces(String s) {
        StringBuilder builder = new StringBuilder();
        char ch;  //临时变量
        for (int i = 0; i < s.length(); i++){
            ch = s.charAt(i);

            if (ch != ' '){
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    public static String stripSpecialChars(String s) throws PatternSyntaxException {

        // Drops every char outside ASCII letters, digits and the range U+4E00 to U+9FA5, then
        // trims, so "a b-中!" becomes "ab中".
        String regExp = "[^a-zA-Z0-9\u4E00-\u9FA5]";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(s);

        return m.replaceAll("").trim();
    }

    private String truncateToMaxLength(String in) {
        int length = in.length();  //输入字符(字符串)长度
        int byteLength = 0;  //计数长度, UTF-8三字节字符计为2

        // Walks one char at a time and keeps a running weight. With maxLength 28, fourteen chars
        // of three UTF-8 bytes each weigh exactly 28 and are kept; a fifteenth brings the weight
        // to 30, so substring(0, 14) is returned.
        for(int currIndex = 0; currIndex < length; ) {
            int nextIndex = currIndex + 1;
            String charAt = in.substring(currIndex, nextIndex);
            try {
                byte[] byteStr = charAt.getBytes("utf-8");
                if (byteStr.length == 3)
                    byteLength += 2;
                else
                    byteLength++;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(byteLength > maxLength) {
                // When the cut would fall between a high and a low surrogate, the end steps back
                // one so the pair is dropped whole.
                if (currIndex > 0 && Character.isLowSurrogate(in.charAt(currIndex))
                        && Character.isHighSurrogate(in.charAt(currIndex - 1)))
                    currIndex--;  //不拆分代理对
                return in.substring(0, currIndex);
            } else {
                currIndex = nextIndex;
            }
        }

        return in;
    }

}
