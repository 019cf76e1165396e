package com.zenrirex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.util.Locale;

/**
 * A few "Static" items you can find regarding the active app
 */
@SuppressWarnings("WeakerAccess")
public final class RBAppInfo
{
  /**
   * The ID of the app used to distinguish it from other apps on the device.
   */
  public static String packageName;
  /**
   * The version number of the running application
   */
  public static int appVersionCode;
  /**
   * The name of the version the running application
   */
  public static String appVersionString;
  /**
   * The name of the running application
   */
  public static String appName;

  /**
   * The mobile-OS name in use
   */
  public static String os;

  /**
   * A user-agent related to the application's operating system.
   */
  public static String userAgentString;

  /**
   * The version code of the installed Android System WebView, or null if it is unavailable
   */
  public static Integer webViewVersionCode;

  public static void init(Context context)
  {
    try
    {
      // Looked up only on LOLLIPOP and newer; on older platforms the field is left as it was. If
      // the WebView package is missing, the value becomes null.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        try
        {
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
          webViewVersionCode = packageInfo.versionCode;
        }
        catch(Exception e)
        {
          webViewVersionCode = null;
        }
      }

      //region App/Package Info
      packageName = context.getApplicationContext().getPackageName();

      final PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(packageName, 0);

      appVersionCode = packageInfo.versionCode;
      appVersionString = packageInfo.versionName;

      appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
      //endregion

      //region User-Agent
      os = "Android";
      // BASE_OS is appended only on M and newer, when it is non-empty and differs from "Android".
      String userAgentOS =
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
              && !TextUtils.isEmpty(Build.VERSION.BASE_OS)
              && !Util.safeEqual(os, Build.VERSION.BASE_OS))
              ? os + " " + Build.VERSION.BASE_OS
              : os;

      // Locale.US keeps the digits in "%d" ASCII. Example: "Android 9 Maker Model com.example.app
      // 1.2.3(45)".
      userAgentString =
          String.format(Locale.US,
              "%s %s %s %s %s %s(%d)",
              userAgentOS,
              Build.VERSION.RELEASE,
              Build.MANUFACTURER,
              Build.MODEL,
              packageName,
              appVersionString,
              appVersionCode);

      // Any "Google" in the string, for example from the manufacturer or model, is shortened to
      // "Ggl".
      if(userAgentString.contains("Google"))
      {
        userAgentString = userAgentString.replace("Google", "Ggl");
      }
      //endregion
    }
    catch(Exception ex)
    {
      // A failure here leaves the remaining fields at their previous values or defaults.
      RBLog.e(ex, true);
    }
  }
}
