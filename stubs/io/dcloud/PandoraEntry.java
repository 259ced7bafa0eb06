package io.dcloud;

import android.app.Activity;

/** Stand-in for the uni-app host's entry activity: the app's launcher and the page that holds the plug-ins. */
public class PandoraEntry extends Activity {
}
