// Stand-in for the update application's communication configuration. It names no
// setting, so a client made from it has httpclient5's defaults.
package swup.ma.client.updateapplicationhandler;

import java.util.prefs.Preferences;

public class UACommunicationConfiguration
{
    public UACommunicationConfiguration( Preferences pPreferences )
    {
    }
}
