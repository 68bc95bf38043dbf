/*
 * Keeps the favorites views and their shared in-memory lists in step with the favorites database.
 * Static data holds the root-level favorite categories, seconddata holds the children of the
 * category now open, and datacache maps a category id to its children list; initDC fills these
 * from the database and builds the root view. The views post messages to one handler, which plays
 * (0), opens a category (1), deletes (4), queues downloads (5) or only redraws (6), each time
 * first reading the message's category into static cm. addFavorites writes a category and its
 * children to the database, updates the lists, then posts message 6 so the views redraw.
 */
package com.ralnenix.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnenix.dc.FavoriteDC;
import com.ralnenix.engine.FavoriteDBEngine;
import com.ralnenix.main.Application;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.LocalModel;
import com.ralnenix.model.OnlineModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteManager extends BaseManager{
    /**
     * Items matched by the last delete message; used as the removal set for data, seconddata and
     * the cached list.
     */
    public List<OnlineModel> tempdata =null;
    /**
     * Cleared and refilled by each download message, then handed to the download manager.
     */
    public ArrayList<CategoryModel> downloadlist =new ArrayList<CategoryModel>();
	private Context context = null;
	public FavoriteDC favoriteDC  = null;
	public FavoriteDC secondfavoriteDC =null;
	/**
	 * Ids from the last delete or download message; a delete may append the parent category id.
	 */
	private  ArrayList<Integer> delIds  = null;

	public static  List<OnlineModel> data =new ArrayList<OnlineModel>();
	public static ArrayList<OnlineModel> seconddata =new ArrayList<OnlineModel>();
	/**
	 * When seconddata was taken from or stored in this map, both name the same list object, so a
	 * removal from one shows in the other.
	 */
	public static Map<Integer,List<OnlineModel>> datacache = new HashMap<Integer,List<OnlineModel>>();
	/**
	 * A message whose bundle lacks "categorymodel", such as one from sendEmptyMessage, resets this
	 * to a new category with id 1, which the cases treat as the root level.
	 */
	private static CategoryModel cm=null;
	@Override
	public void initDC(Context context) {
		this.context = context;
        // The view posts to the handler built in initHandler, so that must already have run.
        favoriteDC = new FavoriteDC(context, handler, null);
        CategoryModel  cm =new CategoryModel();
        cm.id=1;
        // Because data is static, the database is read only while it is empty. Example: root
        // entries with ids 7 and 9 cost three queries and leave datacache with keys 7 and 9.
        if(data==null||data.size()==0)
        {
            data =  getFavoriteList(cm);
            for (int i = 0; i < data.size(); i++) {
                datacache.put(data.get(i).id, getFavoriteList(data.get(i)));
            }
        }
        favoriteDC.setData(data,1);
        favoriteDC.init();
    }
	
	@Override
	protected void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				cm= (CategoryModel) msg.getData().get("categorymodel");
				if (cm== null) {
					cm= new CategoryModel();
					cm.id=1;
				}
				switch (msg.what) {
				case 0:
				    // Only playcm.parent is passed on; its child list is seconddata, so playback
				    // runs over the open category's children from index msg.arg1.
				    CategoryModel playcm =new CategoryModel();
                    playcm.id=cm.id;
                    playcm.info=cm.info;
                    playcm.check=cm.check;
                    playcm.checked=cm.checked;
                    playcm.child=cm.child;
                    playcm.parent=new CategoryModel();
                    playcm.childType=cm.childType;
                    playcm.name=cm.name;
					playcm.parent.child = seconddata;
                    Application.playManager.playOnline(playcm.parent, msg.arg1, true);

					break;
				case 1:
                    // A new second-level view is built on each open, titled with the category
                    // name.
                    secondfavoriteDC =new FavoriteDC(context, handler,cm.name);
                    // Cache first, database second; a loaded list is cached under the category id,
                    // so reopening it needs no query.
                    if(datacache!=null&&datacache.containsKey(cm.id))
					{
						seconddata= (ArrayList<OnlineModel>) datacache.get(cm.id);
					}
					else {
						seconddata = (ArrayList<OnlineModel>) getFavoriteList(cm);
						datacache.put(cm.id, seconddata);
					}
					// For the root id 1, the second view shows the root list reloaded from the
					// database, which also replaces static data.
					if(cm.id==1)
					{
						data = getFavoriteList(cm);
						secondfavoriteDC.setData(data, 2);
					}
					else
					{
						secondfavoriteDC.setData(seconddata, 2);
					}
					secondfavoriteDC.init();
					enterDC(secondfavoriteDC);
					break;
				case 4:
					// The ids of the items checked for deletion.
					delIds = msg.getData().getIntegerArrayList("delids");
					tempdata = new ArrayList<OnlineModel>();
					// At root the ids name categories in data, and only data is trimmed here.
					if(cm.id==1)
					{
						for (int i = 0; i < data.size(); i++) {
							if(delIds.contains(data.get(i).id))
							{
								tempdata.add(data.get(i));
							}
						}
                        if (data.size() == 1) {
                            data.clear();
                        } else {
                            data.removeAll(tempdata);
                        }
						favoriteDC.notifyDataSetChanged();
					}
					else
					{
						if(seconddata.size()>0) {
							// cm now points at a remaining child, so cm.parent.id below is the id
							// of the category being shown.
							cm = (CategoryModel) seconddata.get(0);
						}
						for (int i = 0; i < seconddata.size(); i++) {
							if(delIds.contains(seconddata.get(i).id))
							{
								((CategoryModel)seconddata.get(i)).checked=false;
								tempdata.add(seconddata.get(i));
							}
						}

						seconddata.removeAll(tempdata);
						if(datacache.get(cm.parent.id)!=null)
						{
							datacache.get(cm.parent.id).removeAll(tempdata);
						}
						// When the last child is gone, the category itself leaves data and the
						// cache, and its id joins delIds so the database delete also removes it.
						// Example: deleting 31 and 32, the only children of category 7, gives
						// delIds [31, 32, 7].
						if(seconddata.size()<=0)
						{
							for (int i = 0; i < data.size(); i++) {
								if(data.get(i).id==cm.parent.id)
								{
                                    data.remove(data.get(i));
								}
							}
							datacache.remove(cm.parent.id);
							delIds.add(cm.parent.id);

                            data.remove(cm);
						}


						if(secondfavoriteDC!=null)
						{
							secondfavoriteDC.notifyDataSetChanged();
						}
						if(favoriteDC!=null)
						{
							favoriteDC.notifyDataSetChanged();
						}
						// The player gets the trimmed child list.
						Application.playManager.notifyFavorite(seconddata);
					}
					// Memory and views are updated first, so the deletion shows at once. The
					// database delete then runs off the handler thread, on this message's ids.
					final ArrayList<Integer> ids = delIds;
					new Thread(new Runnable() {
						@Override
						public void run() {
							deleteFavorite(ids);
						}
					}).start();
					break;
				case 5:
                    downloadlist.clear();
					// Here the ids are the items chosen for download.
					delIds = msg.getData().getIntegerArrayList("delids");
					ArrayList<Integer> localIds =new ArrayList<Integer>();
					if(cm.id==1)
					{
						// At root the ids name categories; their models come from the favorites
						// database, and any id already in the local list is skipped.
						ArrayList<CategoryModel> results = getCategoryList(delIds);
						ArrayList<LocalModel> local  =Application.localManager.queryLocalList();
						for (int i = 0; i < local.size(); i++) {
							localIds.add(local.get(i).id);
						}
						// localIds is created above and never null; the else branch covers an
						// empty local list, where every result is queued.
						if(localIds!=null&&localIds.size()>0)
						{
							for (int i = 0; i < results.size(); i++) {
								if(!localIds.contains(results.get(i).id))
								{
									downloadlist.add(results.get(i));
								}
							}
						}
						else {
							for (int i = 0; i < results.size(); i++) {
								downloadlist.add(results.get(i));
							}
						}
					}
					else
					{
						ArrayList<LocalModel> local  =Application.localManager.queryLocalList();
						for (int i = 0; i < local.size(); i++) {
							localIds.add(local.get(i).id);
						}
						for (int i = 0; i < seconddata.size(); i++) {
							// A child is queued only if it was selected and is not already local.
							if(delIds.contains(seconddata.get(i).id)&&!localIds.contains(seconddata.get(i).id))
							{
								downloadlist.add((CategoryModel)seconddata.get(i));
							}
						}
					}
                    Application.downloadManager.addDownload(downloadlist);
					break;
				case 6:
                    // Redraw only; addFavorites sends this after each save.
                    if(secondfavoriteDC!=null)
                    {
                        secondfavoriteDC.notifyDataSetChanged();
                    }
                    if(favoriteDC!=null)
                    {
                        favoriteDC.notifyDataSetChanged();
                    }
					if(seconddata!=null)
					{
						Application.playManager.notifyFavorite(seconddata);
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Saves cm and its children as favorites and mirrors the change in data and datacache; it
	 * always returns true. It takes one of three paths: nothing saved yet, cm not yet saved, or cm
	 * already saved, where only new checked children are added.
	 */
	public boolean addFavorites(CategoryModel cm) {
		List<OnlineModel> childList = cm.child;
        List<OnlineModel> otherchildlist = new ArrayList<OnlineModel>();
        List<OnlineModel> updatelist = new ArrayList<OnlineModel>();

		// A copy, so removals below leave cm.child intact; the child objects are shared, so
		// resetting checked also changes them in cm.child.
		otherchildlist.addAll(childList);

        // The saved root favorites; their ids decide whether cm is already saved.
        List<OnlineModel> favorityList = FavoriteDBEngine.getFavoriteListById(1);
        List<OnlineModel> tempList =new ArrayList<OnlineModel>();

		List<OnlineModel> tempmodels =new ArrayList<OnlineModel>();
        List<Integer> ids = new ArrayList<Integer>();
        for (int j = 0; j < favorityList.size(); j++) {
            ids.add(favorityList.get(j).id);
        }

        if(favorityList==null||favorityList.size()<=0)
		{
            tempmodels =new ArrayList<OnlineModel>();
            CategoryModel ttcm=new CategoryModel();
            ttcm.id=cm.id;
            ttcm.check=cm.check;
            ttcm.checked=cm.checked;
            ttcm.childType=cm.childType;
            ttcm.icon=cm.icon;
            ttcm.info=cm.info;
            ttcm.name=cm.name;
            ttcm.type=cm.type;

            FavoriteDBEngine.save(ttcm,true);

            // After the database save, the in-memory copy gets childType -1 and type 1 before
            // joining the root list.
            ttcm.childType=-1;
            ttcm.type=1;
            data.add(ttcm);
            // Every child goes to tempList and is saved, but only those with check 1 stay in the
            // cached list. Example: children with check 1, 0, 1 save three and cache two.
            for (int i = 0; i < otherchildlist.size(); i++) {
				CategoryModel tempcm = (CategoryModel)otherchildlist.get(i);
                tempList.add(tempcm);
                if(tempcm.check==1)
                {
                    ((CategoryModel)otherchildlist.get(i)).checked=false;
                }
                else
                {
                    tempmodels.add(tempcm);
                }
			}

            otherchildlist.removeAll(tempmodels);
            // Only in this first-favorite path does the new list also become seconddata.
            seconddata=(ArrayList<OnlineModel>) otherchildlist;
            datacache.put(ttcm.id,otherchildlist);
			FavoriteDBEngine.saveCategoryList(tempList);
            // The empty message redraws the views and resets cm to the root category.
            handler.sendEmptyMessage(6);
			return true;
		}
		else if(!ids.contains(cm.id))
		{

            tempmodels =new ArrayList<OnlineModel>();
			CategoryModel ttcm=new CategoryModel();
			ttcm.id=cm.id;
			ttcm.check=cm.check;
			ttcm.checked=cm.checked;
			ttcm.childType=cm.childType;
			ttcm.icon=cm.icon;
			ttcm.info=cm.info;
			ttcm.name=cm.name;
			ttcm.type=cm.type;
			
			FavoriteDBEngine.save(ttcm,true);

            // Unlike the first path, checked is also cleared on the saved copy.
            ttcm.checked=false;
            ttcm.childType=-1;
			ttcm.type=1;
            data.add(ttcm);

            for (int i = 0; i < otherchildlist.size(); i++) {
                CategoryModel tempcm = (CategoryModel)otherchildlist.get(i);
                tempList.add(tempcm);
                if(tempcm.check==1)
                {
                    ((CategoryModel)otherchildlist.get(i)).checked=false;
                }
                else
                {
                    tempmodels.add(tempcm);
                }
            }

            otherchildlist.removeAll(tempmodels);
            datacache.put(ttcm.id,otherchildlist);
            FavoriteDBEngine.saveCategoryList(tempList);
            handler.sendEmptyMessage(6);
			return true;
		}
        else {
            for (int i = 0; i < otherchildlist.size(); i++) {
                CategoryModel childcm = (CategoryModel)otherchildlist.get(i);
                ((CategoryModel)otherchildlist.get(i)).checked=false;
                // With an empty cache the database list is the reference, matched by equals;
                // datacache.get(cm.id) is then null, so only updatelist grows.
                if(datacache.isEmpty())
                {
                    List<OnlineModel> models =FavoriteDBEngine.getFavoriteListById(cm.id);
                    if(childcm.check==1&&!models.contains(childcm))
                    {
                        updatelist.add(childcm);
                        if(datacache.get(cm.id)!=null)
                        {
                            datacache.get(cm.id).add(childcm);
                        }
                    }
                }
                else
                {
                    // Otherwise children are matched by id against the cached list; with no cached
                    // entry for cm.id nothing is added.
                    if(childcm!=null&&childcm.check==1&&datacache.get(cm.id)!=null)
                    {
                        ArrayList<Integer> cacheids =new ArrayList<Integer>();

                        for (int j = 0; j < datacache.get(cm.id).size(); j++) {
                            cacheids.add(datacache.get(cm.id).get(j).id);
                        }
                        if(!cacheids.contains(childcm.id))
                        {
                            updatelist.add(childcm);
                            if(datacache.get(cm.id)!=null)
                            {
                                datacache.get(cm.id).add(childcm);
                            }
                        }
                    }
                }
            }
            // Only new children are saved; an empty updatelist still reaches the database call and
            // message 6 is still sent.
            FavoriteDBEngine.saveCategoryList(updatelist);
            handler.sendEmptyMessage(6);
            return true;
        }
    }

	public List<OnlineModel> getFavoriteList(OnlineModel model) {
		return FavoriteDBEngine.getFavoriteList(model);
	}
	
	/**
	 * The delete message calls this on a background thread after the in-memory lists are already
	 * updated.
	 */
	public void deleteFavorite(ArrayList<Integer> delIds) {
		FavoriteDBEngine.deleteFavorite(delIds);
	}
	
	public ArrayList<CategoryModel> getCategoryList(ArrayList<Integer> ids) {
		return FavoriteDBEngine.getCategoryList(ids);
	}
	
	@Override
	public void showDC() {
		enterDC(favoriteDC);
	}

	public void clearCheck() {
		if(secondfavoriteDC!=null)
		{
			secondfavoriteDC.clearCheck();
		}
	}
	
	@Override
	public void back() {
		if(favoriteDC!=null)
		{
			favoriteDC.clearCheck();
			// If the second view is showing when going back, the static FavoriteDC.parentfm is
			// cleared; this runs only when favoriteDC exists.
			if (Application.appEngine.isShowDC(secondfavoriteDC)) {
                FavoriteDC.parentfm=null;
			}
		}
		if (secondfavoriteDC != null){
			secondfavoriteDC.clearCheck();

        }
	}
}
