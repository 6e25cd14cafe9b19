// Stand-in for the maker's OSGi preferences library: the client's preferences are a
// java.util.prefs node.
package com.sonymobile.cs.osgi.preferences;

import java.util.prefs.Preferences;

public final class PreferenceStorageProvider
{
    public static Preferences getStorageService()
    {
        return Preferences.userNodeForPackage( PreferenceStorageProvider.class );
    }
}
