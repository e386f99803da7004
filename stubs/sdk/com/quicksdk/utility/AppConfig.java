// Stand-in for the QuickSDK host program's app configuration: the product code names the game's
// folders.
package com.quicksdk.utility;

public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private String productCode = "quicksdk_game";

    public static AppConfig getInstance() {
        return instance;
    }

    public String getProductCode() {
        return productCode;
    }
}
