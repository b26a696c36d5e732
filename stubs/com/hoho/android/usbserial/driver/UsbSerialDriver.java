/*
 * Stand-in for the usb-serial-for-android library, which no registry reached here serves:
 * a driver for one attached USB serial device, with the members SerialChatService calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

	UsbDevice getDevice();

	List<UsbSerialPort> getPorts();
}
