package com.rensabex;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The CPU's ABI and features, read once: the ABI from Build, NEON from the Features line of
 * /proc/cpuinfo. An armeabi-v7a CPU with NEON reports the ABI "armeabi-v7a-neon".
 */
public class CpuFeatures {
	private static CpuFeatures instance;

	private final String abi;
	private final boolean neon;

	private CpuFeatures() {
		String[] abis = Build.SUPPORTED_ABIS;
		abi = (abis != null && abis.length > 0) ? abis[0] : Build.CPU_ABI;
		neon = readFeatures().contains(" neon ");
	}

	public static synchronized CpuFeatures getInstance() {
		if (instance == null) {
			instance = new CpuFeatures();
		}
		return instance;
	}

	public boolean isArmCpu() {
		return abi != null && abi.startsWith("armeabi");
	}

	public boolean hasNeon() {
		return neon;
	}

	public static String getAbi() {
		CpuFeatures cpu = getInstance();
		return ("armeabi-v7a".equals(cpu.abi) && cpu.neon) ? cpu.abi + "-neon" : String.valueOf(cpu.abi);
	}

	// The features separated by single spaces, with a space at each end; empty if unreadable.
	private static String readFeatures() {
		StringBuilder features = new StringBuilder(" ");
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features")) {
					features.append(line.substring(line.indexOf(':') + 1).trim().replaceAll("\\s+", " ")).append(' ');
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		return features.toString();
	}
}
