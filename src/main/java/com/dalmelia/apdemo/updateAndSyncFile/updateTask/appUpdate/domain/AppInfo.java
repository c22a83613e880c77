/*
 * Plain holder for one update-news string, reachable both as a public field and through the
 * accessors.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain;

public class AppInfo {

    public String update_news;

    public String getUpdate_news(){
        return update_news;
    }

    public void setUpdate_news(String update_news){
        this.update_news = update_news;
    }

}
