package com.alrinor.colormeter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * The app as a user who has passed the licence gate starts it: the gate's preferences
 * (Installed, and EULAVersion = the Version line of assets/legal/eula.txt) are in place before
 * CMA.onCreate reads them. Tests use it with @Config(application = PassedGate.class).
 */
public class PassedGate extends CMA {

	@Override
	public void onCreate() {
		String version = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("legal/eula.txt"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null; )
				if (line.startsWith("Version "))
					version = line.substring(8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		getSharedPreferences("AlriNorColorMeter", MODE_PRIVATE).edit().putBoolean("Installed", true)
		    .putString("EULAVersion", version).commit();
		super.onCreate();
	}

	/* The gate passed and the demo instrument enabled */
	public static class DemoGate extends PassedGate {
		@Override
		public void onCreate() {
			getSharedPreferences("AlriNorColorMeter", MODE_PRIVATE).edit().putBoolean("DemoInstEnabled", true).commit();
			super.onCreate();
		}
	}
}
