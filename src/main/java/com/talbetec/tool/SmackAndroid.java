package com.talbetec.tool;

/**
 * Splash 的 onPause 调用
 */
public class SmackAndroid {

	/**
	 * 跳转到登录页或主页时 Splash 也会 onPause，所以这里不断开共享连接，也不结束进程，
	 * Splash 没有需要释放的 Smack 资源。
	 */
	public static void exit() {
	}
}
