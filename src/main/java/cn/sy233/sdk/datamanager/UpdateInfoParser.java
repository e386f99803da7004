/*
 * Holder pairing the SDK update record with the game update record.
 */
package cn.sy233.sdk.datamanager;

public class UpdateInfoParser {
    public UpdateInfo sdk;
    public UpdateInfo game;
}
