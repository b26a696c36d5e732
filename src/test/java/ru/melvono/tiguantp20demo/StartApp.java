package ru.melvono.tiguantp20demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.Elm327;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as the Android host: attaches the stand-in adapter, launches
 * Main, lets its looper run and prints what Main's screen shows.
 * mvn -q test -Dtest=StartApp [-Dpermission=false] [-Drpm=1726 -Dcoolant=50 -Dspeed=60]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Attaches a USB serial adapter (an FTDI chip) with the ELM327 stand-in behind it. */
	static UsbDevice attachAdapter(boolean permission) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
				"FTDI", "ELM327 USB", "1.0", new UsbConfiguration[0], "A1", false, false, false, false,
				false).build(new IUsbSerialReader.Default());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	@Test
	public void start() {
		Elm327.engine = new int[] {Integer.getInteger("rpm", 1726), Integer.getInteger("coolant", 50),
				Integer.getInteger("speed", 60)};
		attachAdapter(Boolean.parseBoolean(System.getProperty("permission", "true")));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("State:  " + ((TextView) main.findViewById(R.id.type_connection)).getText());
		System.out.println("Device: " + ((TextView) main.findViewById(R.id.paired_adapter)).getText());
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast:  " + ShadowToast.getTextOfLatestToast());
		}
	}
}
