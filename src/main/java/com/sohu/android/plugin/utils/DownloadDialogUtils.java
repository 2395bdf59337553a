/*
 * Blocks a background thread on a yes/no dialog about downloading over mobile data. A posted
 * Runnable builds and shows the dialog on the handler's thread. The caller waits on a ResultHolder
 * until the DialogResult callback records the choice and notifies it.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;

import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.widget.DialogFactory;
import com.sohu.android.plugin.widget.DialogResult;

public class DownloadDialogUtils {
	/**
	 * Shared by the dialog callback and the waiting caller. Its fields are written only inside
	 * synchronized(holder), and the caller leaves the wait only once answered is true.
	 */
	private static class ResultHolder {
	    boolean success = false;
	    boolean answered = false;
    }
    /**
     * 显示移动网络下下载扩展包的确认对话框, 此处要求在子线程中调用
     * @param context 显示对话框的Context
     * @param size 扩展包大小
     * @param dialogFactory 对话框工厂
     * @return 用户是否确认下载
     */
    public static boolean showDialogAlert(final Context context, final long size, final DialogFactory dialogFactory) {
        final ResultHolder  holder = new ResultHolder();
        // If the caller is the thread this handler runs on, the posted Runnable cannot run while
        // the caller waits, so the call never returns.
        PluginHandlerThread.mainHandler().post(new Runnable() {
            @Override
            public void run() {
		                    StringBuilder  builder = new StringBuilder("加载内容扩展包享受更多咨询服务");
		                    if (size > 0) {
		                        String szStr = "0kb";
		                        // Sizes of at least 1 MiB show in megabytes and smaller ones in
		                        // kilobytes, both with two decimals. For example, 3,145,728 gives
		                        // "3.00M" and 512,000 gives "500.00K". A size of zero or less adds
		                        // no size text.
		                        if (size >= 1024 * 1024) {
		                            szStr = String.format("%.2fM", size / (1024.f * 1024.f));
		                        } else if (size > 0) {
		                            szStr = String.format("%.2fK", size / 1024.f);
		                        }
		                        builder.append(",扩展包大小").append(szStr);
		                    }
		                    builder.append(".移动网络下加载会产生额外流量,是否继续?");
		                    dialogFactory.showDialog(context, null, builder.toString(), "继续下载", "取消", new DialogResult() {
		                        @Override
		                        public void ok() {
		                            synchronized (holder) {
		                                holder.success = true;
		                                holder.answered = true;
		                                holder.notifyAll();
		                            }
		                        }
		                        @Override
		                        public void cancel() {
		                            synchronized (holder) {
		                                holder.success = false;
		                                holder.answered = true;
		                                holder.notifyAll();
		                            }
		                        }
		                    });
            }
        });
        try {
            synchronized (holder) {
                // The answer may come before this thread waits.
                while (!holder.answered) {
                    holder.wait();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns the current success value,
            // which is false if no answer has come yet.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return holder.success;
    }
}
