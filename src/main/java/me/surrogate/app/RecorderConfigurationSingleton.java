package me.surrogate.app;

/**
 * Process-wide mutable recorder settings, created eagerly when the class loads. fileLimit defaults
 * to 10 and timeDurationMilliseconds to 15000 ms (15 s).
 */
public class RecorderConfigurationSingleton {
    public int fileLimit = 10;
    public int timeDurationMilliseconds = 15000;
    public boolean showVideos;
    public boolean showPhotos;
    public boolean modulePromoStories = false;
    public boolean moduleGallery = false;
    public boolean moduleAvatar = false;
    public boolean modulePromoVideo = false;
    public boolean moduleCoverVideo = false;
    public boolean moduleCoverImage = false;
    private static volatile RecorderConfigurationSingleton singleInstance = new RecorderConfigurationSingleton();
    // private constructor
    private RecorderConfigurationSingleton() {
        // Once the instance exists, any further construction, including by reflection, throws.
        if (singleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }
    public static RecorderConfigurationSingleton getInstance() {
        if (singleInstance == null) { //if there is no instance available... create new one
            singleInstance = new RecorderConfigurationSingleton();
        }
        return singleInstance;
    }
}
