package ru.melvono.tiguantp20demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/**
 * Manages the connection to a USB serial adapter: opening the port,
 * a thread reading incoming data and sending commands.
 */
public class SerialChatService {
	
	public static UsbSerialPort sPort = null;
	
	static Context DeviceUARTContext;
	
	private UsbManager mUsbManager;
	
	private boolean echoRemoved;

	private static boolean registeredReceiver;
		
	public static int bytes;    // количество принятых байт

	private int mReadSize = 0;
	
	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	// Member fields
	private int mState = STATE_NONE;
	private final Handler mHandler;
	private int mTypeAd = 1;
	private byte[] rbuffer = new byte[2048];    // буфер приема
	private byte[] wbuffer = new byte[2048];	// буфер отпр.данных.
	private boolean waitAnswer = false;
		
	private static volatile boolean mThreadIsStopped = true;
	private static UsbDeviceConnection connection;

	private long time = System.currentTimeMillis();
	private long startWrite = 0;
	
	private static final String TAG = "SerialChatService";	

	private Handler tHandler = null;
	  public Runnable mLoop = new Runnable() {
		    @Override
		    public void run() {
		      int numBytesR = 0;
		      byte[] buffer = new byte[2048];
		      while (mThreadIsStopped == false) {
		        if (mThreadIsStopped) { break; }
				try {
					// The 250 ms timeout keeps read from blocking forever, so the loop sees
					// mThreadIsStopped set by closeDevice within about one timeout.
					numBytesR = sPort.read(buffer,250);
				} catch (IOException e) {
					e.printStackTrace();
					numBytesR = 0;
				}  // в мсек.
		        if (numBytesR > 0) {
		        	mReadSize = numBytesR;
		        	// Caps the count at the local buffer size.
		        	if (mReadSize > buffer.length) mReadSize = buffer.length;
		          read(buffer,mReadSize);
		        }
		      }
		    }
		  };

	/**
	 * Constructor. Prepares a new SerialChat session.
	 * 
	 * @param context
	 *            The UI Activity Context
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	public SerialChatService(Context context, Handler handler) {
		DeviceUARTContext = context;
		registeredReceiver = false;
		mUsbManager = null;
		sPort = null;
		connection = null;
		mHandler = handler;
		bytes = 0;
		waitAnswer = false;
		
		mUsbManager = (UsbManager) DeviceUARTContext.getSystemService(Context.USB_SERVICE);		
        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        // registeredReceiver is static and shared by all instances; start registers again only
        // after closeDevice has cleared it.
        DeviceUARTContext.registerReceiver(mUsbReceiver, filter);
        registeredReceiver = true;	
        
        tHandler = new Handler();

	}

	/**
	 * Set the current state of the chat connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	private void setState(int state) {
		mState = state;
		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 */
	public int getState() {
		return mState;
	}
	
	/**
	 * Resets the state and registers the USB receiver if it is not registered.
	 */
	public void start() {
		setState(STATE_NONE);
		bytes = 0;
		waitAnswer = true;
		echoRemoved = true;
		mTypeAd = Main.getType();
		
		if (!registeredReceiver) {
			DeviceUARTContext.registerReceiver(mUsbReceiver, filter);
			registeredReceiver = true;
		}
	}
	
	 /**
	   * Закрытие порта USB. Послает разрешение остановить поток
	   */
	 public void closeDevice() {
		 mThreadIsStopped = true;

		 bytes = 0;

		 // The port is released only when both handles are set; the thread flag is raised and the
		 // receiver unregistered regardless.
		 if (sPort != null && connection != null) {
			 try {
				 sPort.close();
				 sPort = null;
				 connection = null;
			 } catch (IOException e) { 
				 e.printStackTrace();
			 }
		 }
		 // отключаем ресивер если был включен
		 if (registeredReceiver) {
			 DeviceUARTContext.unregisterReceiver(mUsbReceiver);
			 registeredReceiver = false;		
		 }
		 
	}

	/**
	 * Stop all threads
	 */
	public void stop() {		 
		 bytes = 0;
		 closeDevice();
		 setState(STATE_NONE);		
	}		
	
