/**
 * One language choice on the options screen (MathUtil.languageChoices): shown title and table code.
 */
public class MenuEntry {
    /**
     * title is what the options screen shows; code selects the table.
     */
    public String title;
    public String code;

    public MenuEntry(String title, String code) {
        this.title = title;
        this.code = code;
    }
}
