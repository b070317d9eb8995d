package app.game.splash.sdk.age;

/**
 * The game's age rating from ConfigVigame.xml (AgeLimit 1/2/3 for 8+/12+/16+, AgeDes the tip text).
 */
public class AgeInfo {
    private static AgeInfo instance;
    /**
     * Stays 0 until setLimit is called, outside the 1 to 3 range of ratings.
     */
    private int limit;
    private String description = "";

    /**
     * Lazy creation is synchronized so concurrent first calls share one instance.
     */
    public static synchronized AgeInfo getInstance() {
        if (instance == null) {
            instance = new AgeInfo();
        }
        return instance;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
