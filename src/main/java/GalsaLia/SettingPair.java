package GalsaLia;

/**
 * One entry of a settings string: its name, its value (null when the entry had no '='), and
 * the entry's name, or whole text for a bare value, as written.
 */
public class SettingPair {

    public final String name;
    public final String value;
    public final String rawName;

    /**
     * For a bare value name is null, and rawName still holds the entry's text.
     */
    SettingPair(String name, String value, String rawName) {
        this.name = name;
        this.value = value;
        this.rawName = rawName;
    }
}
