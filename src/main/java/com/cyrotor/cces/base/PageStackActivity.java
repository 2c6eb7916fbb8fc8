/*
 * Activity base that stores pages and their DataProvider backups in one ObjectCache keyed by tag,
 * and keeps a visibility flag with the wall-clock time it last changed. getPage goes through the
 * cache's pop and getCachedPage through getFirst.
 */
package com.cyrotor.cces.base;

import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataProvider;

public class PageStackActivity extends BaseActivity {

	private ObjectCache pageStore = new ObjectCache();
	private boolean visible;
	private long lastChangeTime;

	public BasePageFragment getPage(String tag){
		return pageStore.pop(tag);
	}
	
	public boolean isStackEmpty(String tag){
		return pageStore.isEmpty(tag);
	}

	public void markVisible(){
		visible = true;
		lastChangeTime = System.currentTimeMillis();
	}

	public void removeTask(SafeTask task) {
		if(task != null && !task.canExecute()){
			task.cancel();
		}
	}

	public void putPage(String tag, BasePageFragment page){
		pageStore.put(tag, page);
	}

	public void putBackup(String tag, DataProvider backup){
		pageStore.putProvider(tag, backup);
	}

	public BasePageFragment getCachedPage(String tag){
		return pageStore.getFirst(tag);
	}

	public void removePage(String tag){
		pageStore.clearKey(tag);
	}

	public void markHidden(){
		visible = false;
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Reports only the flag set by markVisible and cleared by markHidden.
	 */
	public boolean isVisible(){
		return visible;
	}

}
