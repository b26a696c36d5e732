package ru.melvono.tiguantp20demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * The app's start: connects to the USB serial adapter, opens the live data and help screens and
 * drives the UDS exchange that UdsActivity starts.
 */
public class Main extends Activity {

	public static int baudRate = 38400;		// скорость ELM327
	public static String usbNoEcho = "NO ECHO";
	public static String msgNoReadData = "NO READ DATA";
	public static String mLang = "ru";		// язык справки, ключ "en" в "mysettings"

	private static int mType = 0;			// 0 - ELM327 на baudRate, 1 - кабель на mBaudRateUSB
	private static int mBaudRateUSB = 10400;
	private static boolean mStopUDS = true;
	private static String mLastCmd = "";
	private static File mLogDir;
	private static SerialChatService mChatService;

	// настройка ELM327 на ЭБУ двигателя по CAN, затем по кругу запросы с UDS_ROUND
	private static final String[] UDS_CMD = {"ATZ", "ATE0", "ATSP6", "ATSH7E0", "22F40C", "22F405", "22F40D"};
	private static final int UDS_ROUND = 4;
	private static final int REQUEST_UDS = 1;

	private TextView mTitle;
	private TextView mDeviceName;

	// сообщения от SerialChatService: 1 - состояние, 2 - ответ, 4 - имя устройства, 5 - сообщение
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mTitle.setText(msg.arg1 == SerialChatService.STATE_CONNECTED
						? R.string.title_connected_to : R.string.title_not_connected);
				break;
			case 2:
				nextUDS(new String((byte[]) msg.obj, 0, msg.arg1));
				break;
			case 4:
				mDeviceName.setText(msg.getData().getString("device_name"));
				break;
			case 5:
				Toast.makeText(Main.this, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mLang = getSharedPreferences("mysettings", MODE_PRIVATE).getString("en", "ru");
		mLogDir = getExternalFilesDir(null);

		mTitle = findViewById(R.id.type_connection);
		mDeviceName = findViewById(R.id.paired_adapter);
		findViewById(R.id.btnRead).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Main.this, UdsActivity.class), REQUEST_UDS);
			}
		});

		mChatService = new SerialChatService(this, mHandler);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mChatService.getState() != SerialChatService.STATE_CONNECTED) mChatService.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mChatService.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.lang:
			selectLanguage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// выбор языка справки
	private void selectLanguage() {
		final String[] codes = {"en", "ru"};
		new AlertDialog.Builder(this)
			.setTitle(R.string.select_language)
			.setItems(new String[] {"English", "Русский"}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mLang = codes[which];
					getSharedPreferences("mysettings", MODE_PRIVATE).edit().putString("en", mLang).apply();
				}
			})
			.show();
	}

	public static int getType() {
		return mType;
	}

	public static int getBaudRateUSB() {
		return mBaudRateUSB;
	}

	/** true stops the UDS exchange, false lets it go on. */
	public static void setUDS(boolean stop) {
		mStopUDS = stop;
	}

	public static void sendMessageUDS(String cmd) {
		mLastCmd = cmd;
		mChatService.write(cmd + "\r");
	}

	/**
	 * On each answer the next command goes out. A positive answer to a 22 request, e.g.
	 * "62 F4 0C 1A F8", is read as hex bytes and handed on by its identifier; any other clears the
	 * values.
	 */
	private static void nextUDS(String answer) {
		if (mStopUDS) return;
		if (mLastCmd.startsWith("22")) {
			String[] hex = answer.trim().split("\\s+");
			if (hex[0].equals("62")) {
				byte[] rbuffer = new byte[hex.length];
				for (int i = 0; i < hex.length; i++) rbuffer[i] = (byte) Integer.parseInt(hex[i], 16);
				if (rbuffer[2] == 0x0C) UdsActivity.setParF40C(rbuffer);
				if (rbuffer[2] == 0x05) UdsActivity.setParF405(rbuffer);
				if (rbuffer[2] == 0x0D) UdsActivity.setParF40D(rbuffer);
			} else {
				UdsActivity.setNoData();
			}
		}
		int next = Arrays.asList(UDS_CMD).indexOf(mLastCmd) + 1;
		sendMessageUDS(UDS_CMD[next < UDS_CMD.length ? next : UDS_ROUND]);
	}

	public static void writeAnLogs(String str) {
		writeFile("uds_log.txt", str);
	}

	public static void writeCsvLogs(String str) {
		writeFile("uds_data.csv", str);
	}

	// дописывает в файл в папке программы; вызывается и из потока чтения
	private static synchronized void writeFile(String name, String str) {
		if (mLogDir == null) return;
		try (FileWriter writer = new FileWriter(new File(mLogDir, name), true)) {
			writer.write(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
