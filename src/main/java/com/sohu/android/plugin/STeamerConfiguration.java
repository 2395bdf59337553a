package com.sohu.android.plugin;

import com.sohu.android.plugin.widget.DialogFactory;

/**
 * The host's configuration of the plugin framework.
 */
public class STeamerConfiguration {
	private static final STeamerConfiguration instance = new STeamerConfiguration();

	private String channelID;
	private boolean checkUpgradeAuto = true;
	private boolean allowAutoResumeDownload = true;
	private DialogFactory dialogFactory;

	public static STeamerConfiguration getInstance() {
		return instance;
	}

	public String getChannelID() {
		return channelID;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public boolean isCheckUpgradeAuto() {
		return checkUpgradeAuto;
	}

	public void setCheckUpgradeAuto(boolean checkUpgradeAuto) {
		this.checkUpgradeAuto = checkUpgradeAuto;
	}

	public boolean isAllowAutoResumeDownload() {
		return allowAutoResumeDownload;
	}

	public void setAllowAutoResumeDownload(boolean allowAutoResumeDownload) {
		this.allowAutoResumeDownload = allowAutoResumeDownload;
	}

	public DialogFactory getDialogFactory() {
		return dialogFactory;
	}

	public void setDialogFactory(DialogFactory dialogFactory) {
		this.dialogFactory = dialogFactory;
	}
}
