/*
 * Plain settings holder read by MediastreamPlayer: content and account identifiers, the media URL,
 * player type, environment and flags; unset fields stay null or false.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public class MediastreamPlayerConfig {

    public enum PlayerType { VOD, LIVE }

    public enum Environment { PRODUCTION, QA }

    public String id;
    public String accountID;
    public String customerID;
    public String analyticsCustom;
    public String referer;
    // The media's URL.
    public String src;
    public PlayerType type;
    public Environment environment;
    public Boolean dnt;
    public boolean debug;
}
