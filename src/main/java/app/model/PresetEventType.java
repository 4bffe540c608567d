package app.model;

/**
 * The preset events an app can give extra properties to ({@code TorleLia.setPresetEventProperties});
 * {@code All} stands for the install, end and start events together.
 */
public enum PresetEventType {
    /**
     * A group value standing for the three events below.
     */
    All,
    AppInstall,
    AppEnd,
    AppStart
}
