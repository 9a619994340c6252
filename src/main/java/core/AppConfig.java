/*
 * Lazily creates one shared instance that holds the loading text. getInstance is synchronized, so
 * two threads cannot each create an instance.
 */
package core;

/**
 * The SDK's UI texts.
 */
public class AppConfig {

    private static AppConfig instance = null;

    public String loadingText = "Searching...";

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
