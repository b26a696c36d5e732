/*
 * Shows a help screen made of one menu panel and five topic panels from activity_help.
 * setViewCancel sets each panel's visibility, and every click handler passes one VISIBLE and five
 * GONE values, so only one panel shows at a time. attachBaseContext first wraps the context in the
 * locale stored in shared preferences, so later getString calls return text in that language.
 * onCreate binds the views, starts on the menu, registers listeners in helpChat and fills labels
 * in setLangCancel. Menu links open a topic and load its text, and every cancel label returns to
 * the menu.
 */
package ru.melvono.tiguantp20demo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * onCreate always resets to the menu panel, whatever bundle it receives, so the open topic is not
 * restored.
 */
public class HelpActivity extends Activity {

    /**
     * Language code copied from Main.mLang in onCreate; being static, it is shared by every
     * instance of this activity.
     */
    private static String mLang;
    TextView txtView0, txtView0a, txtView1, txtView2, txtView3, txtView4, txtViewInit, txtViewUsb, txtViewRun,
        txtViewLog, txtViewSmQt ;
    /**
     * Ten labels that all show the cancel_info string and all return to the menu when clicked.
     */
    TextView tvCancel, tvCancel01, tvCancel2, tvCancel02, tvCancel3, tvCancel03, tvCancel4, tvCancel04, tvCancel0a, tvCancel0b;
    /**
     * Menu panel plus five topic panels, in the same order as setViewCancel's parameters.
     */
    LinearLayout LLmenu, LLinit, LLrun, LLleakage, LLlogging, LLsmqt;

    @Override
    protected void attachBaseContext(Context newBase){
        // Reads the language from the private "mysettings" file under the key "en"; with nothing
        // stored, "ru" is used. This runs before onCreate, so no field set there is available yet.
        SharedPreferences sharedPref =newBase.getSharedPreferences("mysettings",MODE_PRIVATE);
        // The wrapped context becomes the activity's base context, so resource lookups such as
        // getString resolve in that locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase,new Locale(sharedPref.getString("en","ru"))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; without it they return null
        // and the later calls throw.
        setContentView(R.layout.activity_help);

        LLmenu=findViewById(R.id.LLmenu);
        LLrun=findViewById(R.id.LLrun);
        LLinit=findViewById(R.id.LLinit);
        LLleakage=findViewById(R.id.LLleakage);
        LLlogging=findViewById(R.id.LLlogging);
        LLsmqt=findViewById(R.id.LLsmqt);

        txtView0=findViewById(R.id.txtView0);
        txtView0a=findViewById(R.id.txtView0a);
        txtView1=findViewById(R.id.txtView1);
        txtView2=findViewById(R.id.txtView2);
        txtView3=findViewById(R.id.txtView3);
        txtView4=findViewById(R.id.txtView4);
        txtViewInit=findViewById(R.id.txtViewInit);
        tvCancel=findViewById(R.id.tvCancel);
        tvCancel01=findViewById(R.id.tvCancel01);
        tvCancel2=findViewById(R.id.tvCancel2);
        tvCancel02=findViewById(R.id.tvCancel02);
        txtViewUsb=findViewById(R.id.txtViewUsb);
        txtViewRun=findViewById(R.id.txtViewRun);
        tvCancel0a=findViewById(R.id.tvCancel0a);
        tvCancel0b=findViewById(R.id.tvCancel0b);
        tvCancel3=findViewById(R.id.tvCancel3);
        tvCancel03=findViewById(R.id.tvCancel03);
        txtViewLog =findViewById(R.id.txtViewLog);
        tvCancel4=findViewById(R.id.tvCancel4);
        tvCancel04=findViewById(R.id.tvCancel04);
        txtViewSmQt=findViewById(R.id.txtViewSmQt);

        // Start state: menu visible and all five topics hidden, the same as setViewCancel(VISIBLE,
        // GONE, GONE, GONE, GONE, GONE).
        LLmenu.setVisibility(View.VISIBLE);
        LLrun.setVisibility(View.GONE);
        LLinit.setVisibility(View.GONE);
        LLleakage.setVisibility(View.GONE);
        LLlogging.setVisibility(View.GONE);
        LLsmqt.setVisibility(View.GONE);

        // setPaintFlags replaces the whole flag set with the underline flag alone, so these links
        // are drawn underlined.
        txtView0a.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtView1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtView2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtView3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtView4.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // While GONE this link takes no clicks, so LLsmqt cannot be opened from the menu, even
        // though its listener is still registered.
        txtView4.setVisibility(View.GONE);

        // Listeners are attached only after every view above has been found.
        helpChat();

        mLang = Main.mLang;
        // Labels are filled from resources, which already resolve in the locale set in
        // attachBaseContext, not from mLang.
        setLangCancel();
    }

