// Stand-in for RunestoneCore's UI API (not RunestoneCore's code).
package com.cyvivik.core.ui;

public enum ActionBarChannel {
    INFO
}
