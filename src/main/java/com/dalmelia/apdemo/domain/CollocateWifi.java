/*
 * Describes one step of a Wi-Fi setup flow as a mutable bean: a title, an index, three integer
 * values and a page type. The page type is held as the text name of a PageType constant and reads
 * as OTHER_SETTING until something else is set.
 */
package com.dalmelia.apdemo.domain;

public class CollocateWifi {
    private String titleMessage;
    private int index;
    private int message;
    private int gifResId;
    private int layoutResId;
    private String pageType;

    public String getPageType() {
        // A null type is replaced and stored on first read, so this getter writes the field; after
        // setPageType(null) the next read falls back again.
        if (pageType == null) {
            this.pageType = PageType.OTHER_SETTING.name();
        }
        return pageType;
    }

    /**
     * Any string is accepted here; nothing checks it against the PageType names.
     */
    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getTitleMessage() {
        return titleMessage;
    }

    public void setTitleMessage(String titleMessage) {
        this.titleMessage = titleMessage;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMessage() {
        return message;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public int getGifResId() {
        return gifResId;
    }

    public void setGifResId(int gifResId) {
        this.gifResId = gifResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public enum PageType {
        SET_WIFI,//配网模式
        OTHER_SETTING//其他非配网设置
    }

}
