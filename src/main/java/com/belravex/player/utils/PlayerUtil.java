/*
 * Scans /proc/cpuinfo line by line for ARMv7 and NEON markers and returns them in a MachineSpecs
 * whose flags stay false unless some line sets them.
 */
package com.belravex.player.utils;

import com.belravex.player.tools.PlayerLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Machine facts read from /proc/cpuinfo.
 */
public class PlayerUtil {

	public static class MachineSpecs {
		public boolean hasArmV7 = false;
		public boolean hasNeon = false;
	}

	/**
	 * An ARMv7 (or later) CPU is named by "ARMv7" in the processor line or a "CPU architecture" of 7
	 * or more; NEON is the "neon" flag (ARMv7) or "asimd" (ARMv8). Unreadable cpuinfo gives neither.
	 */
	public static MachineSpecs getMachineInfo() {
		MachineSpecs specs = new MachineSpecs();
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = br.readLine()) != null) {
				String lower = line.toLowerCase();
				if (lower.contains("armv7"))
					specs.hasArmV7 = true;
				if (lower.startsWith("cpu architecture")) {
					// Keeps only the leading digits after the colon: "8" gives 8, while "AArch64"
					// becomes empty and is skipped, so parseInt never sees letters.
					String value = line.substring(line.indexOf(':') + 1).trim().replaceAll("[^0-9].*", "");
					if (value.length() > 0 && Integer.parseInt(value) >= 7)
						specs.hasArmV7 = true;
				}
				// The leading space means the flag has to follow a space in the list, as after the
				// colon, so letters inside a longer word that has no space before them do not
				// count.
				if (lower.startsWith("features") && (lower.contains(" neon") || lower.contains(" asimd")))
					specs.hasNeon = true;
			}
			br.close();
		} catch (IOException e) {
			PlayerLog.e("PlayerUtil", "cannot read /proc/cpuinfo: " + e);
		}
		return specs;
	}
}
