/*
 * Entry point that ignores its arguments and hands control straight to SystemUpdate.run.
 */
package com.valvara.sbot_update;

public class ToolkitUpdater {

    public static void main(String[] args) {
        SystemUpdate.run();
    }
}
