// Stand-in for the Weipos terminal SDK (cn.weipass.pos.sdk): the terminal's built-in printer, a plain type here.
package cn.weipass.pos.sdk;

public interface Printer {
}
