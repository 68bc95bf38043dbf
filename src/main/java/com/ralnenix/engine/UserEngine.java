package com.ralnenix.engine;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralnenix.Utils.CDMAUtils;
import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.Json;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.manager.UserManager;
import com.ralnenix.model.QueryRecordModel;

import java.util.ArrayList;
import java.util.List;

public class UserEngine implements Runnable {

    UserManager manager = null;
    private static boolean isChecking = false;
    String urlString = null;

    public UserEngine(UserManager m) {
        manager = m;
    }

    public void szfBuy(String cardseq, String cardpass, int card_Denomination, int cardTypeCombine) {
        urlString = "/tlcy/payABmonthshen.do?card_Denomination=" + card_Denomination + "&card_seq=" + cardseq + "&card_password=" + cardpass + "&cardTypeCombine=" + cardTypeCombine + "&money=" + 100 * card_Denomination + Configs.clientTypeANDversion[1];
        new Thread(this).start();
    }

    public void yeeBuy(String cardseq, String cardpass, int card_Denomination, String cardTypeCombine) {
        urlString = "/tlcy/PayMonthYeepay.do?card_Denomination=" + card_Denomination + "&card_seq=" + cardseq + "&card_password=" + cardpass + "&channel=" + cardTypeCombine + "&money=" + 100 * card_Denomination + Configs.clientTypeANDversion[0];
        LogInfo.LogOut("yeeBuy  card_Denomination=" + card_Denomination + "&channel=" + cardTypeCombine);
        new Thread(this).start();
    }

    public void activeBuy(String identification, String phonenumber) {
        urlString = "/tlcy/ModifyMonthData.do?identification=" + identification + "&phonenumber=" + phonenumber + Configs.clientTypeANDversion[0];
        new Thread(this).start();
    }

    public void smsBuy(int sendNumber) {
        urlString = "/tlcy/payABmonthsms.do?money=" + ((((sendNumber - Configs.SMSBillFirst) > Configs.SMSBillNumber) ? Configs.SMSBillNumber : (sendNumber - Configs.SMSBillFirst)) * 2) + "&result=1&phonenumber=" + Configs.clientTypeANDversion[1];
        new Thread(this).start();
    }

