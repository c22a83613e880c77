/*
 * Shows a privacy-policy page in a WebView, with a back button that closes the screen. The boolean
 * "hide" extra selects the Chinese page when true and the English page otherwise, so a missing
 * extra gives English. A loading dialog is created before the page starts loading and is closed
 * from the WebView client's onPageFinished callback. Zoom is turned off for the page.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;

//隐私政策界面
public class AgreementActivity extends MyBaseActivity {

    private WebView wb_agreement;
    private RelativeLayout head_iv_back;
    private Dialog mLoginDialog;
    /**
     * Read from the "hide" intent extra, and false when that extra is missing.
     */
    private boolean isChina;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_agreement);
        isChina = getIntent().getBooleanExtra("hide", false);

        wb_agreement = (WebView) findViewById(R.id.wb_agreement);
        head_iv_back = (RelativeLayout) findViewById(R.id.head_iv_back);
        head_iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoginDialog = LoadingDialogUtils.createLoadingDialog(this);

        //按地区加载中文或英文协议
        if (isChina) {
            wb_agreement.loadUrl("http://api.service.example:81/privacyCn.html");
        } else {
            wb_agreement.loadUrl("http://api.service.example:81/privacyEn.html");
        }

        //loading跟随页面加载，页面加载完了loading关闭
        wb_agreement.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This runs for each finished page load, so a link followed inside the WebView
                // calls closeDialog again on the same dialog.
                LoadingDialogUtils.closeDialog(mLoginDialog);
            }
        });

        //设置不缩放webview
        WebSettings setting = wb_agreement.getSettings();
        setting.setSupportZoom(false);
        setting.setBuiltInZoomControls(false);
    }
}
