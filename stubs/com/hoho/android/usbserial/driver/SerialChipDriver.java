/*
 * Stand-in for the usb-serial-for-android library, which no registry reached here serves:
 * the driver of a USB serial chip with one port. The port passes what is written to the device
 * behind it, the Elm327 stand-in, and hands its answers to read.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Passes each write to Elm327.receive at the port's set line speed, buffers the answer and hands
 * it to read, which waits up to its timeout when nothing is buffered.
 */
public class SerialChipDriver implements UsbSerialDriver {

	/** A broken USB link: each read fails once its timeout has passed. */
	public static boolean readFails;

	private final UsbDevice device;
	private final List<UsbSerialPort> ports = Collections.<UsbSerialPort>singletonList(new Port());

	SerialChipDriver(UsbDevice device) {
		this.device = device;
	}

	@Override
	public UsbDevice getDevice() {
		return device;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return ports;
	}

	private class Port implements UsbSerialPort {

		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private boolean open;
		private int baudRate;

		@Override
		public UsbSerialDriver getDriver() {
			return SerialChipDriver.this;
		}

		@Override
		public synchronized void open(UsbDeviceConnection connection) {
			open = true;
		}

		@Override
		public synchronized void close() {
			open = false;
			notifyAll();
		}

		@Override
		public synchronized int read(byte[] dest, int timeoutMs) throws IOException {
			checkOpen();
			if (received.size() == 0 || readFails) {
				try {
					wait(timeoutMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				checkOpen();
			}
			if (readFails) throw new IOException("Read failed");
			byte[] data = received.toByteArray();
			int count = Math.min(data.length, dest.length);
			System.arraycopy(data, 0, dest, 0, count);
			received.reset();
			received.write(data, count, data.length - count);
			return count;
		}

		@Override
		public synchronized void write(byte[] src, int timeoutMs) throws IOException {
			checkOpen();
			byte[] answer = Elm327.receive(src, baudRate).getBytes(StandardCharsets.US_ASCII);
			received.write(answer, 0, answer.length);
			notifyAll();
		}

		@Override
		public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity)
				throws IOException {
			checkOpen();
			this.baudRate = baudRate;
		}

		@Override
		public synchronized void purgeHwBuffers(boolean purgeWrite, boolean purgeRead) throws IOException {
			checkOpen();
			if (purgeRead) received.reset();
		}

		/**
		 * This stub ignores the value, unlike the library, which sets the chip's DTR line.
		 */
		@Override
		public void setDTR(boolean value) throws IOException {
			checkOpen();
		}

		@Override
		public void setRTS(boolean value) throws IOException {
			checkOpen();
		}

		private void checkOpen() throws IOException {
			if (!open) throw new IOException("Port is closed");
		}
	}
}
