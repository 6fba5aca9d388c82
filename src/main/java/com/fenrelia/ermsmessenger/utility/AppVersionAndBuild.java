/*
 * Reads the installed package's version name through PackageManager and splits it into integers
 * under the keys Major, Minor and Build.
 */
package com.fenrelia.ermsmessenger.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import timber.log.Timber;

public class AppVersionAndBuild {
    public HashMap<String, Integer> getAppVersion(Context context) {
        Integer versionCodeMajor = 0, versionCodeMinor = 0, versionCodeIncrement = 0;
        HashMap<String, Integer> appVersionAndBuild = new HashMap<>();

        try {
            // Looks up this app's own package, with flags 0, to get its version name.
            String versionNameString =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            if(versionNameString.contains(".")) {
                // Major and minor are the numbers before the first and the second dot, so "2.13.40"
                // gives 2, 13, 40. With a single dot, "1.2" gives Build 2. A non-numeric part throws
                // NumberFormatException, which is not caught here.
                String temp = versionNameString.substring(0, versionNameString.indexOf("."));
                versionCodeMajor = Integer.valueOf(temp);
                temp = versionNameString.substring(versionNameString.indexOf(".") + 1);
                versionCodeMinor = Integer.valueOf(temp.split("\\.")[0]);
                temp = versionNameString.substring(versionNameString.lastIndexOf(".") + 1);
                versionCodeIncrement = Integer.valueOf(temp);
            }

            // Without a dot, all three keys hold 0. If the package lookup throws, the error is
            // logged and the map comes back empty.
            appVersionAndBuild.put("Major", versionCodeMajor);
            appVersionAndBuild.put("Minor", versionCodeMinor);
            appVersionAndBuild.put("Build", versionCodeIncrement);
        } catch(PackageManager.NameNotFoundException e) {
            Timber.e("Exception Version Name");
        }

        return appVersionAndBuild;
    }
}
