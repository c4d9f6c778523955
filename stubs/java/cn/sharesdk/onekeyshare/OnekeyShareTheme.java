/*
 * Stand-in for ShareSDK's OnekeyShare, which no registry serves: the look of the share dialog.
 */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC,
    SKYBLUE
}
