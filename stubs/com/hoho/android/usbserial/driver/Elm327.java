/*
 * Stand-in for the device, which is not rebuilt: an ELM327 adapter with the car's engine ECU
 * behind it on CAN. Whoever attaches the adapter (the start command, a test) sets the engine values.
 */
package com.hoho.android.usbserial.driver;

import java.util.Locale;

public class Elm327 {

	/** The adapter's line speed: what is written at another one it does not understand. */
	public static final int BAUD_RATE = 38400;

	/** rpm, coolant in degrees C, speed in km/h; null while the engine gives no values. */
	public static int[] engine;

	/** A silent adapter answers nothing. */
	public static boolean silent;

	private static boolean echo = true;
	private static final StringBuilder command = new StringBuilder();

	/** Takes bytes written at the given line speed; gives the answer to each command they end. */
	static synchronized String receive(byte[] data, int baudRate) {
		StringBuilder answer = new StringBuilder();
		if (silent || baudRate != BAUD_RATE) return "";
		for (byte b : data) {
			if (b != '\r') {
				command.append((char) b);
				continue;
			}
			if (echo) answer.append(command).append('\r');
			answer.append(respond(command.toString().replace(" ", "").toUpperCase(Locale.ROOT)));
			answer.append("\r\r>");
			command.setLength(0);
		}
		return answer.toString();
	}

	private static String respond(String cmd) {
		if (cmd.equals("ATZ") || cmd.equals("ATE1") || cmd.equals("ATE0")) echo = !cmd.equals("ATE0");
		if (cmd.equals("ATZ")) return "\rELM327 v1.5";
		if (cmd.startsWith("AT")) return "OK";
		if (engine == null) return "NO DATA";
		switch (cmd) {
			case "22F40C": return String.format("62 F4 0C %02X %02X", engine[0] * 4 >> 8, engine[0] * 4 & 0xFF);
			case "22F405": return String.format("62 F4 05 %02X", engine[1] + 40);
			case "22F40D": return String.format("62 F4 0D %02X", engine[2]);
			default: return "7F 22 31";
		}
	}
}
