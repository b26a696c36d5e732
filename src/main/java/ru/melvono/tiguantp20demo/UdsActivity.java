/*
 * Activity that shows three decoded values from a diagnostic exchange and logs each complete set
 * of three as one CSV row. The data button shows the value list, resets the row state and, after a
 * delay, sends ATZ through Main. The public static setParF40C, setParF405 and setParF40D take a
 * response buffer, write to static TextViews and append to the shared StrUdsSum. Because those
 * views and counters are static, the setters need onCreate to have bound the views first. Exit
 * marks UDS in Main and returns RESULT_OK.
 */
package ru.melvono.tiguantp20demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class UdsActivity extends Activity {
		
	/* - - - - - - Для UDS - - - - - - */
	private static ImageButton btnConnAuto;
	private LinearLayout LLBtn2;
	
	private static int mTypeAdap;
	private static Boolean mBoolAdConn = false;

	private static ImageButton btnIconAd;

	private TextView tvPar;					// выводится наименование параметра
	private TextView tvVal;					// выводится значение параметра

	private Button btnDataUDS;
	private Button btnExitUDS;
	private Button btnDataSel;
	private Button btnInfoCAVA;

	private static TextView tvInfo;				// информационное сообщение
	private static TextView txtV1;
	private static LinearLayout LLinfo;
	private LinearLayout LLDataList;  // группа
	
	private static ImageButton imageButton;
	
	private String info1 = "";

	private static String  	 cod_eng = "";

	private boolean NoSetPar = true;
	private int mFont = 16;
	private boolean add = true;
	

	private static int cyc;
	private static String  	 num_det_ao = "";
	private static String  	 ver_ao = "";
	private static String  	 num_po = "";
	private static String  	 ver_po = "";
	private static String  	 sys_decrip = "";
	private static String  	 vin = "";
	private static String    s = "";
	private static String    sTmp1 = "";
	private static String    StrUds1 = "";
	private static String    StrUds2 = "";
	private static String    StrUds3 = "";
	private static String    StrUdsSum = "";

	private static final int SELECT_DATA_CAVA = 1;
	
	private static TextView tv001;
	private static TextView tv001a;
	private static TextView tv002;
	private static TextView tv002a;
	private static TextView tv003;
	private static TextView tv003a;

	private static LinearLayout LL001;
	private static LinearLayout LL002;
	private static LinearLayout LL003;
	
	private static String    kmh = "  km/h";
	private static String    rpm = "  rpm";
	private static String    deg_C = "  \u00b0\u0421";
	/**
	 * Number of values appended to StrUdsSum since the last CSV write; wrSumStrUds writes the row
	 * and resets it when it reaches 3.
	 */
	private static int colCAVA;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.activity_uds);
	    
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		// The result stays RESULT_CANCELED unless the Exit button replaces it with RESULT_OK, so
		// leaving with Back reports canceled.
		this.setResult(RESULT_CANCELED);
				
		LLDataList = findViewById(R.id.LLDataList);
		
		btnDataUDS = findViewById(R.id.btnData);
		btnExitUDS = findViewById(R.id.btnExit);
		
		tvPar = findViewById(R.id.tvPar);
		tvVal = findViewById(R.id.tvVal);	
		
		tv001 =  findViewById(R.id.tv001);
		tv002 =  findViewById(R.id.tv002);
		tv003 =  findViewById(R.id.tv003);
		
		tv001a =  findViewById(R.id.tv001a);
		tv002a =  findViewById(R.id.tv002a);
		tv003a =  findViewById(R.id.tv003a);

		LL001 =  findViewById(R.id.LL001);
		LL002 =  findViewById(R.id.LL002);
		LL003 =  findViewById(R.id.LL003);

		// Kept hidden until runSetSelPar makes it visible.
		LLDataList.setVisibility(View.GONE);
		
		setTextLang();
		
		btnDataUDS.setOnClickListener(new View.OnClickListener(){		
			public void onClick(View v) {
				runSetSelPar();
			}
		});   

		btnExitUDS.setOnClickListener(new View.OnClickListener(){		
			public void onClick(View v) {
				Main.setUDS(true);
            	setResult(Activity.RESULT_OK, new Intent());
            	
				// Sleeps on the UI thread, so the screen does not respond for these 300 ms before
				// finishing.
				SystemClock.sleep(300);
            	finish();
			}
		});   
	}
	
	public static void setNoData() {
		ClearParam();
	}
	

	// обмен F40C
	public static void setParF40C(byte[] rbuffer) {		
		int mih1, mih2;
		float value;

		// Reads bytes 3 and 4 as a big-endian unsigned 16-bit value scaled by 0.25, so the buffer
		// needs at least 5 bytes. Example: 0x0C, 0x80 gives 3072 + 128 = 3200, times 0.25 is 800,
		// shown as "800" plus the rpm suffix.
		mih1 = (rbuffer[3] & 0xFF) * 256;
		mih2 = (rbuffer[4] & 0xFF);
		value = (mih1+mih2) * 0.25f;
		sTmp1 = String.format(Locale.UK, "%.0f", value);
	
		StrUds1 = sTmp1;
		tv001a.setText(sTmp1 + rpm);
		StrUdsSum = StrUdsSum + StrUds1 + ",";
		colCAVA++;
		wrSumStrUds();
	}

	// обмен F405
	public static void setParF405(byte[] rbuffer) {		
		// Byte 3 unsigned minus 40, giving a range of -40 to 215; for example 0x5A (90) shows as
		// 50.
		sTmp1 = String.format(Locale.UK, "%d", (rbuffer[3] & 0xFF) - 40 );

		StrUds2 = sTmp1;
		tv002a.setText(sTmp1 + deg_C);
		StrUdsSum = StrUdsSum + StrUds2 + ",";
		colCAVA++;
		wrSumStrUds();
	}

	// обмен F40D
	public static void setParF40D(byte[] rbuffer) {		
		// Byte 3 is shown unsigned, from 0 to 255, with no scaling.
		sTmp1 = String.format(Locale.UK, "%d", (rbuffer[3] & 0xFF));

		StrUds3 = sTmp1;
		tv003a.setText(sTmp1 + kmh);
		StrUdsSum = StrUdsSum + StrUds3 + ",";
		colCAVA++;
		wrSumStrUds();
	}

	
	public static void wrSumStrUds() {	
				
		// Each setter appends its value and a comma, so three calls give a row such as
		// "800,50,60,\n". Columns follow the order of the calls, not a fixed order.
		if (colCAVA == 3)  {		
			StrUdsSum = StrUdsSum + "\n";
			Main.writeCsvLogs(StrUdsSum);			
			colCAVA = 0;		
			StrUdsSum = "";	
		}
	}

	  
	// обнуляет информационное поле
	private static void ClearParam() {
		tv001a.setText("");
		tv002a.setText("");
		tv003a.setText("");
	}
	
	private void runSetSelPar() {
		Main.setUDS(true);
		
		ClearParam();
		
		showToast(info1);
		cyc = 0;
		
		LLDataList.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler();
		// ATZ is sent 300 ms later on this thread's looper unless the screen is finishing by then
		// (Exit or Back). The lines after this call run first, so the row counters are reset before
		// ATZ goes out.
		handler.postDelayed(new Runnable() {
			     public void run() {
			    	   if (isFinishing()) return;
			    	   Main.sendMessageUDS("ATZ");
					   Main.setUDS(false);
			     }
		}, 300);
			 
		// These run synchronously, before the delayed ATZ send, so a response to it starts a fresh
		// row.
		cyc = 1;
		StrUdsSum = "";
		colCAVA = 0;
	}
	
  /**
   * Needs the views bound in onCreate. It also replaces the static unit suffixes with localized
   * strings, which the static setters append afterwards.
   */
  public void setTextLang() {

	    this.btnDataUDS.setText(getString(R.string.btn_data_list));
	    this.btnExitUDS.setText(getString(R.string.btn_exit));
        
	    info1 =  getString(R.string.info);
	    
	    tv001.setText(" " + getString(R.string.uds_01));
		tv002.setText(" " + getString(R.string.uds_02));
		tv003.setText(" " + getString(R.string.uds_03));
		
		kmh =  "  " + getString(R.string.kmh);
		rpm =  "  " + getString(R.string.rpm);
		deg_C =  "  " + getString(R.string.str_deg_C);
		
  }
  
  /**
   * Recurses into nested groups and sets the size in dip on every TextView at any depth; Buttons
   * are TextViews, so they change too.
   */
  private void setTextSizeXX(ViewGroup vg,int size) {
	  int cnt = vg.getChildCount();
	  for ( int i = 0; i < cnt; i++) {
	  View v = vg.getChildAt(i);
	  if (v instanceof TextView) ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_DIP,size);
	  if (v instanceof ViewGroup) {
	      if ((((ViewGroup)v)).getChildCount() > 0) {
	    	  setTextSizeXX(((ViewGroup)v),size);
	      }
	  }
  }
  }
  
  /**
   * Display a Toast message to the Operator
   * 
   * @param str
   *            The string to display.
   */
  public void showToast(final String str) {
    // Posting through runOnUiThread lets this method be called from any thread.
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(UdsActivity.this, str, Toast.LENGTH_SHORT).show();
      }
    });
  }

}