	public void connect() {
		// start runs first so mTypeAd is read from Main before openDevice picks the baud rate.
		start();
		openDevice();
	}

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any USB event other than an attached device stops the connection
            if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
            		|| UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            	showToast(DeviceUARTContext.getString(R.string.usb_not_connect));
            	stop();
            }
        }
    };

    /**
	   * Таймаут.
	   */
	  private Runnable TestEcho = new Runnable() {
	    @Override
	    public void run() {
	      if (getState() != STATE_CONNECTED)
	        return;
	      if (waitAnswer ) {
				if (echoRemoved == false) waitAnswer = false; 
				mHandler.obtainMessage(2, Main.usbNoEcho.getBytes().length, -1,
				                                               Main.usbNoEcho.getBytes()).sendToTarget();
	      }
	    }
	  };
	  /**
	   * Таймаут.
	   */
	  private Runnable TestBuffer = new Runnable() {
	    @Override
	    public void run() {
	      if (getState() != STATE_CONNECTED)
	        return;
	      if (waitAnswer ) {
	    	  waitAnswer = false; 
				if (echoRemoved) {
					mHandler.obtainMessage(2, Main.msgNoReadData.getBytes().length, -1,
                            Main.msgNoReadData.getBytes()).sendToTarget();					
				} else {
					mHandler.obtainMessage(2, Main.usbNoEcho.getBytes().length, -1,
							Main.usbNoEcho.getBytes()).sendToTarget();
				} 										
	      }
	    }
	  };
	  
	  /**
	   * Метод устанавливает скорость обмена данными
	   * @param br - скорость
	   */
	  public void setBaudRate(int br) {
	    try {
	      // устанавливаем режим передачи для выбранного порта 
	      sPort.setParameters(br, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
	      // Purging both directions after changing parameters discards bytes sent or received
	      // under the old settings.
	      sPort.purgeHwBuffers(true, true);
		} catch (IOException e) { 
			e.printStackTrace();
		}
	  }
	   
	  private void setDevName(String name) {
		    Message msg = mHandler.obtainMessage(4);
		    Bundle bundle = new Bundle();
		    bundle.putString("device_name", name);
		    msg.setData(bundle);
		    mHandler.sendMessage(msg);
		    Main.writeAnLogs("Device: " + name + "\n\n");
	  }

	  /**
	   * Сообщения оператору
	   * @param str
	   */
	  private void showToast(String str) {
	    Message msg = mHandler.obtainMessage(5);
	    Bundle bundle = new Bundle();
	    bundle.putString("toast", str);
	    msg.setData(bundle);
	    mHandler.sendMessage(msg);
	  }

	  /**
	   * Открыть USB устройство.
	   */
	  private void openDevice() {
		    if (sPort != null && connection != null) {	
		      // если открыт и поток остановлен запускаем
		      if (mThreadIsStopped) {
		        // mTypeAd 0 uses Main.baudRate, 1 uses Main.getBaudRateUSB; any other value leaves
		        // the port settings unchanged.
		        if (mTypeAd == 0) {  setBaudRate(Main.baudRate); }
		        if (mTypeAd == 1) {
		        	setBaudRate(Main.getBaudRateUSB()); }    // изменить в настройках
		        mThreadIsStopped = false;
		        new Thread(mLoop).start();
		        setDevName(sPort.getDriver().getClass().getSimpleName());
		        setState(STATE_CONNECTED);	
		      }		      
		      return;
		    }
		    // открываем соединение
		    openPort();
		    if (connection != null && mThreadIsStopped) {
		      if (mTypeAd == 0) {  setBaudRate(Main.baudRate); }
		      if (mTypeAd == 1) {
		      	setBaudRate(Main.getBaudRateUSB()); }    // изменить в настройках
		      mThreadIsStopped = false;
		      new Thread(mLoop).start();
		      setDevName(sPort.getDriver().getClass().getSimpleName());
		      setState(STATE_CONNECTED);
		    }
	  }
	  
	  /**
	   * Открыть первое найденное устройство
	   * @return true if OK
	   */
	  private boolean openPort() {
		    List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
		    if (drivers.isEmpty()) {
		    	showToast("Serial port " + DeviceUARTContext.getString(R.string.none_found));
			      return false;
		    }
		    UsbSerialDriver driver = drivers.get(0);		    
		    // Only the first driver found and its first port are used; without permission
		    // openDevice is not called.
		    if (mUsbManager.hasPermission(driver.getDevice()))
		        connection = mUsbManager.openDevice(driver.getDevice());
		    if (connection == null) {
		    	showToast (DeviceUARTContext.getString(R.string.connect_failed) + " Serial UART!");	
		      return(false);
		    }
		    sPort = driver.getPorts().get(0); 
		    try {
		      sPort.open(connection);
		      if (mTypeAd == 0) {  setBaudRate(Main.baudRate); }
		      if (mTypeAd == 1) {
		      	setBaudRate(Main.getBaudRateUSB()); }    // изменить в настройках
		      // DTR and RTS are both deasserted after the line settings are applied.
		      sPort.setDTR(false);
			  sPort.setRTS(false);
		      return(true);     
		    } catch (IOException e) {
		      Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
		      showToast("Error opening device: " + e.getMessage());
		      try {
		        // Close errors are ignored; both handles are cleared so callers treat the port as
		        // not open.
		        sPort.close();
		      } catch (IOException e2) {
		        // Ignore.
		      }
		      sPort = null;
		      connection = null;
		      return(false);
		    }
	  }	  

	private synchronized void read(byte[] buffer, int readSize) {
		if (readSize > rbuffer.length) readSize = rbuffer.length;
		// Example: with 2000 bytes held and a 100-byte chunk, 2100 exceeds 2048, so the held bytes
		// are dropped and the chunk is stored from index 0.
		if (bytes < 0 || bytes + readSize > rbuffer.length) {
			// the receive buffer is full without a complete answer: start over
			bytes = 0;
		}
		System.arraycopy(buffer, 0, rbuffer, bytes, readSize);
		bytes = bytes + readSize;
		
		if (waitAnswer) {
			// the answer is complete once the '>' prompt arrives
			if (bytes > 2 && rbuffer[bytes-1] == 0x3E) { 
				// The whole 2048-byte buffer is decoded; cutting at bytes-1 drops the '>' and any
				// stale tail, and matches byte positions only while each byte decodes to one char,
				// as ASCII does.
				String str = new String(rbuffer).substring(0, bytes-1);
				
				Main.writeAnLogs((System.currentTimeMillis() - time) + ":  " + String.format("%S", str));
				// arg1 is the answer length without the prompt, e.g. "OK\r>" gives bytes 4 and
				// arg1 3. obj is rbuffer itself, which the next answer overwrites, so the receiver
				// must use it before then.
				mHandler.obtainMessage(2, bytes-1, -1, rbuffer).sendToTarget();
				waitAnswer = false;	
				bytes = 0;
			}
		} else {
			// Data arriving while no answer is awaited is discarded.
			bytes = 0;
		}
	}
	
	/**
	 * Write to the connected port.
	 * 
	 * @param message
	 *            The text to write
	 */
	public synchronized void write(String message) {
		// Log entries carry milliseconds since this service was created.
		Main.writeAnLogs((System.currentTimeMillis() - time) + ":  " + message);
		
		// Without an open connection nothing is sent and the state drops to STATE_NONE.
		if (connection == null) {	        		  
	          Log.e(TAG, "SendMessage: device not open");	          
	          setState(STATE_NONE);	          
	          return;
		}

		if (Main.getType() == 1) {
			wbuffer = new byte[message.getBytes().length];
					
			for(int i = 0; i < message.getBytes().length; i++) {
				wbuffer[i] = message.getBytes()[i];
			}	
			
			startWrite = System.currentTimeMillis();
		}
	    
	    try {
			
			// Stale input is purged and the count reset before sending, so the accumulated reply
			// belongs to this command; waitAnswer is set before the write so a quick reply is not
			// discarded by read.
			sPort.purgeHwBuffers(true, true);
			bytes = 0;				
			waitAnswer = true;			
			try {
				sPort.write(message.getBytes(), 250);
			} catch (IOException e) {
				e.printStackTrace();
			}  // в мсек			

			mHandler.obtainMessage(3, -1, -1, message.getBytes()).sendToTarget();	
			// a command left unanswered for a second is reported by TestBuffer
			tHandler.removeCallbacks(TestBuffer);
			tHandler.postDelayed(TestBuffer, 1000);
		} catch (IOException e) { 
			e.printStackTrace();
		}
	}
	
	  /**
	   * Compares two buffers
	   * @param b1
	   * @param b2
	   * @param len
	   * @return true if the first len bytes are equal
	   */
	  private boolean equalsBuffer (byte [] b1, byte [] b2, int len) {
	    for (int i = 0; i < len; i++) {
	      if (b1[i] != b2[i]) return (false);  
	    }
	    return (true);
	  }

	  IntentFilter filter;
}
