/*
 * Lets the host app supply its own dialogs; showDialog reports the user's choice through a
 * DialogResult callback.
 */
package com.sohu.android.plugin.widget;

import android.content.Context;

/**
 * 主程序需要自定义一个Dialogfactory，用于产生主程序自己的Dialog。
 * 产生Dialog时可能包含某些OEM定制，或者使用了ThemeChange插件等，因此需要主程序自己产生，方便统一管理。
 */
public interface DialogFactory {
    public void showDialog(Context context, CharSequence title, CharSequence msg, CharSequence okBtnText, CharSequence cancelBtnText, DialogResult callback);
}
