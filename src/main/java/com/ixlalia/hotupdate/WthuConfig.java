package com.ixlalia.hotupdate;

import java.util.ArrayList;
import java.util.List;

/**
 * What WthuActivity updates from: VerHost answers the version check, ResHost serves the files,
 * ResDir is the resource folder on ResHost and Res the one under remote/res/.
 */
public class WthuConfig {
	public String TAG = "IxlaLia";
	public int NotificationId = 0;
	public int IconId = 0;
	public String ResHost = null;
	public String ResDir = null;
	public String Res = null;
	public List<String> ClientIgnoreFiles = new ArrayList<>();
	public boolean RealVer = true;
	public String PackVer = null;
	public String VerHost = null;
	public String Test = "";
	public String Gid = null;
}