    public boolean sendSMS(Context context, String smsNumber, String smsString) {
        if (Utils.getIMSI(context) == null) {
            rs = false;
            finish = true;
            manager.onSMSresult(false);
            return false;
        }

        String SENT_SMS_ACTION = "SENT_SMS_ACTION" + System.currentTimeMillis();
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION" + System.currentTimeMillis();
        try {
            rs = false;
            finish = false;
            LogInfo.LogOut("sendSMS start rs= " + rs + "  finish=" + finish);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    LogInfo.LogOut("msg already sent code=" + getResultCode());
                    context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            LogInfo.LogOut("msg already sent OK");
                            rs = true;
                            finish = true;
                            manager.onSMSresult(true);
                            break;
                        default:
                            rs = false;
                            finish = true;
                            manager.onSMSresult(false);
                            break;
                    }
                }

            }, new IntentFilter(SENT_SMS_ACTION));
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    LogInfo.LogOut("msg already received by reciver");
                    context.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            LogInfo.LogOut("msg already received by reciver OK");

                            break;
                    }
                }

            }, new IntentFilter(DELIVERED_SMS_ACTION));

            if (Long.parseLong(Utils.getSDKVersion()) > 3) {
                if (!CDMAUtils.sendSMS(context, smsNumber, smsString, SENT_SMS_ACTION, DELIVERED_SMS_ACTION)) {
                    return false;
                }
            } else {
                SmsManager smsManager = SmsManager.getDefault();
                Intent sentIntent = new Intent(SENT_SMS_ACTION);
                PendingIntent mPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
                Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
                PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
                Thread.sleep(500);
                smsManager.sendTextMessage(smsNumber, null, smsString, mPI, deliverPI);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean sendSMS(Context context, String smsNumber, String smsString, int times) {
        if (Utils.getIMSI(context) == null) {
            rs = false;
            finish = true;
            manager.onSMSresult(false);
            return false;
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            for (int i = 0; i < times; i++) {
                Thread.sleep(400);
                smsManager.sendTextMessage(smsNumber, null, smsString, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isBuySuc(String[] ss) {
        boolean rs = false;
        if (ss.length < 5) {
        } else {
            if (ss[1].equals("1"))
                rs = true;
        }
        return rs;
    }

    @Override
    public void run() {
        String errStr = "";
        String content = "";
        String str = "";

        if (!Configs.isCheckin) {
            checkUser(true);
            if (!Configs.isCheckin) {
                manager.onBuyResult(false, manager.getString(R.string.userTip), manager.getString(R.string.userTipErr));
                return;
            }
        }
        String url = Configs.HostName[7] + urlString;
        str = HttpUtils.getServerStringDonate(url);
        if (str == null) {
            manager.onBuyResult(false, manager.getString(R.string.userTipErr), null);
            return;
        }
        String[] ss = str.split("\\^");
        boolean isSuc = isBuySuc(ss);
        if (isSuc) {
            errStr = manager.getString(R.string.userTipBuySuc);
            content = manager.getString(R.string.userTipBuyFrom) + ss[3] + manager.getString(R.string.userTipBuyTo) + ss[4];
            Configs.isBill = false;
            manager.setServiceTip(ss[3], ss[4]);
            manager.onBuyResult(true, errStr, content);
        } else {
            if (ss.length < 3) {
                errStr = manager.getString(R.string.userTipErr);
            } else {
                errStr = ss[2];
            }
            manager.onBuyResult(false, errStr, content);
        }
    }

    public boolean rs = false;
    public boolean finish = false;

    public void checkUser(boolean hideMsg) {
        while (isChecking) {
            try {
                LogInfo.LogOut("another thread is checking....");
                Thread.sleep(200);
            } catch (Exception e) {

            }
        }
        if (!Configs.isCheckin) {
            isChecking = true;
            try {
                String rsStr = "";
                String url = "";
                String imsi = "";
                String urlAdd = "";


                if (TextUtils.isEmpty(Configs.getCustomId(Application.application))) {
                    imsi = Utils.getIMEI(Application.application);
                    urlAdd += "&imsi=" + imsi + "&anony=1";
                } else {
                    urlAdd += "&customerid=" + Configs.getCustomId(Application.application);
                }

                url = Configs.HostName[6] + "/tlcy/searchABmonth.do?" + Configs.clientTypeANDversion[7] + urlAdd;
                rsStr = HttpUtils.getServerString(url, "\\^", true, 5);


                if (rsStr == null || rsStr.equals("")) {
                    isChecking = false;
                    return;
                }

                String[] ss = rsStr.split("\\^");
                Configs.customerId = ss[0];
                Configs.setCustomId(Application.application, Configs.customerId);

                Configs.clientTypeANDversionRestore();
                for (int i = 0; i < Configs.clientTypeANDversion.length; i++) {
                    Configs.clientTypeANDversion[i] = Configs.clientTypeANDversion[i] + "&customerid=" + Configs.customerId;
                }


                //查询开关
                url = Configs.HostName[8] + "/tlcy/ComponentSwitch.do?" + Configs.clientTypeANDversion[0] + "&userid=" + Configs.customerId;
                String jsonStr = HttpUtils.getServerString(url, "", false, -1);
                Json json = new Json(jsonStr);
                int resultjson = json.getInt("result");

                if (resultjson == 1) { //成功
                    Json jsonswitch = json.getJson("switch");

                    Configs.poster = jsonswitch.getInt("poster");
                    Configs.baobei = jsonswitch.getInt("baobei");

                    Context myContext = Application.application;
                    SharedPreferences sharep = myContext.getSharedPreferences("adsw", Context.MODE_PRIVATE);
                    SharedPreferences.Editor eidtor = sharep.edit();
                    eidtor.putInt("poster", Configs.poster);
                    eidtor.putInt("baobei", Configs.baobei);


                    Json[] ad = jsonswitch.getJsonArray("ad");
                    for (int i = 0; i < ad.length; i++) {
                        String type = ad[i].getString("type");
                        int sw = ad[i].getInt("sw");
                        eidtor.putInt(type, sw);
                        Log.e("NewBook", "type:" + type + " sw: " + sw + ":poster  " + jsonswitch.getInt("poster") + " baobei: " + jsonswitch.getInt("baobei"));
                    }
                    eidtor.commit();

                }
                if (ss.length > 6) {
                    manager.currentTime = ss[3];
                    manager.setServiceTip(ss[4], ss[5]);


                    int jj = Integer.parseInt(ss[6]);
                    if (jj != 0) {
                        Configs.ADS = new String[jj];
                        for (int i = 0; i < jj; i++) {
                            Configs.ADS[i] = ss[i + 7];
                        }
                        Configs.isAd = true;
                    }
                    if (!ss[1].equals("1")) {
                        Configs.isBill = true;
                        if (!hideMsg) {
                            manager.showProbationDC();
                        }
                    }
                    Configs.isSMS = (Integer.parseInt(ss[2]) == 1) ? true : false;
                    int tipInfoLen;
                    int now;
                    now = Integer.parseInt(ss[6]) + 7;
                    if (Configs.isSMS) {
                        Configs.SMSnumber = new String(ss[now]);
                        now++;
                        Configs.SMSString = new String(ss[now]);
                        now++;
                        Configs.SMSBillFirst = Integer.parseInt(ss[now]) - 1;
                        now++;
                        Configs.SMSBillNumber = Integer.parseInt(ss[now]);
                        now++;
                        now++;
                        tipInfoLen = Integer.parseInt(ss[now]);
                        now++;
                        Configs.SMSinfo = new String[tipInfoLen];
                        for (int i = 0; i < tipInfoLen; i++) {
                            Configs.SMSinfo[i] = ss[now];
                            now++;
                        }
                    }
                    // skip the ad and SMS sections to reach the update flag
                    now = Integer.parseInt(ss[6]) + 6;
                    if (Configs.isSMS)
                        now = now + 6 + Integer.parseInt(ss[now + 6]);
                    now++;

                    if (ss[now].equals("1")) {
                        Configs.isUpdate = true;
                        Configs.isForceUpdate = false;
                        now++;
                        Configs.u_Version = ss[now];
                        now++;
                        Configs.u_Discribe = ss[now];
                        now++;
                        Configs.u_Url = ss[now];
                        Configs.u_ShowPopStr = manager.getString(R.string.userTipNewVersion1) + Configs.u_Discribe + manager.getString(R.string.userTipNewVersion2);
                        manager.onNewVersion();
                    } else if (ss[now].equals("2")) {
                        Configs.isUpdate = true;
                        Configs.isForceUpdate = true;
                        now++;
                        Configs.u_Version = ss[now];
                        now++;
                        Configs.u_Discribe = ss[now];
                        now++;
                        Configs.u_Url = ss[now];
                        Configs.u_ShowPopStr = manager.getString(R.string.userTipNewVersionForce);
                        manager.onNewVersion();
                    }
                    Configs.isCheckin = true;


                    now++;
                    int pCount = Integer.parseInt(ss[now]);
                    if (pCount > 0) {
                        // entries come in groups of four; a trailing pair is taken as the last entry
                        for (int i = now + 1; i < ss.length; i++) {
                            String[] city = new String[4];
                            if (i == ss.length - 2) {
                                city[0] = ss[i];
                                city[1] = ss[i + 1];
                                provinces.add(city);
                                break;
                            } else {
                                city[0] = ss[i];
                                city[1] = ss[i + 1];
                                city[2] = ss[i + 2];
                                city[3] = ss[i + 3];
                                i += 3;
                                provinces.add(city);
                            }
                        }
                    }

                    new Thread() {

                        @Override
                        public void run() {
                            Application.loginTaoBao();


                        }

                    }.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isChecking = false;
        }
    }

    public List<String[]> provinces = new ArrayList<String[]>();

    public List<String[]> getProvinces() {

        return provinces;
    }

    public List<String> getProvincesKey() {
        List<String> key = new ArrayList<String>();

        for (int i = 0; i < provinces.size() - 1; i++) {
            key.add(provinces.get(i)[0]);
        }

        return key;
    }

    /**
     * 获取包月扣费记录等查询
     */
    public void getQueryRecord() {
        GetQueryRecordEngin gqengin = new GetQueryRecordEngin();
        gqengin.execute();
    }

    class GetQueryRecordEngin extends AsyncTask<String, String, String> {

        boolean isStop = false;

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ArrayList<QueryRecordModel> recordsList = new ArrayList<QueryRecordModel>();
            if (result != null) {
                Json json = new Json(result);
                int resultCode = json.getInt("result");
                String expire;
                if (resultCode == 1) {
                    String start = null;
                    expire = json.getString("expire");
                    Json[] paylists = json.getJsonArray("paylist");
                    String money;
                    String time;
                    String channel;
                    String stat;
                    String unit;
                    if (paylists != null && paylists.length > 0) {
                        for (int i = 0; i < paylists.length; i++) {
                            money = paylists[i].getString("money");
                            time = paylists[i].getString("time");
                            channel = paylists[i].getString("channel");
                            stat = paylists[i].getString("stat");
                            unit = paylists[i].getString("unit");
                            QueryRecordModel mode = new QueryRecordModel(money, time, channel, stat, unit);
                            recordsList.add(mode);
                        }
                    }

                    manager.onQueryRecordResult(start, expire, recordsList);
                } else {
                    String errText = json.getString("text");
                    manager.onQueryResultError(errText);
                }


            } else {
                manager.onQueryResultError("联网失败，请检查您的网络设置");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String str = null;

            try {

                if (!Configs.isCheckin) {
                    checkUser(true);
                    if (!Configs.isCheckin) {
                        manager.onBuyResult(false, manager.getString(R.string.userTipErr), null);
                        return str;
                    }
                }
                String url = Configs.HostName[7] + "/tlcy/userlogin/queryfee.jsp?" + Configs.clientTypeANDversion[7] + "&userid=" + Configs.customerId;
                Log.e("Newbook", url);
                str = HttpUtils.getServerString(url, "", false, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return str;
        }
    }
}
