/*
 * Stand-in for the usb-serial-for-android library, which no registry reached here serves:
 * finds the attached devices made by the USB serial chip vendors it knows.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

	/** FTDI, Prolific, Silicon Labs, QinHeng: the vendor ids res/xml/device_filter.xml lists. */
	private static final int[] VENDOR_IDS = {0x0403, 0x067B, 0x10C4, 0x1A86};

	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			for (int vendorId : VENDOR_IDS) {
				if (device.getVendorId() == vendorId) drivers.add(new SerialChipDriver(device));
			}
		}
		return drivers;
	}
}
