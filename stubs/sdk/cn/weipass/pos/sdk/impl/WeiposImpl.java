// Stand-in for the Weipos terminal SDK (cn.weipass.pos.sdk.impl.WeiposImpl): only what MainActivity calls.
// This machine is no Weipos terminal: init succeeds with no device info, and there are no terminal
// services or built-in printer to open (both null).
package cn.weipass.pos.sdk.impl;

import android.content.Context;

import cn.weipass.pos.sdk.Printer;
import cn.weipass.pos.sdk.ServiceManager;
import cn.weipass.pos.sdk.Weipos;

public class WeiposImpl {
    private static final WeiposImpl INSTANCE = new WeiposImpl();

    public static WeiposImpl as() {
        return INSTANCE;
    }

    public void init(Context context, Weipos.OnInitListener listener) {
        listener.onInitOk();
    }

    public String getDeviceInfo() {
        return null;
    }

    public ServiceManager openServiceManager() {
        return null;
    }

    public Printer openPrinter() {
        return null;
    }
}
