/*
 * Mutable, serializable record of one prize and the settings of its entry form, filled field by
 * field through setters and read back through matching getters. Each form item has a use_ field
 * and a require_ field that are stored and read separately. Beside them sit ten survey slots and a
 * list of presents to choose from. No getter or setter checks, converts or combines values, so the
 * screens read exactly the text that was stored.
 */
package jp.co.dranorix.habapp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A prize (懸賞) and the entry form it asks for, as get_prize.php gives it. Travels in an Intent
 * under "data". The use_* / require_* values are "1" when the item is shown / required.
 * Strings default to "" and the present list to an empty list, so a bare instance reads safely.
 */
public class SubscriptionInfoData implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form readable after compatible changes to the
     * class, since instances are written into and read back out of Intent extras.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id and gacha_Id are ints and read 0 when never set, unlike the String fields, which read "".
     */
    private int id;
    private int gacha_Id;
    /**
     * Starts as an empty ArrayList. For the whole object to pass through an Intent, both the list
     * and its SubscriptionPresentData elements must stay Serializable.
     */
    private List<SubscriptionPresentData> present = new ArrayList<>();
    /**
     * Because of the empty-string defaults, a field the parser never set reads as "" rather than
     * null, so calling equals on it does not throw.
     */
    private String viewtext = "";
    private String link_label = "";
    private String link_url = "";
    private String title = "";
    /**
     * No rule here links a use_ value to its require_ partner; each of the two is stored and
     * returned separately.
     */
    private String use_address = "";
    private String use_name = "";
    private String use_pic = "";
    private String use_furigana = "";
    private String use_nickname = "";
    private String use_age = "";
    private String use_sex = "";
    private String use_mailaddress = "";
    private String use_tel = "";
    private String use_blood = "";
    private String use_keyword = "";
    private String use_present = "";
    private String use_impression = "";
    private String use_survey = "";
    private String survey_title = "";
    /**
     * The require_ block lists the same form items, address through survey, in the same order as
     * the use_ block.
     */
    private String require_address = "";
    private String require_name = "";
    private String require_pic = "";
    private String require_furigana = "";
    private String require_nickname = "";
    private String require_age = "";
    private String require_sex = "";
    private String require_mailaddress = "";
    private String require_tel = "";
    private String require_blood = "";
    private String require_keyword = "";
    private String require_present = "";
    private String require_impression = "";
    private String require_survey = "";
    /**
     * present_name and impression_title are plain text held next to the present list; neither is
     * derived from the list.
     */
    private String present_name = "";
    private String impression_title = "";
    /**
     * use_koukoku, koukoku_timing and is_admob_koukoku are held as raw strings; none is turned
     * into a number or boolean here.
     */
    private String use_koukoku = "";
    private String koukoku_timing = "";
    private String is_admob_koukoku = "";
    private String top_img = "";
    /**
     * use_free_text and free_text are stored independently, so free_text keeps its value whatever
     * use_free_text holds.
     */
    private String use_free_text = "";
    private String free_text = "";
    private String use_gacha = "";
    // アンケート設問（JSON文字列）
    private String survey1 = "";
    /**
     * survey2 to survey10 work like survey1: each slot is set and read on its own, and an unused
     * slot stays "".
     */
    private String survey2 = "";
    private String survey3 = "";
    private String survey4 = "";
    private String survey5 = "";
    private String survey6 = "";
    private String survey7 = "";
    private String survey8 = "";
    private String survey9 = "";
    private String survey10 = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGacha_Id() {
        return gacha_Id;
    }

    public void setGacha_Id(int gacha_Id) {
        this.gacha_Id = gacha_Id;
    }

    public List<SubscriptionPresentData> getPresent() {
        // Returns the stored list itself, not a copy, so adding to the result changes this object.
        return present;
    }

    public void setPresent(List<SubscriptionPresentData> present) {
        // Replaces the list reference. Passing null makes getPresent return null and loses the
        // empty-list default.
        this.present = present;
    }

    public String getViewtext() {
        return viewtext;
    }

    public void setViewtext(String viewtext) {
        this.viewtext = viewtext;
    }

    public String getLink_label() {
        return link_label;
    }

    public void setLink_label(String link_label) {
        this.link_label = link_label;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUse_address() {
        return use_address;
    }

    public void setUse_address(String use_address) {
        this.use_address = use_address;
    }

    public String getUse_name() {
        return use_name;
    }

    public void setUse_name(String use_name) {
        this.use_name = use_name;
    }

    public String getUse_pic() {
        return use_pic;
    }

    public void setUse_pic(String use_pic) {
        this.use_pic = use_pic;
    }

    public String getUse_furigana() {
        return use_furigana;
    }

    public void setUse_furigana(String use_furigana) {
        this.use_furigana = use_furigana;
    }

    public String getUse_nickname() {
        return use_nickname;
    }

    public void setUse_nickname(String use_nickname) {
        this.use_nickname = use_nickname;
    }

    public String getUse_age() {
        return use_age;
    }

    public void setUse_age(String use_age) {
        this.use_age = use_age;
    }

    public String getUse_sex() {
        return use_sex;
    }

    public void setUse_sex(String use_sex) {
        this.use_sex = use_sex;
    }

    public String getUse_mailaddress() {
        return use_mailaddress;
    }

    public void setUse_mailaddress(String use_mailaddress) {
        this.use_mailaddress = use_mailaddress;
    }

    public String getUse_tel() {
        return use_tel;
    }

    public void setUse_tel(String use_tel) {
        this.use_tel = use_tel;
    }

    public String getUse_blood() {
        return use_blood;
    }

    public void setUse_blood(String use_blood) {
        this.use_blood = use_blood;
    }

    public String getUse_keyword() {
        return use_keyword;
    }

    public void setUse_keyword(String use_keyword) {
        this.use_keyword = use_keyword;
    }

    public String getUse_present() {
        return use_present;
    }

    public void setUse_present(String use_present) {
        this.use_present = use_present;
    }

    public String getUse_impression() {
        return use_impression;
    }

    public void setUse_impression(String use_impression) {
        this.use_impression = use_impression;
    }

    public String getUse_survey() {
        return use_survey;
    }

    public void setUse_survey(String use_survey) {
        this.use_survey = use_survey;
    }

    public void setSurvey_title(String survey_title) {
        this.survey_title = survey_title;
    }

    public String getRequire_address() {
        return require_address;
    }

    public void setRequire_address(String require_address) {
        this.require_address = require_address;
    }

    public String getRequire_name() {
        return require_name;
    }

    public void setRequire_name(String require_name) {
        this.require_name = require_name;
    }

    public String getRequire_pic() {
        return require_pic;
    }

    public void setRequire_pic(String require_pic) {
        this.require_pic = require_pic;
    }

    public String getRequire_furigana() {
        return require_furigana;
    }

    public void setRequire_furigana(String require_furigana) {
        this.require_furigana = require_furigana;
    }

    public String getRequire_nickname() {
        return require_nickname;
    }

    public void setRequire_nickname(String require_nickname) {
        this.require_nickname = require_nickname;
    }

    public String getRequire_age() {
        return require_age;
    }

    public void setRequire_age(String require_age) {
        this.require_age = require_age;
    }

    public String getRequire_sex() {
        return require_sex;
    }

    public void setRequire_sex(String require_sex) {
        this.require_sex = require_sex;
    }

    public String getRequire_mailaddress() {
        return require_mailaddress;
    }

    public void setRequire_mailaddress(String require_mailaddress) {
        this.require_mailaddress = require_mailaddress;
    }

    public String getRequire_tel() {
        return require_tel;
    }

    public void setRequire_tel(String require_tel) {
        this.require_tel = require_tel;
    }

    public String getRequire_blood() {
        return require_blood;
    }

    public void setRequire_blood(String require_blood) {
        this.require_blood = require_blood;
    }

    public String getRequire_keyword() {
        return require_keyword;
    }

    public void setRequire_keyword(String require_keyword) {
        this.require_keyword = require_keyword;
    }

    public String getRequire_present() {
        return require_present;
    }

    public void setRequire_present(String require_present) {
        this.require_present = require_present;
    }

    public String getRequire_impression() {
        return require_impression;
    }

    public void setRequire_impression(String require_impression) {
        this.require_impression = require_impression;
    }

    public void setRequire_survey(String require_survey) {
        this.require_survey = require_survey;
    }

    public String getPresent_name() {
        return present_name;
    }

    public void setPresent_name(String present_name) {
        this.present_name = present_name;
    }

    public String getImpression_title() {
        return impression_title;
    }

    public void setImpression_title(String impression_title) {
        this.impression_title = impression_title;
    }

    public String getUse_koukoku() {
        return use_koukoku;
    }

    public void setUse_koukoku(String use_koukoku) {
        this.use_koukoku = use_koukoku;
    }

    public String getKoukoku_timing() {
        return koukoku_timing;
    }

    public void setKoukoku_timing(String koukoku_timing) {
        this.koukoku_timing = koukoku_timing;
    }

    public String getIs_admob_koukoku() {
        return is_admob_koukoku;
    }

    public void setIs_admob_koukoku(String is_admob_koukoku) {
        this.is_admob_koukoku = is_admob_koukoku;
    }

    public String getTop_img() {
        return top_img;
    }

    public void setTop_img(String top_img) {
        this.top_img = top_img;
    }

    public String getUse_free_text() {
        return use_free_text;
    }

    public void setUse_free_text(String use_free_text) {
        this.use_free_text = use_free_text;
    }

    public String getFree_text() {
        return free_text;
    }

    public void setFree_text(String free_text) {
        this.free_text = free_text;
    }

    public String getUse_gacha() {
        return use_gacha;
    }

    public void setUse_gacha(String use_gacha) {
        this.use_gacha = use_gacha;
    }

    /**
     * The survey getters are named getsurvey1 to getsurvey10, lowercase after "get", while the
     * setters are setSurvey1 to setSurvey10.
     */
    public String getsurvey1() {
        return survey1;
    }

    public void setSurvey1(String survey1) {
        this.survey1 = survey1;
    }

    public String getsurvey2() {
        return survey2;
    }

    public void setSurvey2(String survey2) {
        this.survey2 = survey2;
    }

    public String getsurvey3() {
        return survey3;
    }

    public void setSurvey3(String survey3) {
        this.survey3 = survey3;
    }

    public String getsurvey4() {
        return survey4;
    }

    public void setSurvey4(String survey4) {
        this.survey4 = survey4;
    }

    public String getsurvey5() {
        return survey5;
    }

    public void setSurvey5(String survey5) {
        this.survey5 = survey5;
    }

    public String getsurvey6() {
        return survey6;
    }

    public void setSurvey6(String survey6) {
        this.survey6 = survey6;
    }

    public String getsurvey7() {
        return survey7;
    }

    public void setSurvey7(String survey7) {
        this.survey7 = survey7;
    }

    public String getsurvey8() {
        return survey8;
    }

    public void setSurvey8(String survey8) {
        this.survey8 = survey8;
    }

    public String getsurvey9() {
        return survey9;
    }

    public void setSurvey9(String survey9) {
        this.survey9 = survey9;
    }

    public String getsurvey10() {
        return survey10;
    }

    public void setSurvey10(String survey10) {
        this.survey10 = survey10;
    }
}
