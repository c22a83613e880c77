/*
 * Three setup hooks that BaseActivity.onCreate calls in this order.
 */
package com.dalmelia.apdemo.activity.Base;

public interface ActivityInterface {
    void init();
    void initView();
    void initDate();
}
