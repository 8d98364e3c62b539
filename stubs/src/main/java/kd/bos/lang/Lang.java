// Stand-in for the Kingdee Cosmic platform (kd.bos): the request languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
