package com.quaratec.notification;

/**
 * Singleton class used to maintain push notification object/entity information
 */
public class PushNotificationManager {

    /**
     * Created on the first getInstance() call and reused after that. Being static, the ids last
     * only as long as the process.
     */
    private static PushNotificationManager instance = null;
    
    /**
     * Both ids start null and stay null until set, so callers must handle null.
     */
    private String pushUserId = null;
    private String pushMediaId = null;

    /**
     * Initializing Constructor
     */
    private PushNotificationManager() {

    }
    
    /**
     * Get singleton instance of PushNotificationManager
     * @return singleton
     */
    public static PushNotificationManager getInstance() {
        if (instance == null) {
            instance = new PushNotificationManager();
        }
        return instance;
    }


    /**
     * Gets the push user ID
     * @return pushUserId
     */
    public String getPushUserId() {
        return pushUserId;
    }


    /**
     * Sets the push user id
     * @param pushUserId
     */
    public void setPushUserId(String pushUserId) {
        this.pushUserId = pushUserId;
    }


    /**
     * Gets the push media Id
     * @return pushMediaId
     */
    public String getPushMediaId() {
        return pushMediaId;
    }


    /**
     * Sets the push media id
     * @param pushMediaId
     */
    public void setPushMediaId(String pushMediaId) {
        this.pushMediaId = pushMediaId;
    }

}
