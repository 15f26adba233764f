package output;

/**
 * Indexes of the speak outputs in SettingsStore.getSpeakOutputs.
 */
public class OutputType {
    /**
     * These are positions in the stored outputs array, so they must match its order.
     */
    public static final int speaker = 0;
    public static final int wiredHeadset = 1;
    public static final int selectedBluetooth = 2;
}
