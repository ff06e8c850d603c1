// Stand-in for the Weipos terminal SDK (cn.weipass.pos.sdk), which can't be had: only what MainActivity calls.
package cn.weipass.pos.sdk;

public interface Weipos {

    interface OnInitListener {
        void onInitOk();

        void onError(String message);

        void onDestroy();
    }
}
