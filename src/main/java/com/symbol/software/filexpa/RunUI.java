/*
 * Runnable whose run method has an empty body, so running it does nothing.
 */
package com.symbol.software.filexpa;

public class RunUI implements Runnable {

	@Override
	public void run() {
	}

}
