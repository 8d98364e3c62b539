// Stand-in for the Kingdee Cosmic platform (kd.bos): a multilingual field value (simplified Chinese and English).
package kd.bos.dataentity.entity;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class OrmLocaleValue implements ILocaleString {

    private String zhCN;
    private String en;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String zhCN) {
        this.zhCN = zhCN;
    }

    /** The request language's text: English for en_US, else Chinese; falls back to the other when empty. */
    @Override
    public String getLocaleValue() {
        boolean english = RequestContext.get().getLang() == Lang.en_US;
        String first = english ? en : zhCN;
        String second = english ? zhCN : en;
        return (first == null || first.isEmpty()) ? second : first;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return zhCN;
    }

    @Override
    public String getLocaleValue_en() {
        return en;
    }

    public void setLocaleValue_zh_CN(String zhCN) {
        this.zhCN = zhCN;
    }

    public void setLocaleValue_en(String en) {
        this.en = en;
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
