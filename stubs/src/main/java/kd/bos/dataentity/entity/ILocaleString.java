// Stand-in for the Kingdee Cosmic platform (kd.bos): a text held in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /** The text in the request language. */
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();
}
