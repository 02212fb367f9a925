/*
 * The vendor ROM's UI version: the major number of the Xiaomi UI version in the system property
 * ro.miui.ui.version.name ("V12" gives 12), 0 where there is none. SystemProperties is hidden from
 * apps, so it is read by reflection.
 */
package com.uzmap.pkg.device;

final class RomInfo {

	static int getVersion() {
		String name;
		try {
			Class<?> props = Class.forName("android.os.SystemProperties");
			name = (String) props.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
		} catch (Exception e) {
			return 0;
		}
		String digits = name == null ? "" : name.replaceAll("^\\D*(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
