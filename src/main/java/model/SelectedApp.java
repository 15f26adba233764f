package model;

/**
 * How older versions stored a selected app; SettingsStore still reads that form.
 */
public class SelectedApp {
    /**
     * There is only a getter, so the field is filled by whatever reads the stored data into this
     * class.
     */
    private String packageName;

    public String getPackageName() {
        return packageName;
    }
}
