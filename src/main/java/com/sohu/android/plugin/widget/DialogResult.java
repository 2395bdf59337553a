/*
 * Callback a DialogFactory dialog uses to report the confirm or cancel choice.
 */
package com.sohu.android.plugin.widget;

public interface DialogResult{
    void ok();
    void cancel();
}
