/*
 * Lets an Android Handler pass messages delivered on its Looper's thread to a swappable IHandler
 * callback. The callback can be given to the constructor or replaced later with setHandler.
 */
package com.dalmelia.apdemo.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class HandlerUtils extends Handler {
    private IHandler iHandler;

    public HandlerUtils(Looper loop) {
        super(loop);
    }

    public HandlerUtils(Looper looper, IHandler iHandler) {
        super(looper);
        this.iHandler = iHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // With no callback set, a message gets only the base Handler handling and is otherwise
        // ignored.
        if (iHandler != null) {
            iHandler.handleMessage(msg);
        }
    }


    public void setHandler(IHandler iHandler) {
        this.iHandler = iHandler;
    }

    //定义IHandler接口
    public interface IHandler {
        void handleMessage(Message msg);
    }
}