    /**
     * Registers one listener per menu link and per cancel label, each a single setViewCancel call
     * with exactly one VISIBLE argument.
     */
    public void helpChat() {
        txtView0a.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Arguments follow setViewCancel's order, so VISIBLE in second place opens LLrun;
                // its text is set again on every click.
                setViewCancel(View.GONE,View.VISIBLE, View.GONE,View.GONE,
                        View.GONE,View.GONE);
                txtViewRun.setText(getString(R.string.text_run_app));
            }
        });

        txtView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // VISIBLE in third place opens LLinit, and txtViewInit receives txt_bt_conn.
                setViewCancel(View.GONE,View.GONE, View.VISIBLE,View.GONE,
                        View.GONE,View.GONE);
                txtViewInit.setText(getString(R.string.txt_bt_conn));
            }
        });

        txtView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // VISIBLE in fourth place opens LLleakage, and the text set is txtViewUsb with
                // txt_usb_conn.
                setViewCancel(View.GONE,View.GONE, View.GONE,View.VISIBLE,
                        View.GONE,View.GONE);
                txtViewUsb.setText(getString(R.string.txt_usb_conn));
            }
        });

        txtView3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // VISIBLE in fifth place opens LLlogging and loads logging_text into txtViewLog.
                setViewCancel(View.GONE,View.GONE, View.GONE,View.GONE,
                        View.VISIBLE,View.GONE);
                txtViewLog.setText(getString(R.string.logging_text));
            }
        });

        txtView4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // VISIBLE in sixth place opens LLsmqt; no text is set here, so txtViewSmQt keeps
                // whatever the layout gives it.
                setViewCancel(View.GONE,View.GONE, View.GONE,View.GONE,
                        View.GONE,View.VISIBLE);
            }
        });

        // This and the nine cancel listeners after it are identical: menu VISIBLE and every topic
        // GONE, whichever panel was open.
        tvCancel0a.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel0b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel01.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel02.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel03.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });

        tvCancel04.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setViewCancel(View.VISIBLE,View.GONE,View.GONE
                        ,View.GONE,View.GONE,View.GONE);
            }
        });
    }

    /**
     * Applies one value per panel in the fixed order menu, run, init, leakage, logging, smqt. It
     * does not check how many are VISIBLE, so the one-panel rule rests on callers. Values are View
     * constants such as VISIBLE or GONE.
     */
    public void setViewCancel(int menu, int run, int init, int leakage, int logging, int smqt){
        LLmenu.setVisibility(menu); LLrun.setVisibility(run); LLinit.setVisibility(init);
        LLleakage.setVisibility(leakage); LLlogging.setVisibility(logging); LLsmqt.setVisibility(smqt);

    }

    private void setLangCancel(){
        // All ten cancel labels get the same cancel_info text.
        tvCancel0a.setText(getString(R.string.cancel_info)); tvCancel0b.setText(getString(R.string.cancel_info));
        tvCancel.setText(getString(R.string.cancel_info)); tvCancel01.setText(getString(R.string.cancel_info));
        tvCancel2.setText(getString(R.string.cancel_info)); tvCancel02.setText(getString(R.string.cancel_info));
        tvCancel3.setText(getString(R.string.cancel_info)); tvCancel03.setText(getString(R.string.cancel_info));
        tvCancel4.setText(getString(R.string.cancel_info)); tvCancel04.setText(getString(R.string.cancel_info));

        // The heading and the four visible menu links get their titles; txtView4 gets none.
        txtView0.setText(getString(R.string.specif));
        txtView0a.setText(getString(R.string.init_run));
        txtView1.setText(getString(R.string.bt_adap));
        txtView2.setText(getString(R.string.head_usb_conn));
        txtView3.setText(getString(R.string.logging));
    }
}
