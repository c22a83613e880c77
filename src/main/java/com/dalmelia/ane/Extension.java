/*
 * Entry point the runtime loads for this native extension: every context type it asks for gets the
 * one shared threeExtensionContext instance.
 */
package com.dalmelia.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
* @ClassName: Extension 
* @Description: 程控模块与flash交互的插件入口类
*/
public class Extension implements FREExtension {
	
	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}

    @Override
    public FREContext createContext(String contextType) {
    	return threeExtensionContext.Instance();
    }

}
