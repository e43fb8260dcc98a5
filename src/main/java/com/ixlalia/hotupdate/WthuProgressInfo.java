package com.ixlalia.hotupdate;

/**
 * type: 1 created, 2 destroyed, 3 download started, 4 download finished, 5 progress numbers.
 */
public class WthuProgressInfo {
	public int type = 0;
	public int maxFile = 0;
	public int curFile = 0;
	public int maxSize = 0;
	public int curSize = 0;
}
