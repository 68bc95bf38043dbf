/*
 * Manages the music download queue: it loads saved entries from the database, adds new ones from
 * category selections, and drives two download engines, one for the queue and one for playback.
 * Screen events reach the handler built in initHandler as message codes; the engines and other
 * managers call the public methods. Both paths change the shared mainList and then ask the view to
 * redraw through paintDC. Each entry's state field decides whether it is running (1 or 3), queued
 * (2), or stopped (0 or 4). initHandler must run before initDC, because the view is built with the
 * handler.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.DownloadDC;
import com.ralnenix.engine.DownEngine;
import com.ralnenix.engine.DownLoadDBEngine;
import com.ralnenix.engine.PlayMacEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.DownModel;
import com.ralnenix.model.LocalModel;
import com.ralnenix.model.OnlineModel;
import com.ralnenix.model.PlayModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadManager extends BaseManager {

    /**
     * View that lists mainList; it gets the same list object in initDC, so any change to mainList
     * shows after notifyDataSetChanged.
     */
    public DownloadDC mainDC;

    /**
     * Download entries in display order; the index values sent in handler messages are positions
     * in this list.
     */
    ArrayList<DownModel> mainList;

    DownLoadDBEngine DB;

    /**
     * Engine for the download queue; isThreadOver and getDL_model tell whether it is free and
     * which entry it holds.
     */
    public DownEngine down = new DownEngine(this, 0);

    /**
     * Second engine, used only by StartPlay and StopPlay and stopped together with the queue
     * engine on errors.
     */
    DownEngine play = new DownEngine(this, 1);

    ArrayList<DownModel> downloadmodels;

    ArrayList<DownModel> addmodels;

    DownModel playModel;

    /**
     * Row index chosen by message 7 or by gotoTheLastManagerSpecilDC; -1 means none, and
     * onItemStateClicked then only redraws.
     */
    int downloadsel = -1;

    /**
     * Number of entries the last addDownload(OnlineModel) call appended to the end of mainList;
     * gotoTheLastManagerSpecilDC uses it to find them.
     */
    public int addLength = 0;

    /**
     * Rebuilds the list from the database and sets each entry's position to the length of its .tmp
     * file, so it can resume from there; every entry starts at state 0.
     */
    public void initDC(Context context) {
        this.context = context;
        mainDC = new DownloadDC(context,handler);
        mainList = new ArrayList<DownModel>();
        DB = new DownLoadDBEngine();
        mainList = DB.getdownloadlist();
        int L = mainList.size();
        for (int i = 0; i < L; i++) {
            int size = (int)Utils
                    .getTempFileLength("/sdcard/NewBook/music/"
                            + mainList.get(i).id + ".tmp");
            mainList.get(i).position = size;
            mainList.get(i).state = 0;
        }
        mainDC.initData(mainList);
    }

    /**
     * Rewrites running entries (1 or 3) as queued (2) in memory, then saves every id with its
     * state in one batch.
     */
    public void savedownloadstate() {
        HashMap<Integer, Integer> data = new HashMap<Integer, Integer>();
        for(int i = 0; i < mainList.size(); i++){
            DownModel dm = mainList.get(i);
            if(dm.state == 1 || dm.state == 3){
                dm.state = 2;
                data.put(dm.id, dm.state);
            }else{
                data.put(dm.id, dm.state);
            }
        }
        DB.updateState(data);
    }

    AlertDialog sdcardFullDialog;

    public void initHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        onBackClicked();
                        break;
                    case 7:
                        // arg1 carries the tapped row index.
                        downloadsel = msg.arg1;
                        LogInfo.LogOut("case 7 downloadsel = "+downloadsel);
                        onItemStateClicked();
                        break;
                    case 10:
                        downloadNext();
                        break;
                    case 9:
                        mainDC.notifyDataSetChanged();
                        break;
                    case 11:
                        Application.userManager.showProbationDC();
                        break;
                    case 14:
                        stopAll();
                        if(mainDC != null){
                            mainDC.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        // Messages 2, 3 and 4 carry row indexes of mainList under the key "ids".
                        StopAllList = msg.getData().getIntegerArrayList("ids");
                        onPauseClicked();
                        break;
                    case 3:
                        ReStartList = msg.getData().getIntegerArrayList("ids");
                        onResumeClicked();
                        break;
                    case 4:
                        // Delete: rows are collected from last to first, each .tmp file is
                        // removed, and the queue engine is stopped if it holds one of them. For
                        // example, ids [1,4] give tempList [row4,row1].
                        delList.clear();
                        tempList = new ArrayList<DownModel>();
                        L = msg.getData().getIntegerArrayList("ids").size();
                        tempids = msg.getData().getIntegerArrayList("ids");
                        for(int i=L-1;i>=0;i--){
                            // Indexes are read before anything is removed, so earlier removals
                            // cannot shift later ones.
                            tempList.add(mainList.get(tempids.get(i)));
                        }
                        ArrayList<Integer> deletedIds = new ArrayList<Integer>();
                        for (int i = 0; i < tempList.size(); i++) {
                            if (down.getDL_model() != null
                                    && tempList.get(i).id == down.getDL_model().id) {
                                delList.add(tempList.get(i));
                                Utils
                                        .deleteTempFile("/sdcard/NewBook/music/"
                                                + tempList.get(i).id + ".tmp");
                                deletedIds.add(tempList.get(i).id);
                                down.stopHttpAsyn();
                            } else {
                                Utils
                                        .deleteTempFile("/sdcard/NewBook/music/"
                                                + tempList.get(i).id + ".tmp");
                                deletedIds.add(tempList.get(i).id);
                                delList.add(tempList.get(i));
                            }
                        }
                        // removeAll runs only after the loop, so the indexes above still point at
                        // the right rows.
                        mainList.removeAll(tempList);
                        DB.delete(deletedIds);
                        mainDC.notifyDataSetChanged();
                        break;
                    case 13:
                        showLoginDialog();
                        break;
                    case 12:
                        // The dialog is built once and reused; its message is set each time,
                        // because whether a card is present can change between calls.
                        if (sdcardFullDialog == null)
                            sdcardFullDialog = new AlertDialog.Builder(context)
                                    .setNegativeButton(context.getString(R.string.userOK), null)
                                    .create();
                        if (!sdcardFullDialog.isShowing()) {
                            sdcardFullDialog.setMessage(context.getText(Utils.isSDCard() ? R.string.noSDCARDmem : R.string.noSDCARD));
                            sdcardFullDialog.show();
                        }
                        // With no storage space both engines are stopped and every entry is set to
                        // 0, so nothing resumes on its own.
                        down.stopHttpAsyn();
                        play.stopHttpAsyn();
                        //通知数据店手动暂停正在播爆和正在下载的数据
                        for (int k = 0; k < mainList.size(); k++) {
                            mainList.get(k).state = 0;
                        }
                        paintDC();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Adds the checked children of a CategoryModel that are in neither the download list nor the
     * local list. Any other model type, a null child list, no new child, or any exception returns
     * false.
     */
    public boolean addDownload(OnlineModel model) {
        try {
            addLength = 0;
            downloadmodels = new ArrayList<DownModel>();
            if (model instanceof CategoryModel) {
                CategoryModel cm = (CategoryModel) model;
                List<LocalModel> Locallist = Application.localManager.queryLocalList();
                if(cm.child != null){
                    for (int i = 0; i < cm.child.size(); i++) {
                        CategoryModel ccm = (CategoryModel) cm.child.get(i);
                        if (ccm != null) {
                            // found counts matching ids; the local list is searched only when the
                            // download list has none.
                            int found = 0;
                            int kk = 0;
                            int L = mainList.size();
                            for (; kk < L; kk++) {
                                if (ccm.id == mainList.get(kk).id) {
                                    found++;
                                }
                            }
                            if (found == 0) {
                                kk = 0;
                                L = Locallist.size();
                                for (; kk < L; kk++) {
                                    if (ccm.id == Locallist.get(kk).id) {
                                        found++;
                                    }
                                }
                            }
                            if (found == 0 && ccm.check == 1) {
                                addLength ++;
                                DownModel downModel = new DownModel();
                                downModel.id = ccm.id;
                                downModel.name = ccm.name;
                                downModel.parent = ccm.parent;
                                // A new entry is handed to the engine at once if the engine is
                                // free; otherwise it waits in the queue at state 2.
                                if (down.isThreadOver){
                                    down.setNewDownLoad(downModel);
                                }else {
                                    downModel.state = 2;
                                }
                                downloadmodels.add(downModel);
                                mainList.add(downModel);
                            }
                        }
                    }
                    if (addLength > 0) {
                        paintDC();
                        // 将下载列表暂存与数据库
                        new Thread(new Runnable() {
                            public void run() {
                                DB.save(downloadmodels);
                            }
                        }).start();
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            } else{
                return false;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Appends every category whose id is not yet in mainList and returns true even when nothing
     * was added.
     */
    public boolean addDownload(ArrayList<CategoryModel> list){
        addmodels = new ArrayList<DownModel>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for(int i = 0; i < mainList.size(); i++){
            ids.add(mainList.get(i).id);
        }
        // Makes sure that at most one new entry goes straight to the engine during this loop; the
        // rest are set to 2 and picked up later by downloadNext.
        boolean only = true;
        for(int i = 0; i < list.size(); i++){
            if (ids.contains(list.get(i).id)==false) {
                CategoryModel cm = list.get(i);
                DownModel dm = new DownModel();
                dm.id = cm.id;
                dm.name = cm.name;
                dm.parent = cm.parent;
                dm.duration = 0;
                if (down.isThreadOver&&only) {
                    only = false;
                    down.setNewDownLoad(dm);
                }else {
                    dm.state = 2;
                }
                addmodels.add(dm);
                mainList.add(dm);
            }
        }
        new Thread(new Runnable() {
            public void run() {
                DB.save(addmodels);
            }
        }).start();
        paintDC();
        return true;
    }

    // 返回监听
    private void onBackClicked() {
        back();
    }

    /**
     * Queued or state-4 entries go to 0 right away. A running entry is set to 5 and its transfer
     * is stopped, but only when it is the one the engine holds; a running entry the engine does
     * not hold is left as it is.
     */
    private void stopItem(DownModel t) {
        if (t.state == 2 || t.state == 4) {
            t.state = 0;
            paintDC();
        } else if (t.state == 1|| t.state == 3) {
            if (down.getDL_model() != null && down.getDL_model().id == t.id) {
                t.state = 5;
                paintDC();
                down.stopHttpAsyn();
            }
        }
    }

    // 单下载点击处理事件
    private void onItemStateClicked() {
        // The size check skips indexes past the end, such as mainList.size() when addLength is 0.
        if (mainList.size() > downloadsel) {
        	LogInfo.LogOut("onItemStateClicked downloadsel = "+downloadsel);
            if(downloadsel>=0){
                DownModel t = mainList.get(downloadsel);
                if (t.state == 1
                        || t.state == 3
                        || t.state == 2) {
                    stopItem(t);
                } else if (t.state == 0
                        || t.state == 4) {
                    if (!down.isThreadOver) {
                        t.state = 2;
                    } else {
                        down.setNewDownLoad(t);
                    }
                }
            }
            paintDC();
        }
    }

    /**
     * Row indexes from message 2; they are not checked against the list size.
     */
    ArrayList<Integer> StopAllList;

    private void onPauseClicked() {
        for(int k=0;k<StopAllList.size();k++){
            stopItem(mainList.get(StopAllList.get(k)));
        }
    }

    /**
     * Calls stopItem on every row, so queued rows become 0 and only the running row the engine
     * holds is told to stop.
     */
    public void stopAll() {
        if (mainList != null && mainList.size() > 0) {
            for (int i = 0; i < mainList.size(); i++) {
                stopItem(mainList.get(i));
            }
        }
    }

    public void onDownloadNext(){
        downloadNext();
    }

    private ArrayList<DownModel> delList = new ArrayList<DownModel>();

    /**
     * Hands the first queued (state 2) entry in list order to the engine; if none is queued it
     * does nothing.
     */
    public void downloadNext(){
        // delList is cleared on entry, so the contains check only looks at entries added during
        // this call.
        delList.clear();
        if(mainList.size()>0){
            for (int i = 0; i < mainList.size(); i++) {
                if(mainList.get(i).state == 2&&!delList.contains(mainList.get(i))){
                    down.setNewDownLoad(mainList.get(i));
                    break;
                }
            }
        }
    }

    ArrayList<Integer> ReStartList;

    // 重新开始
    private void onResumeClicked() {
        if(ReStartList == null || ReStartList.size() < 1){
            return;
        }
    	int runningId = -1;
        if (down.isThreadOver) {
        	if(ReStartList.size()>0){
        		if(mainList.size()>ReStartList.get(0)){
                    runningId = (mainList.get(ReStartList.get(0)).id);
        			down.setNewDownLoad(mainList.get(ReStartList.get(0)));
        		}
        	}
        } else {
        	runningId = down.getDL_model().id;
        }
        for(int k=0;k<ReStartList.size();k++){
            if(ReStartList.get(k)<mainList.size()){
                if(mainList.get(ReStartList.get(k)).id != runningId){
                    mainList.get(ReStartList.get(k)).state = 2;
                }
            }
        }
        paintDC();
    }

    public void StartPlay(PlayModel model) {
        // Only the id is copied; the play engine gets a fresh entry with nothing else set.
        playModel = new DownModel();
        playModel.id = model.id;
        play.setNewDownLoad(playModel);
    }

    public void StopPlay(){
    	if(play!=null){
    		play.stopHttpAsyn();
    	}
    }

    /**
     * Builds the local record's audio and lyric paths from the id plus the file type taken from
     * each URL, passes it to the database, takes the entry out of mainList and posts redraw
     * message 9.
     */
    public void AddLocal(DownModel downModel) {
    	LogInfo.LogOut("addLocal id="+downModel.id+"  pos="+downModel.position+" dur="+downModel.duration);
        LocalModel lm = new LocalModel();
        lm.id = downModel.id;
        lm.name = downModel.name;
        lm.path = "/sdcard/NewBook/music/"+downModel.id+"."+Utils.buildFileType(downModel.url);
        lm.lrcPath = "/sdcard/NewBook/lrc/"+downModel.id+"."+Utils.buildFileType(downModel.lrcUrl);
        DB.deleteObj(lm);
        mainList.remove(downModel);
        handler.sendEmptyMessage(9);
    }

    /**
     * Sends one entry as a single-item batch, because updateDuration takes a list.
     */
    public void Updata(DownModel model){
    	ArrayList<DownModel> downloadmodels = new ArrayList<DownModel>();
    	downloadmodels.add(model);
    	DB.updateDuration(downloadmodels);
    }

    /**
     * Scratch fields for the delete message (case 4): the index list, the rows it resolves to, and
     * its size.
     */
    private ArrayList<Integer> tempids = new ArrayList<Integer>();

    ArrayList<DownModel> tempList;

    private int L = 0;

    public void setMaxDownload(int i) {

    }

    /**
     * Posts message 11 to open the probation screen, then stops both engines and marks every entry
     * 0 so that nothing runs behind it.
     */
    public void GoToPay() {
        handler.sendEmptyMessage(11);
        down.stopHttpAsyn();
        play.stopHttpAsyn();
        //通知数据店手动暂停正在播爆和正在下载的数据
       for (int k = 0; k < mainList.size(); k++)
       {
            mainList.get(k).state = 0;
       }
        paintDC();
    }

    /**
     * Posts redraw message 9 only when none is waiting, so many calls in a row give one
     * notifyDataSetChanged.
     */
    public void paintDC(){
        if(!handler.hasMessages(9))
            handler.sendEmptyMessage(9);
    }

    /**
     * Same coalescing for message 12, so repeated storage errors show the dialog and stop the
     * engines once per pending message.
     */
    public void onSdcardFull(){
        if(!handler.hasMessages(12))
        handler.sendEmptyMessage(12);
    }

    /**
     * Sends the entry to PlayMacEngine's handler as message 9, with the model as the message
     * object.
     */
    public void paintPlayDC(DownModel model) {
        PlayMacEngine.h.sendMessage(PlayMacEngine.h.obtainMessage(9,model));
    }

    /**
     * Posts the same message 12 as onSdcardFull, unless one is already waiting.
     */
    public void Complete(DownModel model) {
        if(!handler.hasMessages(12))
            handler.sendEmptyMessage(12);
    }

    /**
     * Clears every row's checked flag before showing the view, so no earlier selection is still
     * marked.
     */
    public void showDC(){
        for(int i=0;i<mainList.size();i++){
            mainList.get(i).checked = false;
        }
        mainDC.notifyDataSetChanged();
        enterDC(mainDC);
    }

    /**
     * Posts message 13 to show the login prompt, then stops both engines and marks every entry 0.
     */
    public void goToLogin() {
        handler.sendEmptyMessage(13);
        down.stopHttpAsyn();
        play.stopHttpAsyn();
        for (int k = 0; k < mainList.size(); k++)
        {
            mainList.get(k).state = 0;
        }
        paintDC();
    }

    public void showLoginDialog(){
        AlertDialog dialog = (AlertDialog) new AlertDialog.Builder(
                context).setTitle(
                context.getString(R.string.userTip)).setPositiveButton(
                context.getString(R.string.userTipOk),
                new DialogInterface.OnClickListener() {
                    // Stops all downloads and records this manager as the one to come back to, so
                    // gotoTheLastManagerSpecilDC runs after login.
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Application.loginManager.mainDC.loginFormSetting();
                        Application.downloadManager.stopAll();
                        Application.loginManager.updatePassword();
                        Application.loginManager.setLastManager(DownloadManager.this);
                        check_flag = 2;
                        Application.loginManager
                                .enterDC(Application.loginManager.mainDC);
                    }
                }).setNegativeButton(
                context.getString(R.string.userTipCancel),
                null)
                .create();
        dialog.setMessage(context.getString(R.string.downloadtag));
        dialog.show();
    }

    @Override
    public void gotoTheLastManagerSpecilDC(Context context,BaseManager manager){
        back();
        downloadsel = mainList.size()-addLength;
        // The loop starts at 1 because row downloadsel itself is handled by the click, which
        // starts it or queues it.
        for(int i=1;i<addLength;i++){
            mainList.get(downloadsel+i).state = 2;
        }
        LogInfo.LogOut("gotoTheLastManagerSpecilDC downloadsel = "+downloadsel);
        onItemStateClicked();
    }
}
