/*
 * Builds the full path for a new chat recording: it creates Config.TALKSOUND_FILE if needed, then
 * appends the name from the inherited saveTalkSoundsFileNames.
 */
package com.talbetec.tool;

import java.io.File;

/**
 * 聊天录音文件：文件名由 AudioTool 生成，talkSoundName 即 AudioTool.talkSoundName
 */
public class ClippingSounds extends AudioTool {

	/**
	 * 新录音文件的完整路径（Config.TALKSOUND_FILE 下），同时设置 talkSoundName（文件名）
	 */
	public static String saveSounds() {
		File dir = new File(Config.TALKSOUND_FILE);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return Config.TALKSOUND_FILE + saveTalkSoundsFileNames();
	}
}
