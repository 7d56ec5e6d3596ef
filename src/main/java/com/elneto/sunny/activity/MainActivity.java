/*
 * Hosts the app's main screen as a tab container whose four radio buttons pick the embedded
 * activity shown. The home tab shows a growth view or a child-creation guide, depending on whether
 * the application reports a child; the other tabs show a circle screen, a discovery screen and a
 * profile screen. On creation it registers the tabs, wires the button listener, and resumes or
 * pauses the current user's stored upload batches depending on a Wi-Fi upload setting and the
 * network type. Resume and new-intent callbacks re-select tabs from the child state, static flags
 * and intent extras, and can ask a visible growth view to reload. Pressing back twice within two
 * seconds finishes all collected activities.
 */
package com.elneto.sunny.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.db.UploadBatchDao;
import com.elneto.sunny.utils.ActivityCollector;
import com.elneto.sunny.views.FlowRadioGroup;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity {
    private TabHost mHost;
    private FlowRadioGroup tabItems;
    private static final String TAG = "TabShow";
    private RadioButton tab_item_me;
    private RadioButton tab_item_find;
    private RadioButton tab_item_grade;
    RadioButton tab_item_home;
    private boolean isFirstTime;
    private PopupWindow minePop;
    private boolean isConflictDialogShow;
    private SharedPreferences preferences;
    private boolean isMoreBtnGone = true;
    boolean isShow;
    public boolean ispublic;
    /**
     * Public flag set outside this class; onNewIntent reads it, switches to the REVOKE_APPLY tag,
     * then clears it so it acts only once.
     */
    public static boolean ISJOIN = false;
    public static boolean HASCHILD = false;
    /**
     * Volatile because the Timer thread clears it while the UI thread reads and sets it in
     * dispatchKeyEvent and onPause.
     */
    private static volatile boolean FINISH = false;
    /**
     * Consumed once in onResume when the home tab shows the growth view: a true value makes that
     * reload use refresh and is then reset.
     */
    public static boolean isPost = false;


    public ArrayList<ImageInfo> getSelectedImgs() {
        return selectedImgs;
    }

    public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
        this.selectedImgs = selectedImgs;
    }

    /**
     * Shared list that starts empty; the getter returns this same list and the setter replaces it.
     */
    public ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();


    SunnyApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a SunnyApplication, otherwise it throws
        // ClassCastException.
        mApp = (SunnyApplication) getApplicationContext();
        setContentView(R.layout.activity_main);

        // The buttons must be looked up before initResourceRefs, which calls setChecked on the
        // home button.
        tab_item_grade = (RadioButton) findViewById(R.id.tab_item_grade);
        tab_item_home = (RadioButton) findViewById(R.id.tab_item_home);
        tab_item_find = (RadioButton) findViewById(R.id.tab_item_find);
        tab_item_me = (RadioButton) findViewById(R.id.tab_item_me);

        // Order matters: initResourceRefs assigns tabItems, which initSettings then uses to attach
        // the listener.
        initResourceRefs();
        initSettings();
        //处理需要继续上传的批次
        UploadBatchDao uploadBatchDao = new UploadBatchDao(mApp);
        // This lookup calls getUserId on getCurrentUser() without a null check.
        SyncManager sm = SyncManager.getInstance();
        // Requires getCurrentUser() to return a user here; the batch list is loaded before the network
        // check, so both branches work from the same list.
        ArrayList<UploadBatch> batchs = uploadBatchDao.getUpLoadBatchs(mApp.getCurrentUser().getUserId());
        // When Wi-Fi upload is enabled and the network type equals 1, every batch is passed to
        // recoverUpLoad, and paused ones are first marked uploading. Otherwise no batch is
        // recovered.
        if (mApp.getWifiUpload() && mApp.getNetworkType() == 1) {
            for (int i = 0; i < batchs.size(); i++) {
                if (batchs.get(i).getUpLoadState() == UploadBatch.UPLOAD_STATE_PAUSE) {
                    uploadBatchDao.changeBatchState(batchs.get(i).getId(), UploadBatch.UPLOAD_STATE_UPLOADING);
                }
                sm.recoverUpLoad(batchs.get(i));
            }
        } else {
            for (int i = 0; i < batchs.size(); i++) {
                // Only batches not already paused are written, e.g. batches in states uploading
                // and paused lead to one changeBatchState call, for the first.
                if (batchs.get(i).getUpLoadState() != UploadBatch.UPLOAD_STATE_PAUSE) {
                    uploadBatchDao.changeBatchState(batchs.get(i).getId(), UploadBatch.UPLOAD_STATE_PAUSE);
                }
            }
        }
    }






    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mApp.hasChild()) {
                tab_item_grade.setVisibility(View.GONE);
            } else {
                tab_item_grade.setVisibility(View.GONE);
            }
            // With a child and the home button checked, a HOME tab is added and selected, and the
            // pending isPost flag decides whether the growth view reloads with refresh.
            if (mApp.hasChild() && tab_item_home.isChecked()) {
                tab_item_grade.setVisibility(View.GONE);
                mHost.addTab(mHost
                        .newTabSpec("HOME")
                        .setIndicator("HOME")
                        .setContent(
                                new Intent(this, GrowActivity.class)));
                mHost.setCurrentTabByTag("HOME");
                if (isPost) {
                    resetGrowInfo(true);
                    isPost = false;
                } else {
                    resetGrowInfo(false);
                }
            } else if (!mApp.hasChild()) {
                tab_item_grade.setVisibility(View.GONE);
                mHost.addTab(mHost
                        .newTabSpec("HOME_CREATE")
                        .setIndicator("HOME_CREATE")
                        .setContent(
                                new Intent(this,
                                        GuideCreateChild.class)));
                mHost.setCurrentTabByTag("HOME_CREATE");
                tab_item_home.setChecked(true);
            }
            // The default child is stored as the current child before a tag is chosen;
            // isNotApplying then picks GRADE_APPLY over REVOKE_APPLY.
            if (tab_item_grade.isChecked()) {
                // 查找默认班级信息
                ChildInfo child = mApp.getMyDefaultChild();
                mApp.setCurrentChild(child);
                if (child == null) {
                    mHost.setCurrentTabByTag("GRADE");
                } else {
                    tab_item_grade.setVisibility(View.GONE);
                    mHost.setCurrentTabByTag("GRADE");
                    if (child.isNotApplying()) {
                        mHost.setCurrentTabByTag("GRADE_APPLY");
                    } else {
                        mHost.setCurrentTabByTag("REVOKE_APPLY");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    // 加载资源绑定
    private void initResourceRefs() {
        // Tabs are registered in the order home variant, GRADE, FIND, ME, so the home variant is
        // the first tab.
        mHost = getTabHost();
        mApp.resetMyChild();
        if (mApp.hasChild()) {
            mHost.addTab(mHost
                    .newTabSpec("HOME")
                    .setIndicator("HOME")
                    .setContent(
                            new Intent(this, GrowActivity.class)));
        } else {

            mHost.addTab(mHost
                    .newTabSpec("HOME_CREATE")
                    .setIndicator("HOME_CREATE")
                    .setContent(
                            new Intent(this,
                                    GuideCreateChild.class)));
        }

        // The listener is attached only later in initSettings, so checking home here does not run
        // the tab-switching code.
        tab_item_home.setChecked(true);
        mHost.addTab(mHost
                .newTabSpec("GRADE")
                .setIndicator("GRADE")
                .setContent(
                        new Intent(this, ParentalCircle.class)));
        mHost.addTab(mHost
                .newTabSpec("FIND")
                .setIndicator("FIND")
                .setContent(
                        new Intent(this, DiscoveryActivity.class)));
        mHost.addTab(mHost
                .newTabSpec("ME")
                .setIndicator("ME")
                .setContent(
                        new Intent(this, MeActivity.class)));
        tabItems = (FlowRadioGroup) findViewById(R.id.tab_items);

    }

    // 设置监听
    private void initSettings() {
        tabItems.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // Each checked button id maps to a tag; FIND and ME just select their tag, while
                // home and grade decide between variants.
                switch (checkedId) {
                    case R.id.tab_item_home:
                        if (mApp.hasChild()) {

                            mHost.addTab(mHost
                                    .newTabSpec("HOME")
                                    .setIndicator("HOME")
                                    .setContent(
                                            new Intent(MainActivity.this,
                                                    GrowActivity.class)));
                            mHost.setCurrentTabByTag("HOME");
                            resetGrowInfo(false);
                        } else {
                            mHost.addTab(mHost
                                    .newTabSpec("HOME_CREATE")
                                    .setIndicator("HOME_CREATE")
                                    .setContent(
                                            new Intent(MainActivity.this,
                                                    GuideCreateChild.class)));

                            mHost.setCurrentTabByTag("HOME_CREATE");
                            resetGrowInfo(false);
                        }
                        break;
                    case R.id.tab_item_grade:
                        ChildInfo child = mApp.getCurrentChild();
                        mHost.setCurrentTabByTag("GRADE");
                        // Status "0" or "3" selects GRADE_APPLY, any other value selects
                        // REVOKE_APPLY, e.g. "3" gives GRADE_APPLY and "1" gives REVOKE_APPLY.
                        if ("0".equals(child.getStatus()) || "3".equals(child.getStatus())) {
                            mHost.setCurrentTabByTag("GRADE_APPLY");
                        } else {
                            mHost.setCurrentTabByTag("REVOKE_APPLY");
                        }
                    break;
                    case R.id.tab_item_find:
                        mHost.setCurrentTabByTag("FIND");
                    // This has an effect only if the current tab activity is a GrowActivity; from
                    // the discovery screen it does nothing.
                    resetGrowInfo(false);
                    break;
                    case R.id.tab_item_me:
                        mHost.setCurrentTabByTag("ME");
                    resetGrowInfo(false);
                    break;
                }
            }
        });

    }


    /**
     * Takes the activity of the current tab and, only when it is a GrowActivity, asks it to reload
     * the user's default child, passing the refresh flag through.
     */
    public void resetGrowInfo(boolean refresh) {
        Activity act = getCurrentActivity();
        if (act instanceof GrowActivity) {
            GrowActivity actGrow = (GrowActivity) act;
            actGrow.getUserDefaultChild(refresh);
        }
    }

    // 捕获返回键
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is handled here; the key-up and all other keys fall through to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (minePop != null && minePop.isShowing()) {
                // 弹窗显示时只消费返回键

            } else {
                // The first press shows a toast, sets FINISH and schedules a one-shot timer that
                // clears it after 2000 ms. A press while FINISH is set finishes all activities,
                // e.g. presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms just
                // show the toast twice.
                if (!FINISH) {
                    backToast = Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT);
                    backToast.show();
                    FINISH = true;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            FINISH = false;
                            // Cancelling inside the task ends the timer's thread once the single
                            // run is done.
                            timer.cancel();
                        }
                    }, 2000);
                } else {
                    //退出应用
                    ActivityCollector.finishAll();
                }
            }
            // Returning true stops the back key-down from reaching the default handling, so the
            // activity is never closed directly by it.
            return true;

        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Assigned only on the first back press, right before FINISH becomes true, so a true FINISH
     * means this toast exists.
     */
    Toast backToast;

    @Override
    protected void onPause() {
        // Leaving the screen within the two-second window hides the toast and clears the pending
        // exit, so coming back needs two presses again.
        if (FINISH) {
            backToast.cancel();
            FINISH = false;
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        try {
            // The grow, click and revoke extras each select HOME and check the home button. A set
            // ISJOIN then overrides this with REVOKE_APPLY, and a visible growth view is finally
            // reloaded with refresh.
            if (intent != null && "1".equals(intent.getStringExtra("grow"))) {
                mHost.setCurrentTabByTag("HOME");
                tab_item_home.setChecked(true);
            }

            if (intent != null && "click".equals(intent.getStringExtra("click"))) {
                mHost.setCurrentTabByTag("HOME");
                tab_item_home.setChecked(true);
            }
            if (intent.getBooleanExtra("revoke", false)) {
                mHost.setCurrentTabByTag("HOME");
                tab_item_home.setChecked(true);

            }
            if (ISJOIN) {
                mHost.setCurrentTabByTag("REVOKE_APPLY");
                ISJOIN = false;
            }
            resetGrowInfo(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
