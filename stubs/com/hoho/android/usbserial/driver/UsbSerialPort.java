/*
 * Stand-in for the usb-serial-for-android library, which no registry reached here serves:
 * one serial port of a USB serial device, with the members SerialChatService calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

	int DATABITS_8 = 8;
	int STOPBITS_1 = 1;
	int PARITY_NONE = 0;

	UsbSerialDriver getDriver();

	void open(UsbDeviceConnection connection) throws IOException;

	/** After close, read and write throw IOException. */
	void close() throws IOException;

	/** Waits at most timeoutMs for data; returns the count of bytes read, 0 when nothing came. */
	int read(byte[] dest, int timeoutMs) throws IOException;

	void write(byte[] src, int timeoutMs) throws IOException;

	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	void purgeHwBuffers(boolean purgeWrite, boolean purgeRead) throws IOException;

	void setDTR(boolean value) throws IOException;

	void setRTS(boolean value) throws IOException;
}
