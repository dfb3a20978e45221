/*
 * Stand-in for the game's entry activity. The game itself (its engine and entry activity) is not
 * part of this project; this plain activity only lets the launcher start something real. The
 * manifest's enter_name meta-data names it.
 */
package com.mirovik.border.patrol.police.simulator;

import android.app.Activity;

public class GameActivity extends Activity {
}
