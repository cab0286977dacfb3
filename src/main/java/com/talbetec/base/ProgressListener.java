package com.talbetec.base;

/**
 * The count is cumulative, so subtract the previous value to get a per-call amount.
 */
public interface ProgressListener {

	/**
	 * This method will be called when some bytes were successfully transferred
	 * and will provide us the number of transferred bytes so far.
	 * @param bytes
	 */
	public void transferred(long bytes);

}
