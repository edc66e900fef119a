package jp.co.dranorix.habapp.bean;

import java.io.Serializable;

/**
 * One present that a prize entry can choose. Travels inside SubscriptionInfoData in an Intent.
 */
public class SubscriptionPresentData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String presentNo = "";
    private String presentName = "";

    public String getPresentNo() {
        return presentNo;
    }

    public void setPresentNo(String presentNo) {
        this.presentNo = presentNo;
    }

    public String getPresentName() {
        return presentName;
    }

    public void setPresentName(String presentName) {
        this.presentName = presentName;
    }
}
