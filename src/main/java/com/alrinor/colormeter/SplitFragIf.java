/*
 * Gives callers a fragment's SplitFrag size and scaling state.
 */
package com.alrinor.colormeter;

public interface SplitFragIf {
	public SplitFrag getSplitFrag();
}
