/*
 * Callback contract that receives a single integer progress value.
 */
package com.android.volley;

public interface ProcessListener {
	public void update(int progress);
}
