/*
 * Plain mutable holder for one program row. Its four String fields are each read and written only
 * through their own getter and setter. All stay null until set, and nothing is checked or
 * converted.
 */
package jp.co.dranorix.habapp.bean;

/**
 * A program that takes photo/video contributions.
 */
public class MoviePgData {
    /**
     * The id is kept as text and is never parsed here, so it leaves exactly as the setter received
     * it.
     */
    private String id;
    private String name;
    private String tv_rd;     // TV/ラジオ区分
    private String dayofweek; // 放送曜日

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTv_rd() {
        return tv_rd;
    }

    public void setTv_rd(String tv_rd) {
        this.tv_rd = tv_rd;
    }

    public String getDayofweek() {
        return dayofweek;
    }

    public void setDayofweek(String dayofweek) {
        this.dayofweek = dayofweek;
    }
}
