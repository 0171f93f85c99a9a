package app.support;

/**
 * One row of a settings list: icon (drawable id, 0 for none; the adapters pick a row's
 * behaviour by it), title, value text, and the storage row's extra line (info).
 */
public class SettingItem {
    public int iconRes;
    public String title;
    public String value;
    public String info = "";

    public SettingItem(int icon, String title, String value) {
        this.iconRes = icon;
        this.title = title;
        this.value = value;
    }
}
