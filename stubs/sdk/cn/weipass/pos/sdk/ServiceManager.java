// Stand-in for the Weipos terminal SDK (cn.weipass.pos.sdk): the terminal's service manager, a plain type here.
package cn.weipass.pos.sdk;

public interface ServiceManager {
}
