package jp.co.dranorix.habapp.adapter;

/**
 * A spinner item: a code (key) and the label shown for it (value).
 * The type parameters are bounded by String, so a raw KeyValuePair still gives String from
 * getKey() and getValue().
 */
public class KeyValuePair<K extends String, V extends String> {
    private final K key;
    private final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    // スピナーにはラベルを表示する
    @Override
    public String toString() {
        return value;
    }
}
