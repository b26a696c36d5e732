/*
 * Robolectric tests that run Main against the stub USB adapter. StartApp.attachAdapter registers
 * the adapter with the shadow UsbManager, startMain builds Main and runs its looper, and the
 * Elm327 stub answers Main's UDS requests from Elm327.engine. The tests cover the connection
 * state, the toasts, the values shown on the UDS screen, the log files and the clearing of values.
 * The stub switches are static and shared by all tests, so tearDown resets them. The reader thread
 * runs in real time, so waitFor polls until the condition holds.
 */
package ru.melvono.tiguantp20demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.Elm327;
import com.hoho.android.usbserial.driver.SerialChipDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private ActivityController<Main> controller;
	private Main main;

	@After
	public void tearDown() {
		// destroy runs Main.onDestroy, which stops the chat service. Resetting the switches keeps
		// the next test from starting with a silent adapter or failing reads.
		controller.destroy();
		Elm327.silent = false;
		SerialChipDriver.readFails = false;
	}

	private void startMain() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Idling runs the messages the chat service posted to mHandler, so the title and the
		// device name are set before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the reader thread and the main looper run until the condition holds. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 500 rounds, each a 10 ms real sleep plus 100 ms of looper time: at
		// least about 5 s of real time before the final assert fails. The sleep lets the reader
		// thread post answers, and the idle delivers them to mHandler.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** From Main with the adapter at 1726 rpm, 50 C, 60 km/h: opens UdsActivity and presses Data. */
	private UdsActivity startUds() {
		// The stub sends rpm × 4 in two bytes: 1726 × 4 = 6904 = 0x1AF8, which is the "62 F4 0C 1A
		// F8" checked in the log. It sends the coolant temperature + 40 in one byte: 50 + 40 =
		// 0x5A.
		Elm327.engine = new int[] {1726, 50, 60};
		StartApp.attachAdapter(true);
		startMain();
		main.findViewById(R.id.btnRead).performClick();
		UdsActivity uds = Robolectric.buildActivity(UdsActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		uds.findViewById(R.id.btnData).performClick();
		return uds;
	}

	@Test
	public void startConnectsToTheAdapter() {
		StartApp.attachAdapter(true);
		startMain();
		assertEquals("connected", text(main, R.id.type_connection));
		assertEquals("SerialChipDriver", text(main, R.id.paired_adapter));
	}

	@Test
	public void connectionErrorsAreToasted() {
		// No adapter is attached in this part, so the first toast is the one for no port found.
		startMain();
		assertEquals("Serial port not found", ShadowToast.getTextOfLatestToast());
		// The first Main is destroyed here so that its service stops before the second start.
		// tearDown destroys only the second controller.
		controller.destroy();

		// The device is listed here, but USB permission is refused.
		StartApp.attachAdapter(false);
		startMain();
		assertEquals("Connection failed Serial UART!", ShadowToast.getTextOfLatestToast());
		assertEquals("not connected", text(main, R.id.type_connection));
	}

	@Test
	public void detachingTheAdapterDisconnects() {
		StartApp.attachAdapter(true);
		startMain();
		main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("USB adapter disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals("not connected", text(main, R.id.type_connection));
	}

	@Test
	public void udsDataIsShownLoggedAndStopsOnExit() throws Exception {
		UdsActivity uds = startUds();
		waitFor(() -> text(uds, R.id.tv003a).equals("60  km/h"));
		assertEquals("1726  rpm", text(uds, R.id.tv001a));
		assertEquals("50  °C", text(uds, R.id.tv002a));

		File dir = main.getExternalFilesDir(null);
		// Each CSV row holds rpm, coolant and speed in that order, each followed by a comma.
		assertTrue(new String(Files.readAllBytes(new File(dir, "uds_data.csv").toPath())).startsWith("1726,50,60,\n"));
		File log = new File(dir, "uds_log.txt");
		String logged = new String(Files.readAllBytes(log.toPath()));
		// The log holds both the command as written, ending in a carriage return, and the raw
		// answer of the adapter.
		assertTrue(logged.contains("ATSH7E0\r") && logged.contains("62 F4 0C 1A F8"));

		// new engine values, at the edges of each byte, show in the next round
		Elm327.engine = new int[] {9000, -40, 255};
		waitFor(() -> text(uds, R.id.tv001a).equals("9000  rpm") && text(uds, R.id.tv002a).equals("-40  °C")
				&& text(uds, R.id.tv003a).equals("255  km/h"));

		uds.findViewById(R.id.btnExit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(uds).getResultCode());
		// Measuring the log length twice, with real time and looper time between, shows that
		// nothing more is written once Exit is pressed. Equal lengths mean the UDS exchange has
		// stopped.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		long size = log.length();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(size, log.length());
	}

	@Test
	public void noDataOrNoAnswerClearsTheValues() throws Exception {
		UdsActivity uds = startUds();
		waitFor(() -> !text(uds, R.id.tv001a).isEmpty());

		// With engine set to null the stub answers "NO DATA". That answer does not start with 62,
		// so nextUDS calls UdsActivity.setNoData and the fields are emptied.
		Elm327.engine = null;
		waitFor(() -> text(uds, R.id.tv001a).isEmpty());

		Elm327.engine = new int[] {1726, 50, 60};
		waitFor(() -> !text(uds, R.id.tv001a).isEmpty());
		// A silent adapter sends no answer at all. nextUDS runs only when an answer comes in, so
		// the values must be cleared elsewhere for this wait to pass.
		Elm327.silent = true;
		waitFor(() -> text(uds, R.id.tv001a).isEmpty());

		// reads that fail after good ones bring no old answer back
		Elm327.silent = false;
		waitFor(() -> !text(uds, R.id.tv001a).isEmpty());
		// With readFails set, each read throws IOException once its timeout has passed. The values
		// must empty, and no answer buffered before the failure may show again.
		SerialChipDriver.readFails = true;
		waitFor(() -> text(uds, R.id.tv001a).isEmpty());
	}
}
